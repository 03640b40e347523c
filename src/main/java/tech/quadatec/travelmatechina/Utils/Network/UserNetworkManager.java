/*
 * Sends the user-account requests (password change, profile update, password reset, device
 * tracking, user details fetch, download notice) through the client inherited from NetworkManager.
 * Each one is a POST that getPostRequest builds from a string map and a route getter. Every call
 * is enqueued, so the public method returns at once and its Callback runs later on an OkHttp
 * worker thread. Results reach the rest of the app only as EventBus events posted from those
 * callbacks, except updateTracker and notifySuccessfulDownload, which post none and only log.
 * fetchUserDetails also writes the returned user into UserRepository and PreferencesManager before
 * it posts success.
 */
package tech.quadatec.travelmatechina.Utils.Network;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import tech.quadatec.travelmatechina.Events.User.ChangePasswordWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.User.ForgotPasswordWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.User.UpdateUserWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.User.UserDetailsWereFetchedEvent;
import tech.quadatec.travelmatechina.Mappings.GenericResponse;
import tech.quadatec.travelmatechina.Mappings.GenericUserResponse;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class UserNetworkManager extends NetworkManager {
    /**
     * Posts old_password, password and lang, and reports through ChangePasswordWasCompletedEvent.
     * Its second argument is newPassword on success and "" otherwise. A transport failure only
     * logs and prints the stack trace; no event is posted from onFailure.
     */
    public void changePassword(String oldPassword, String newPassword, String lang) {

        Support.notifyBugsnag("UserNetworkManager", "changePassword()");
        Logger.debug("UserNetworkManager: Attempting network call for change password.");

        Map<String, String> data = new HashMap<>();
        data.put("old_password", oldPassword);
        data.put("password", newPassword);
        data.put("lang", lang);

        client.newCall(getPostRequest(data, getChangePasswordRoute())).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Support.notifyBugsnag("UserNetworkManager", "changePassword() - onFailure()");
                Logger.debug("UserNetworkManager: change password network call failure.");

                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Any non-2xx status lands here. A 422 is read as a validation error whose body
                // may carry a message. Every other status, or a 422 without a usable message,
                // falls through to the generic "server_error" event below.
                if (!response.isSuccessful()) {

                    Logger.debug("UserNetworkManager: change password call successful but returned with error: " + response.code());

                    if (response.code() == 422) {

                        Support.notifyBugsnag("UserNetworkManager", "changePassword() - error 422");

                        // charStream() feeds the body straight to Gson, and GenericResponse's
                        // hasError() and getMsg() then decide whether the server's message is
                        // forwarded.
                        GenericResponse genericResponse = new Gson().fromJson(response.body().charStream(), GenericResponse.class);

                        // A message is forwarded only when it is flagged as an error and is
                        // non-null and non-empty. For example, a 422 body with the error flag set
                        // but msg "" drops through to the server_error post below.
                        if (genericResponse.hasError() && genericResponse.getMsg() != null && !genericResponse.getMsg().isEmpty() && !genericResponse.getMsg().equals("")) {

                            EventBus.getDefault().post(new ChangePasswordWasCompletedEvent(false, "", genericResponse.getMsg()));
                            return;
                        }
                    }

                    Support.notifyBugsnag("UserNetworkManager", "changePassword() - server error");

                    // This is the fallback for every non-2xx result not returned from above. The
                    // message is the fixed string "server_error", the same one the other methods
                    // use for this case.
                    EventBus.getDefault().post(new ChangePasswordWasCompletedEvent(false, "", "server_error"));
                    response.close();
                    return;
                }

                Support.notifyBugsnag("UserNetworkManager", "changePassword() - success");

                // string() reads the whole body and closes it. A 2xx status can still carry
                // hasError() true, and then the failure event is posted with the server's message.
                GenericResponse genericResponse = new Gson().fromJson(response.body().string(), GenericResponse.class);

                if (!genericResponse.hasError()) {

                    // The password in the event is the one the caller passed in, not a value read
                    // from the response.
                    EventBus.getDefault().post(new ChangePasswordWasCompletedEvent(true, newPassword, genericResponse.getMsg()));
                }
                else {

                    EventBus.getDefault().post(new ChangePasswordWasCompletedEvent(false, "", genericResponse.getMsg()));
                }

            }
        });
    }

    /**
     * Sends the five profile fields plus lang. On success UpdateUserWasCompletedEvent carries the
     * user parsed from the response; on failure it carries null and a message. Status handling
     * matches changePassword: a 422 with a message forwards that message, and anything else posts
     * "server_error".
     */
    public void updateUser(String firstName, String lastName, String unit, String lang, String gender) {

        Support.notifyBugsnag("UserNetworkManager", "updateUser()");
        Logger.debug("UserNetworkManager: Attempting network call for user update.");

        Map<String, String> data = new HashMap<>();
        data.put("first_name", firstName);
        data.put("last_name", lastName);
        data.put("unit", unit);
        data.put("lang", lang);
        data.put("gender", gender);

        client.newCall(getPostRequest(data, getUpdateUserDetailsRoute())).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Support.notifyBugsnag("UserNetworkManager", "updateUser() - onFailure()");
                Logger.debug("UserNetworkManager: update user network call failure.");

                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {

                    Logger.debug("UserNetworkManager: update user call successful but returned with error: " + response.code());

                    if (response.code() == 422) {

                        Support.notifyBugsnag("UserNetworkManager", "updateUser() - error 422");

                        GenericResponse genericResponse = new Gson().fromJson(response.body().charStream(), GenericResponse.class);

                        if (genericResponse.hasError() && genericResponse.getMsg() != null && !genericResponse.getMsg().isEmpty() && !genericResponse.getMsg().equals("")) {

                            EventBus.getDefault().post(new UpdateUserWasCompletedEvent(false, null, genericResponse.getMsg()));
                            return;
                        }
                    }

                    Support.notifyBugsnag("UserNetworkManager", "updateUser() - server error");

                    EventBus.getDefault().post(new UpdateUserWasCompletedEvent(false, null, "server_error"));
                    response.close();
                    return;
                }

                Support.notifyBugsnag("UserNetworkManager", "updateUser() - success");

                // This is parsed as GenericUserResponse because the success payload's getData()
                // supplies the user object for the event. The message is left "" on success.
                GenericUserResponse genericUserResponse = new Gson().fromJson(response.body().string(), GenericUserResponse.class);

                if (!genericUserResponse.hasError()) {

                    EventBus.getDefault().post(new UpdateUserWasCompletedEvent(true, genericUserResponse.getData(), ""));
                }
                else {

                    EventBus.getDefault().post(new UpdateUserWasCompletedEvent(false, null, genericUserResponse.getMsg()));
                }
            }
        });
    }

    /**
     * Sends email, lang and shopId, with shopId as its decimal string (12 becomes "12") because
     * the request map holds only strings.
     */
    public void forgotPassword(String email, String lang, int shopId) {

        Support.notifyBugsnag("UserNetworkManager", "forgotPassword()");
        Logger.debug("UserNetworkManager: Attempting network call for user forgot password.");

        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("lang", lang);
        data.put("shop_id", String.valueOf(shopId));

        client.newCall(getPostRequest(data, getForgotPasswordRoute())).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - onFailure()");
                Logger.debug("UserNetworkManager: forgot password network call failure.");

                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {

                    Logger.debug("UserNetworkManager: forgot password call successful but returned with error: " + response.code());

                    if (response.code() == 422) {

                        Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - error 422");

                        // This 422 body is read with org.json instead of Gson. A body that cannot
                        // be read or parsed, or one without a "msg" key (getString throws), yields
                        // "server_error" instead.
                        try {

                            JSONObject responseObject = new JSONObject(response.body().string());

                            EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(false, responseObject.getString("msg")));

                        } catch (Exception ex) {

                            EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(false, "server_error"));
                        }

                        // Both outcomes of the 422 branch return here, so the generic server_error
                        // post below never fires as well for a 422.
                        return;
                    }

                    Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - server error");

                    EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(false, "server_error"));
                    response.close();

                    return;
                }

                Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - success");

                // A 2xx status always counts as success. If the body cannot be parsed or lacks
                // "msg", success is still posted, with "reset_successful" as the message.
                try {

                    JSONObject responseObject = new JSONObject(response.body().string());

                    EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(true, responseObject.getString("msg")));

                } catch (Exception e) {

                    Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - throwing exception");

                    EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(true, "reset_successful"));
                }

            }
        });
    }

    /**
     * Uploads the JSON text from Support.getDeviceInfo().jsonify() under the key data, together
     * with lang. The outcome is only logged; no event is posted.
     */
    public void updateTracker(String lang) {

        Support.notifyBugsnag("UserNetworkManager", "updateTracker()");
        Logger.debug("UserNetworkManager: Attempting network call for update tracker");

        Map<String, String> data = new HashMap<>();
        data.put("data", Support.getDeviceInfo().jsonify());
        data.put("lang", lang);

        client.newCall(getPostRequest(data, getTrackerRoute())).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Support.notifyBugsnag("UserNetworkManager", "updateTracker() - onFailure()");
                Logger.debug("UserNetworkManager: update tracker network call failure.");

                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {

                    Support.notifyBugsnag("UserNetworkManager", "updateTracker() - server error");

                    Logger.debug("UserNetworkManager: update tracker call successful but returned with error: " + response.code());
                }
                else {

                    Support.notifyBugsnag("UserNetworkManager", "updateTracker() - success");
                }

                // The body is never read in this handler, so it is closed here on both branches to
                // release the response.
                response.close();
            }
        });
    }

    /**
     * Takes the language from LocaleHelper for the application context rather than from a
     * parameter. Unlike most methods here, it also posts a false UserDetailsWereFetchedEvent from
     * onFailure. Subscribers therefore see false on a transport failure, on a non-2xx status, or
     * on any exception while parsing or storing.
     */
    public void fetchUserDetails() {

        Support.notifyBugsnag("UserNetworkManager", "fetchUserDetails()");
        Logger.debug("UserNetworkManager: Attempting network call for fetch user details");

        Map<String, String> data = new HashMap<>();
        data.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client.newCall(getPostRequest(data, getUserDetailsRoute())).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Logger.debug("UserNetworkManager: fetch user details network call failure.");

                e.printStackTrace();

                EventBus.getDefault().post(new UserDetailsWereFetchedEvent(false));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {

                    Logger.debug("UserNetworkManager: fetch user details call successful but returned with error: " + response.code());

                    EventBus.getDefault().post(new UserDetailsWereFetchedEvent(false));
                    response.close();
                    return;
                }

                // The try covers parsing and both stores. A null or malformed body, or any
                // exception from UserRepository or PreferencesManager, ends in a false event. The
                // true event is posted only after both writes return.
                try {

                    GenericUserResponse genericResponse = new Gson().fromJson(response.body().charStream(), GenericUserResponse.class);

                    // The same getData() object goes to the repository first and then to
                    // preferences. If the repository write throws, preferences are not touched.
                    new UserRepository().updateUser(genericResponse.getData());

                    PreferencesManager.getInstance().storeUser(genericResponse.getData());

                    EventBus.getDefault().post(new UserDetailsWereFetchedEvent(true));

                } catch (Exception e) {

                    EventBus.getDefault().post(new UserDetailsWereFetchedEvent(false));
                }
            }
        });
    }

    /**
     * Sends downloadId as a decimal string under the key data (7 becomes "7"), together with lang.
     * Like updateTracker, it only logs the outcome and closes the response, and posts no event.
     */
    public void notifySuccessfulDownload(int downloadId, String lang) {

        Support.notifyBugsnag("UserNetworkManager", "notifySuccessfulDownload()");
        Logger.debug("UserNetworkManager: Attempting network call for download notification");

        Map<String, String> data = new HashMap<>();
        data.put("data", String.valueOf(downloadId));
        data.put("lang", lang);

        client.newCall(getPostRequest(data, getSuccessfulDownloadRoute())).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                Support.notifyBugsnag("UserNetworkManager", "notifySuccessfulDownload() - onFailure()");
                Logger.debug("UserNetworkManager: notify download network call failure.");

                e.printStackTrace();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {

                    Support.notifyBugsnag("UserNetworkManager", "notifySuccessfulDownload() - server error");

                    Logger.debug("UserNetworkManager: add download call successful but returned with error: " + response.code());
                }
                else {

                    Support.notifyBugsnag("UserNetworkManager", "notifySuccessfulDownload() - success");
                }

                response.close();
            }
        });
    }
}
