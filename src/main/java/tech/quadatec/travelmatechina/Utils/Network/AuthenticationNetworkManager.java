/*
 * Sends the app's sign-in requests as POST forms through the inherited client: email registration,
 * email login, social login, guest registration and shop assignment. Each outcome is reported from
 * the OkHttp callback as a LoginWasCompletedEvent or RegistrationWasCompletedEvent on the default
 * EventBus. Each event carries a success flag, the user data on success, and a string that is
 * empty on success and otherwise either the server's message or a fixed code such as
 * "server_error" or "parse_error". Four methods store the returned JWT with storeTemporaryToken
 * before posting success, while assignUserToShop uses storeToken.
 */
package tech.quadatec.travelmatechina.Utils.Network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Events.Authentication.LoginWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.Authentication.RegistrationWasCompletedEvent;
import tech.quadatec.travelmatechina.Mappings.GenericResponse;
import tech.quadatec.travelmatechina.Mappings.GenericUserResponse;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class AuthenticationNetworkManager extends NetworkManager{


    /**
     * The reply body read as the given type, and closed. Null when the body is empty or is not
     * JSON of that type.
     */
    private static <T> T parse(Response response, Class<T> type) {
        // Try-with-resources closes the body whether Gson succeeds or throws, so a caller must not
        // read the body again after passing the response here.
        try (ResponseBody body = response.body()) {
            return new Gson().fromJson(body.charStream(), type);
        } catch (JsonParseException e) {
            // Gson reports both read errors and syntax errors as JsonParseException subclasses, so
            // either one yields null. Callers can then fold an unreadable body into their null
            // checks.
            return null;
        }
    }

    /**
     * Builds a ten-field form from the User plus the shop and tour IDs, and reports the result as
     * a RegistrationWasCompletedEvent.
     */
    public void register(User newUser, int shop_id, int tour_id){

        Support.notifyBugsnag("AuthenticationNetworkManager", "register()");
        Logger.debug("AuthenticationNetworkManager: Attempting network call for registration.");

        Map<String, String> data = new HashMap<>();
        data.put("first_name", newUser.getFirstName());
        data.put("last_name", newUser.getLastName());
        data.put("email", newUser.getEmail());
        data.put("password", newUser.getPassword());
        data.put("gender", newUser.getGender());
        data.put("lang", newUser.getLang());
        // The data field holds the device info serialized to a JSON string by
        // Support.getDeviceInfo().jsonify(), sent as one form value.
        data.put("data", Support.getDeviceInfo().jsonify());
        // The integer IDs are sent as decimal strings; for example, a shop_id of 7 becomes "7".
        data.put("shop_id", String.valueOf(shop_id));
        data.put("tour_id", String.valueOf(tour_id));
        // The os field is fixed to "Android" in register, socialLogin and guestRegister, but login
        // and assignUserToShop do not send it.
        data.put("os", "Android");

        client.newCall(getPostRequest(data, getRegisterRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("AuthenticationNetworkManager", "register() - onFailure()");
                Logger.debug("AuthenticationNetworkManager: registration network call failure.");
                e.printStackTrace();

                // A transport failure posts the fixed code "server_error" rather than display
                // text; this is the same code used below for unusable error replies.
                EventBus.getDefault().post(
                        new RegistrationWasCompletedEvent(
                                false,
                                null,
                                "server_error"
                        )
                );

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 422 whose body has the error flag set and a non-empty message forwards that
                // message to the UI. Every other non-2xx status, including a 422 with an empty or
                // unreadable body or without a usable message, becomes "server_error".
                if(!response.isSuccessful()) {
                    Logger.debug("AuthenticationNetworkManager: registration call successful but returned with error: " + response.code());

                    if(response.code() == 422){
                        Support.notifyBugsnag("AuthenticationNetworkManager", "register() - error 422");
                        // parse has already closed the body by the time this branch returns early,
                        // so that return needs no close() of its own.
                        GenericResponse msg = parse(response, GenericResponse.class);

                        // getMsg() is checked for null before isEmpty(), so a body without a
                        // message falls through to "server_error" instead of throwing.
                        if(msg != null && msg.hasError() && msg.getMsg() != null && !msg.getMsg().isEmpty() && !msg.getMsg().equals("")){
                            EventBus.getDefault().post(
                                    new RegistrationWasCompletedEvent(
                                            false,
                                            null,
                                            msg.getMsg()
                                    )
                            );
                            return;
                        }
                    }

                    Support.notifyBugsnag("AuthenticationNetworkManager", "register() - server error");
                    EventBus.getDefault().post(
                            new RegistrationWasCompletedEvent(
                                    false,
                                    null,
                                    "server_error"
                            )
                    );
                    // Closes the body for statuses other than 422, whose bodies never went through
                    // parse.
                    response.close();

                    return;
                }

                // This notification fires before the body is read, so it also fires for a 2xx
                // whose body turns out to carry the error flag.
                Support.notifyBugsnag("AuthenticationNetworkManager", "register() - success");
                // This is reached only for 2xx. The body's own error flag still decides the
                // outcome: a 2xx with the flag set is reported as a failure carrying the server
                // message. An empty or unreadable body, like a missing data payload, fails in the
                // try below and is reported as "server_error".
                GenericUserResponse res = parse(response, GenericUserResponse.class);

                if(res == null || !res.hasError()){
                    try {
                        // The token is stored before the success event is posted, so subscribers
                        // receive success only after storeTemporaryToken has returned.
                        PreferencesManager.getInstance().storeTemporaryToken(res.getData().getJWT());
                        EventBus.getDefault().post(
                                new RegistrationWasCompletedEvent(
                                        true,
                                        res.getData(),
                                        ""
                                )
                        );
                    } catch (Exception e) {
                        // In register, a failed store and a missing payload are both reported as
                        // "server_error", whereas the login methods report the same cases as
                        // "parse_error".
                        Support.notifyBugsnag("AuthenticationNetworkManager", "register() - fail, unable to store jwt token");
                        Logger.debug("AuthenticationNetworkManager: unable to store JWT token - " + e.getMessage());
                        EventBus.getDefault().post(
                                new RegistrationWasCompletedEvent(
                                        false,
                                        null,
                                        "server_error"
                                )
                        );
                    }
                }else{
                    // A 2xx with the error flag set forwards getMsg() without the null-or-empty
                    // check that the 422 path applies.
                    Logger.debug("AuthenticationNetworkManager: There was an error during registration - "+res.getMsg());
                    EventBus.getDefault().post(
                            new RegistrationWasCompletedEvent(
                                    false,
                                    null,
                                    res.getMsg()
                            )
                    );
                }

            }
        });

    }

    /**
     * Sends five fields, with no device info and no os. The language is taken as the caller passes
     * it, unlike socialLogin, which derives it and filters it.
     */
    public void login(String email, String password, String lang, int shop_id, int tour_id){

        Support.notifyBugsnag("AuthenticationNetworkManager", "login()");
        Logger.debug("AuthenticationNetworkManager: Attempting network call for login.");

        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("password", password);
        data.put("lang", lang);
        data.put("shop_id", String.valueOf(shop_id));
        data.put("tour_id", String.valueOf(tour_id));

        client.newCall(getPostRequest(data, getLoginRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("AuthenticationNetworkManager", "login() - onFailure()");
                // The failure event is posted before anything is logged, and it uses the same
                // "server_error" code as a non-2xx reply.
                EventBus.getDefault().post(
                        new LoginWasCompletedEvent(
                                false,
                                null,
                                "server_error"
                        )
                );

                Logger.debug("AuthenticationNetworkManager: login network call failure.");
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Status handling matches register. A 422 whose body has the error flag and a
                // non-empty message forwards that message. Any other non-2xx, or a 422 whose parse
                // returns null or whose message is missing or empty, posts "server_error". For
                // example, a 503 always becomes "server_error".
                if(!response.isSuccessful()) {
                    Logger.debug("AuthenticationNetworkManager: login call successful but returned with error: " + response.code());

                    if(response.code() == 422){
                        Support.notifyBugsnag("AuthenticationNetworkManager", "login() - error 422");
                        // parse closes the body, so the early return after posting the server
                        // message needs no close().
                        GenericResponse msg = parse(response, GenericResponse.class);

                        if(msg != null && msg.hasError() && msg.getMsg() != null && !msg.getMsg().isEmpty() && !msg.getMsg().equals("")){
                            EventBus.getDefault().post(
                                    new LoginWasCompletedEvent(
                                            false,
                                            null,
                                            msg.getMsg()
                                    )
                            );
                            return;
                        }
                    }

                    Support.notifyBugsnag("AuthenticationNetworkManager", "login() - server error");
                    EventBus.getDefault().post(
                            new LoginWasCompletedEvent(
                                    false,
                                    null,
                                    "server_error"
                            )
                    );
                    // Releases the body for every non-2xx status that was not read through parse.
                    response.close();

                    return;
                }
                GenericUserResponse res = parse(response, GenericUserResponse.class);

                // Only the body's error flag is tested here. A null result also enters the try and
                // is reported there by the catch.
                if(res == null || !res.hasError()){
                    try {
                        // The JWT is kept with storeTemporaryToken, as in register and
                        // guestRegister; only assignUserToShop uses storeToken.
                        PreferencesManager.getInstance().storeTemporaryToken(res.getData().getJWT());
                        EventBus.getDefault().post(
                                new LoginWasCompletedEvent(
                                        true,
                                        res.getData(),
                                        ""
                                )
                        );
                    } catch (Exception e) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "login() - fail, unable to store jwt token");
                        Logger.debug("AuthenticationNetworkManager: unable to store JWT token - " + e.getMessage());
                        // A null data payload, or an empty or unreadable body, also lands here,
                        // because getData().getJWT() throws. So "parse_error" covers both a missing
                        // payload and a failed store.
                        EventBus.getDefault().post(
                                new LoginWasCompletedEvent(
                                        false,
                                        null,
                                        "parse_error"
                                )
                        );
                    }
                }else{
                    // A 2xx carrying the error flag forwards the server's message as it stands.
                    Logger.debug("AuthenticationNetworkManager: There was an error during login - "+res.getMsg());
                    EventBus.getDefault().post(
                            new LoginWasCompletedEvent(
                                    false,
                                    null,
                                    res.getMsg()
                            )
                    );
                }

            }
        });



    }

    /**
     * Signs in through an external provider without a password. The provider and provider_id name
     * the account, the language is derived from LocaleHelper and limited to seven codes, and the
     * result is a LoginWasCompletedEvent like login's.
     */
    public void socialLogin(String first_name, String last_name, String email, String provider, String provider_id, int shop_id, int tour_id){

        Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin()");
        Logger.debug("AuthenticationNetworkManager: Attempting network call for social login.");


        // The check is exact and case-sensitive. For example, "fr" passes unchanged, "pt" becomes
        // "en", and "EN" or "zh-CN" would also become "en".
        String currentLang = LocaleHelper.getLanguage(MainApplication.getContext());

        // Fall back to English for unsupported languages
        if(
                !currentLang.equals("de") &&
                !currentLang.equals("en") &&
                !currentLang.equals("es") &&
                !currentLang.equals("fr") &&
                !currentLang.equals("it") &&
                !currentLang.equals("ru") &&
                !currentLang.equals("zh")
        ){
            currentLang = "en";
        }

        Map<String, String> data = new HashMap<>();
        data.put("first_name", first_name);
        data.put("last_name", last_name);
        data.put("email", email);
        data.put("lang", currentLang);
        data.put("os", "Android");
        // The provider and provider_id values are sent as given, without being checked here.
        data.put("provider", provider); //oauth provider
        data.put("provider_id", provider_id);
        data.put("shop_id", String.valueOf(shop_id));
        data.put("tour_id", String.valueOf(tour_id));

        client.newCall(getPostRequest(data, getSocialLoginRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - onFailure()");
                EventBus.getDefault().post(
                        new LoginWasCompletedEvent(
                                false,
                                null,
                                "server_error"
                        )
                );
                Logger.debug("AuthenticationNetworkManager: social login network call failure.");
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same status handling as login: a 422 with a usable server message forwards it,
                // and every other non-2xx posts "server_error" and closes the body.
                if(!response.isSuccessful()) {
                    Logger.debug("AuthenticationNetworkManager: social login call successful but returned with error: " + response.code());

                    if(response.code() == 422){
                        Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - error 422");
                        GenericResponse msg = parse(response, GenericResponse.class);

                        if(msg != null && msg.hasError() && msg.getMsg() != null && !msg.getMsg().isEmpty() && !msg.getMsg().equals("")){
                            EventBus.getDefault().post(
                                    new LoginWasCompletedEvent(
                                            false,
                                            null,
                                            msg.getMsg()
                                    )
                            );
                            return;
                        }
                    }

                    Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - server error");
                    EventBus.getDefault().post(
                            new LoginWasCompletedEvent(
                                    false,
                                    null,
                                    "server_error"
                            )
                    );
                    response.close();

                    return;
                }

                // The outcome rules match login. A set error flag forwards the server's message. A
                // null result or a missing data payload fails on getData() in the try and ends as
                // "parse_error".
                GenericUserResponse res = parse(response, GenericUserResponse.class);

                if(res == null || !res.hasError()){
                    try {
                        PreferencesManager.getInstance().storeTemporaryToken(res.getData().getJWT());
                        EventBus.getDefault().post(
                                new LoginWasCompletedEvent(
                                        true,
                                        res.getData(),
                                        ""
                                )
                        );
                    } catch (Exception e) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - fail, unable to store jwt token");
                        Logger.debug("AuthenticationNetworkManager: unable to store JWT token - " + e.getMessage());
                        EventBus.getDefault().post(
                                new LoginWasCompletedEvent(
                                        false,
                                        null,
                                        "parse_error"
                                )
                        );
                    }
                }else{
                    Logger.debug("AuthenticationNetworkManager: There was an error during social login - "+res.getMsg());
                    EventBus.getDefault().post(
                            new LoginWasCompletedEvent(
                                    false,
                                    null,
                                    res.getMsg()
                            )
                    );
                }

            }
        });



    }

    /**
     * Creates a guest account from only lang, unit, the two IDs and os, with no name, email or
     * password. Reply handling matches register, including reporting a failed token store as
     * "server_error".
     */
    public void guestRegister(String lang, String unit, int shop_id, int tour_id){

        Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister()");
        Logger.debug("AuthenticationNetworkManager: Attempting network call for guest registration.");

        Map<String, String> data = new HashMap<>();
        data.put("lang", lang);
        // The unit value is sent as the caller passes it, and its allowed values are not checked
        // here.
        data.put("unit", unit);
        data.put("shop_id", String.valueOf(shop_id));
        data.put("tour_id", String.valueOf(tour_id));
        data.put("os", "Android");

        client.newCall(getPostRequest(data, getRegisterGuestRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - onFailure()");
                Logger.debug("AuthenticationNetworkManager: guest registration network call failure.");
                e.printStackTrace();

                EventBus.getDefault().post(
                        new RegistrationWasCompletedEvent(
                                false,
                                null,
                                "server_error"
                        )
                );

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(!response.isSuccessful()) {
                    Logger.debug("AuthenticationNetworkManager: guest registration call successful but returned with error: " + response.code());

                    if(response.code() == 422){
                        Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - error 422");
                        GenericResponse msg = parse(response, GenericResponse.class);

                        if(msg != null && msg.hasError() && msg.getMsg() != null && !msg.getMsg().isEmpty() && !msg.getMsg().equals("")){
                            EventBus.getDefault().post(
                                    new RegistrationWasCompletedEvent(
                                            false,
                                            null,
                                            msg.getMsg()
                                    )
                            );
                            return;
                        }
                    }

                    Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - server error");
                    EventBus.getDefault().post(
                            new RegistrationWasCompletedEvent(
                                    false,
                                    null,
                                    "server_error"
                            )
                    );
                    response.close();

                    return;
                }

                // As in register, this notification fires before the body's error flag is known.
                Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - success");
                GenericUserResponse res = parse(response, GenericUserResponse.class);

                // A null result enters the try, fails on getData(), and is reported as
                // "server_error".
                if(res == null || !res.hasError()){
                    try {
                        PreferencesManager.getInstance().storeTemporaryToken(res.getData().getJWT());
                        EventBus.getDefault().post(
                                new RegistrationWasCompletedEvent(
                                        true,
                                        res.getData(),
                                        ""
                                )
                        );
                    } catch (Exception e) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - fail, unable to store jwt token");
                        Logger.debug("AuthenticationNetworkManager: unable to store JWT token - " + e.getMessage());
                        EventBus.getDefault().post(
                                new RegistrationWasCompletedEvent(
                                        false,
                                        null,
                                        "server_error"
                                )
                        );
                    }
                }else{
                    // A 2xx with the error flag set forwards the server's message unchanged.
                    Logger.debug("AuthenticationNetworkManager: There was an error during registration - "+res.getMsg());
                    EventBus.getDefault().post(
                            new RegistrationWasCompletedEvent(
                                    false,
                                    null,
                                    res.getMsg()
                            )
                    );
                }

            }
        });

    }

    /**
     * Only tour_id goes into the form. The outcome is posted as a LoginWasCompletedEvent, the same
     * event type the login methods use, so subscribers to that event also receive this result.
     */
    public void assignUserToShop(int tour_id){

        Support.notifyBugsnag("AuthenticationNetworkManager", "assignUserToShop()");
        Logger.debug("AuthenticationNetworkManager: Attempting network call for assign user to shop.");


        String currentLang = LocaleHelper.getLanguage(MainApplication.getContext());

        if(
                !currentLang.equals("de") &&
                        !currentLang.equals("en") &&
                        !currentLang.equals("es") &&
                        !currentLang.equals("fr") &&
                        !currentLang.equals("it") &&
                        !currentLang.equals("ru") &&
                        !currentLang.equals("zh")
        ){
        }

        Map<String, String> data = new HashMap<>();
        data.put("tour_id", String.valueOf(tour_id));

        client.newCall(getPostRequest(data, getAssignUserToShopRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("AuthenticationNetworkManager", "assignUserToShop() - onFailure()");
                EventBus.getDefault().post(
                        new LoginWasCompletedEvent(
                                false,
                                null,
                                "server_error"
                        )
                );
                Logger.debug("AuthenticationNetworkManager: social login network call failure.");
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // There is no 422 branch here, so every non-2xx posts "server_error" whatever body
                // the server sent.
                if(!response.isSuccessful()) {
                    Logger.debug("AuthenticationNetworkManager: assign user to shop call successful but returned with error: " + response.code());

                    Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - server error");
                    EventBus.getDefault().post(
                            new LoginWasCompletedEvent(
                                    false,
                                    null,
                                    "server_error"
                        )
                    );
                    response.close();

                    return;
                }

                // The outer try catches what the inner one does not. A null result from parse
                // fails at res.hasError() and is reported with the localized R.string.server_error
                // text, not the "server_error" code posted on the other failure paths.
                try {
                    GenericUserResponse res = parse(response, GenericUserResponse.class);

                    if (!res.hasError()) {
                        try {
                            // This call uses storeToken, not storeTemporaryToken, and success is
                            // posted only after the call returns.
                            PreferencesManager.getInstance().storeToken(res.getData().getJWT());
                            EventBus.getDefault().post(
                                    new LoginWasCompletedEvent(
                                            true,
                                            res.getData(),
                                            ""
                                    )
                            );
                        } catch (Exception e) {
                            // A missing data payload fails on getData() and lands here, as does a
                            // failed store; both are reported as "parse_error".
                            Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - fail, unable to store jwt token");
                            Logger.debug("AuthenticationNetworkManager: unable to store JWT token - " + e.getMessage());
                            EventBus.getDefault().post(
                                    new LoginWasCompletedEvent(
                                            false,
                                            null,
                                            "parse_error"
                                    )
                            );
                        }
                    } else {
                        // When the body's error flag is set, the server's message is forwarded as
                        // it stands.
                        Logger.debug("AuthenticationNetworkManager: There was an error during social login - " + res.getMsg());
                        EventBus.getDefault().post(
                                new LoginWasCompletedEvent(
                                        false,
                                        null,
                                        res.getMsg()
                                )
                        );
                    }
                } catch(Exception e){
                    Logger.debug("Exception");
                    e.printStackTrace();

                    EventBus.getDefault().post(
                            new LoginWasCompletedEvent(
                                    false,
                                    null,
                                    MainApplication.getContext().getString(R.string.server_error)
                            )
                    );
                }

            }
        });

    }

}
