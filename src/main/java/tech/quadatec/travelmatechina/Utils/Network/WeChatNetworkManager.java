/*
 * Sends a login authorization code as a GET to the route built by getBaseWeChatOauthRoute and
 * parses the reply as WeChatTokenResponse. The call is enqueued on the inherited client, so
 * results arrive only through EventBus. A transport failure or a non-2xx status posts a failed
 * LoginWasCompletedEvent, and a success posts UserInfoWasFetchedEvent with the openid.
 */
package tech.quadatec.travelmatechina.Utils.Network;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Events.Authentication.LoginWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.WeChat.UserInfoWasFetchedEvent;
import tech.quadatec.travelmatechina.Mappings.WeChatTokenResponse;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class WeChatNetworkManager extends NetworkManager {

    /**
     * Failures reuse LoginWasCompletedEvent with a null second argument rather than a dedicated
     * event type.
     */
    public void getUserInfo(String authorizationCode) {

        Support.notifyBugsnag("WeChatNetworkManager", "getUserInfo()");
        Logger.debug("WeChatNetworkManager: Attempting network call for getting user info.");

        final Request request = getRequest(getBaseWeChatOauthRoute(authorizationCode));

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Support.notifyBugsnag("WeChatNetworkManager", "getUserInfo() - onFailure()");

                // A transport failure posts the fixed string "server_error", while a non-2xx
                // status below posts the localized R.string.social_login_failed text, read through
                // the application context.
                EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, "server_error"));

                Logger.debug("WeChatNetworkManager: get user info network call failure.");

                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {

                    Logger.debug("WeChatNetworkManager: get user info call successful but returned with error: " + response.code());

                    Support.notifyBugsnag("WeChatNetworkManager", "getUserInfo() - server error");

                    EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, MainApplication.getContext().getString(R.string.social_login_failed)));
                    response.close();
                    return;
                }

                // Gson reads charStream() directly, and only getOpenid() from the parsed response
                // is passed on. The explicit close after posting then releases the response.
                WeChatTokenResponse weChatTokenResponse = new Gson().fromJson(response.body().charStream(), WeChatTokenResponse.class);

                EventBus.getDefault().post(new UserInfoWasFetchedEvent(weChatTokenResponse.getOpenid()));
                response.close();
            }
        });
    }


}
