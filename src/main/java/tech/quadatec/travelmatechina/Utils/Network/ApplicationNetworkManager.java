/*
 * Sends application-level POST requests through the inherited client and getPostRequest, and
 * reports the replies asynchronously from the OkHttp callbacks. validatePin and
 * fetchDemoCustomerFeed report their outcome by posting an event on the default EventBus. Callers
 * learn the result by subscribing to PinWasValidatedEvent or DemoCustomerFeedWasFetched, not from
 * a return value. fetchApplicationSettings posts no event at all; it only writes the returned
 * settings through ApplicationSettingsRepository.
 */
package tech.quadatec.travelmatechina.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Events.Application.DemoCustomerFeedWasFetched;
import tech.quadatec.travelmatechina.Events.Application.PinWasValidatedEvent;
import tech.quadatec.travelmatechina.Mappings.ApplicationSettingsResponse;
import tech.quadatec.travelmatechina.Mappings.CustomerFeedResponse;
import tech.quadatec.travelmatechina.Mappings.ValidatePinResponse;
import tech.quadatec.travelmatechina.Models.ApplicationSettings;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.ApplicationSettingsRepository;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Database.FeedImporter;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class ApplicationNetworkManager extends NetworkManager {

    /**
     * Passes the caller's language code through as given; it is not checked against any set of
     * languages.
     */
    public void validatePin(String pin, String lang) {
        this._validatePin(pin, lang);
    }

    /**
     * Same as the two-argument form, except that the language comes from LocaleHelper for the
     * application context.
     */
    public void validatePin(String pin) {
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());
        this._validatePin(pin, lang);
    }

    /**
     * Ends in a PinWasValidatedEvent. On success it carries the server's data. On a
     * server-reported error it carries the server's message. On a transport failure or an
     * unreadable reply it carries the localized generic error text.
     */
    public void _validatePin(final String pin, final String lang){
        Support.notifyBugsnag("ApplicationNetworkManager", "appInit()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for validate PIN.");

        // The form carries only two fields, lang and pin, and the PIN string is sent unchanged.
        Map<String, String> params = new HashMap<>();
        params.put("lang", lang);
        params.put("pin", pin);

        client.newCall(getPostRequest(params, getPinValidationRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("ApplicationNetworkManager", "appInit() - onFailure()");
                Logger.debug("ApplicationNetworkManager: validate PIN network call failure.");
                e.printStackTrace();

                // A transport failure has no server message, so the event carries the app's
                // generic error string and no data.
                EventBus.getDefault().post(
                        new PinWasValidatedEvent(
                                false,
                                MainApplication.getContext().getString(R.string.generic_error_message), null
                        )
                );

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Support.notifyBugsnag("ApplicationNetworkManager", "validatePin() - success");
                try {
                    // The HTTP status is not checked here. Only the body's error flag decides the
                    // outcome, so a non-2xx reply with readable JSON is handled the same way as a
                    // 2xx one.
                    ValidatePinResponse res = new Gson().fromJson(response.body().charStream(), ValidatePinResponse.class);

                    if(res.getError()){
                        EventBus.getDefault().post(
                                new PinWasValidatedEvent(
                                        false,
                                        res.getMsg(), null
                                )
                        );
                    }else{
                        EventBus.getDefault().post(
                                new PinWasValidatedEvent(
                                        true,
                                        "", res.getData()
                                )
                        );
                    }
                }catch(Exception ex){
                    // Any exception in the try lands here and is reported with the generic error
                    // text. This includes a null result from an empty body, which fails when
                    // res.getError() is called.
                    EventBus.getDefault().post(
                            new PinWasValidatedEvent(
                                    false,
                                    MainApplication.getContext().getString(R.string.generic_error_message),
                                    null
                            )
                    );
                }

                // Runs after both the try path and the catch path, so the response is closed in
                // either case.
                response.close();
            }
        });
    }

    /**
     * Unlike validatePin, only lang is sent, and the outcome is a DemoCustomerFeedWasFetched event
     * that holds just a success flag.
     */
    public void fetchDemoCustomerFeed() {

        Support.notifyBugsnag("ApplicationNetworkManager", "fetchDemoCustomerFeed()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for fetch demo customer feed.");

        String lang = LocaleHelper.getLanguage(MainApplication.getContext());
        Map<String, String> params = new HashMap<>();
        params.put("lang", lang);

        client.newCall(getPostRequest(params, getFetchDemoCustomerFeedRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("ApplicationNetworkManager", "fetchDemoCustomerFeed() - onFailure()");
                Logger.debug("ApplicationNetworkManager: fetch demo customer feed network call failure.");
                e.printStackTrace();

                EventBus.getDefault().post(
                        new DemoCustomerFeedWasFetched(false)
                );

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Support.notifyBugsnag("ApplicationNetworkManager", "fetchDemoCustomerFeed() - success");
                try {
                    // The parsed reply goes to FeedImporter before the success event is posted, so
                    // a subscriber that receives true knows the import call returned. A parse
                    // failure, or an exception thrown by the import, reaches the catch and posts
                    // false. The status code is not consulted.
                    CustomerFeedResponse res = new Gson().fromJson(response.body().charStream(), CustomerFeedResponse.class);
                    FeedImporter.importStuffFromCustomerFeedResponse(res);

                    EventBus.getDefault().post(
                            new DemoCustomerFeedWasFetched(true)
                    );
                }catch(Exception ex){
                    EventBus.getDefault().post(
                            new DemoCustomerFeedWasFetched(false)
                    );
                }
            }
        });

    }

    /**
     * Asks for the settings of the single key API_PURCHASE_DURATION with an empty parameter map.
     * No event is posted on any path, so callers cannot wait for completion.
     */
    public void fetchApplicationSettings() {

        Support.notifyBugsnag("ApplicationNetworkManager", "fetchApplicationSettings()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for fetch application settings");

        client.newCall(getPostRequest(new ArrayMap<>(), getApplicationSettingsByKeyRoute("API_PURCHASE_DURATION"))).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is only logged, and the stored settings stay as they were.
                Logger.debug("ApplicationNetworkManager: fetch application settings network call failure.");
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is logged and dropped before its body is read.
                if(!response.isSuccessful()) {
                    Logger.debug("ApplicationNetworkManager: fetch application settings call successful but returned with error: " + response.code());
                    return;
                }
                try {
                    ApplicationSettingsResponse res = new Gson().fromJson(response.body().charStream(), ApplicationSettingsResponse.class);

                    // Each returned setting is written with one createOrUpdateApplicationSettings
                    // call, in the order the server lists them. A set error flag skips all writes.
                    // An exception, such as one from a null result or a null data list, is
                    // swallowed by the empty catch.
                    if(!res.getError()) {
                        ApplicationSettingsRepository asRepo = new ApplicationSettingsRepository();

                        for (ApplicationSettings set : res.getData()) {
                            asRepo.createOrUpdateApplicationSettings(set);
                        }
                    }

                }catch(Exception ex){ }
            }
        });

    }

}
