/*
 * Base class for the app's network managers: it holds an OkHttp client and builds the requests and
 * URLs that subclasses send. Every back-end URL is made of the server address, an api segment, the
 * version and a fixed route path. The URL is assembled fresh on each call, so a change to the
 * server property takes effect at once. getRequest and getPostRequest attach a bearer token, taken
 * from the stored login or, when the user is logged out, from the temporary token. The terms pages
 * and the WeChat token exchange are built from the server address or a fixed WeChat address
 * instead.
 */
package tech.quadatec.travelmatechina.Utils.Network;

import java.util.Iterator;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;
import tech.quadatec.travelmatechina.wxapi.WXEntryActivity;

public class NetworkManager {
    /**
     * Not static, so each manager instance owns its own client; subclasses enqueue or execute
     * their calls on it.
     */
    protected OkHttpClient client = new OkHttpClient();

    /**
     * The back end's base address. The Java system property quadatec.server points the app at
     * another one, e.g. "http://127.0.0.1:8080/", and then WeChat's sign-in goes there too. It is
     * read on each use.
     */
    private static final String defaultServer = "https://service-host.example/";

    /**
     * Both constants hold the same segment, so buildBaseRoute produces the same URL whichever
     * branch the environment flag selects.
     */
    private static final String developmentHost = "api/";
    private static final String productionHost = "api/";

    private static final String apiVersion = "v2";

    private static final String termsSuffixRoute = "/webview/terms-and-conditions";

    private static final String pinValidationRoute = "tour/validatepin";
    private static final String fetchDemoCustomerFeed = "shop/hoteldemo";
    private static final String registrationRoute = "user/register";
    private static final String guestRegistrationRoute = "user/guestregister";
    private static final String loginRoute = "user/login";
    private static final String changePasswordRoute = "user/changepwd";
    private static final String updateDetailsRoute = "user/update";
    private static final String forgotPasswordRoute = "user/forgot";
    private static final String successfulDownloadRoute = "user/podcast/add";
    private static final String trackerRoute = "user/tracker";
    private static final String userDetailsRoute = "user";
    private static final String dbSyncRoute = "feed/tour";
    private static final String dbDemoSyncRoute = "feed";
    /**
     * Ends in a query key, and getCityLocationsDetailsRoute appends the city id directly after it.
     */
    private static final String cityLocationsDetailsRoute = "search/location?city_id=";
    /**
     * Ends in a slash so that getDbSyncCustomerDataRoute can append the shop id as the last path
     * segment.
     */
    private static final String dbSyncCustomerDataRoute = "shop/";
    private static final String socialLoginRoute = "user/socialregister";
    private static final String assignUserToShopRoute = "user/addLoggedUserToShop";
    private static final String applicationSettingsRoute = "services/setting";
    private static final String validateSecureCodeRoute = "documents/validate";
    private static final String fetchDocumentsRoute = "documents/fetch";

    private static final String baseWeChatOauthRoute = "https://api.weixin.qq.com/sns/oauth2/access_token";
    
    private static String getServer() {
        return System.getProperty("quadatec.server", defaultServer);
    }

    /**
     * Always returns false. buildBaseRoute consults Support.isDevelopmentEnvironment, not this
     * method.
     */
    public static Boolean isDevelopmentEnvironment(){
        return false;
    }

    /**
     * Builds a GET request, which is the Request.Builder default method. The token comes from the
     * login when the user is logged in, otherwise from the temporary token. A null or empty token
     * leaves the Authorization header out entirely.
     */
    public Request getRequest(String url) {
        String tokenToUse;

        if(PreferencesManager.getInstance().isLoggedIn()){
            tokenToUse = PreferencesManager.getInstance().getToken();
        }
        else{
            tokenToUse = PreferencesManager.getInstance().getTemporaryToken();
        }

        if (tokenToUse != null && !tokenToUse.isEmpty() && !tokenToUse.equals("")) {
            return new Request.Builder()
                    .header("Authorization", "Bearer " + tokenToUse)
                    .url(url)
                    .build();
        }
        else{
            return new Request.Builder()
                    .url(url)
                    .build();
        }

    }

    /**
     * Builds a form-encoded POST that follows the same token rule as getRequest. Keys and values
     * are turned into text with toString, so a null key or value throws. Every caller here passes
     * a new map for each call, so emptying it does not affect them.
     */
    public Request getPostRequest(Map<String, String> data, String url) {
        Iterator it = data.entrySet().iterator();
        FormBody.Builder builder = new FormBody.Builder();

        // Entries are moved into the form body and removed from the passed map
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();

            builder.add(pair.getKey().toString(), pair.getValue().toString());

            it.remove();
        }

        FormBody requestBody = builder.build();

        String tokenToUse;

        if(PreferencesManager.getInstance().isLoggedIn()){
            tokenToUse = PreferencesManager.getInstance().getToken();
        }
        else{
            tokenToUse = PreferencesManager.getInstance().getTemporaryToken();
        }

        if (tokenToUse != null && !tokenToUse.isEmpty() && !tokenToUse.equals("")) {
            return new Request.Builder()
                    .header("Authorization", "Bearer " + tokenToUse)
                    .url(url)
                    .post(requestBody)
                    .build();
        }

        else{
            return new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
        }
    }

    private String buildBaseRoute() {
        boolean inDevelopmentEnvironment = Support.isDevelopmentEnvironment();

        String baseRoute = getServer();

        if (inDevelopmentEnvironment) {
            baseRoute += developmentHost;
        } else {
            baseRoute += productionHost;
        }

        baseRoute += apiVersion + "/";

        return baseRoute;
    }

    /**
     * Languages outside the seven that the terms pages handle fall back to en, and logged-out
     * users get shop 1. For example, language pt while logged out gives the server address
     * followed by en/webview/terms-and-conditions?shop_id=1.
     */
    public static String getTermsRoute(){
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());

        String localeToUse;

        if(lang.equals("de") || lang.equals("en") || lang.equals("es") || lang.equals("fr") || lang.equals("it") || lang.equals("ru") || lang.equals("zh")){
            localeToUse = lang;
        }
        else{
            localeToUse = "en";
        }

        int shopId = 1;

        if(PreferencesManager.getInstance().isLoggedIn()){
            shopId = PreferencesManager.getInstance().getCurrentShopId();
        }

        return getServer() + localeToUse + termsSuffixRoute + "?shop_id=" + shopId;
    }

    /**
     * Uses the same language fallback as getTermsRoute, but takes the shop id from the caller
     * regardless of login state.
     */
    public static String getTermsRouteForShopId(int shopId){
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());

        String localeToUse;

        if(lang.equals("de") || lang.equals("en") || lang.equals("es") || lang.equals("fr") || lang.equals("it") || lang.equals("ru") || lang.equals("zh")){
            localeToUse = lang;
        }
        else{
            localeToUse = "en";
        }

        return getServer() + localeToUse + termsSuffixRoute + "?shop_id=" + shopId;
    }

    protected String getPinValidationRoute() {
        return buildBaseRoute() + pinValidationRoute;
    }

    protected String getFetchDemoCustomerFeedRoute() {
        return buildBaseRoute() + fetchDemoCustomerFeed;
    }

    protected String getRegisterRoute() {
        return buildBaseRoute() + registrationRoute;
    }

    protected String getRegisterGuestRoute() {
        return buildBaseRoute() + guestRegistrationRoute;
    }

    protected String getLoginRoute() {
        return buildBaseRoute() + loginRoute;
    }

    protected String getChangePasswordRoute() {
        return buildBaseRoute() + changePasswordRoute;
    }

    protected String getUpdateUserDetailsRoute() {
        return buildBaseRoute() + updateDetailsRoute;
    }

    protected String getForgotPasswordRoute() {
        return buildBaseRoute() + forgotPasswordRoute;
    }

    protected String getSuccessfulDownloadRoute() {
        return buildBaseRoute() + successfulDownloadRoute;
    }

    protected String getTrackerRoute() {
        return buildBaseRoute() + trackerRoute;
    }

    protected String getUserDetailsRoute() {
        return buildBaseRoute() + userDetailsRoute;
    }

    /**
     * A tour id of 0 means no tour is selected, so the general feed route is used; any other id
     * selects feed/tour. sync applies the same test when deciding whether to send tour_id.
     */
    protected String getDbSyncRoute() {
        int currentTourId = PreferencesManager.getInstance().getCurrentTourId();

        if(currentTourId != 0){
            return buildBaseRoute() + dbSyncRoute;
        }
        else{
            return buildBaseRoute() + dbDemoSyncRoute;
        }
    }

    /**
     * For cityId 7, this ends in search/location?city_id=7.
     */
    protected String getCityLocationsDetailsRoute(int cityId){
        return buildBaseRoute() + cityLocationsDetailsRoute + String.valueOf(cityId);
    }

    protected String getDbSyncCustomerDataRoute(int currentShopId) {
        return buildBaseRoute() + dbSyncCustomerDataRoute + String.valueOf(currentShopId);
    }

    protected String getSocialLoginRoute() {
        return buildBaseRoute() + socialLoginRoute;
    }

    protected String getAssignUserToShopRoute() {
        return buildBaseRoute() + assignUserToShopRoute;
    }

    /**
     * The key is appended verbatim as a final path segment, without URL encoding.
     */
    protected String getApplicationSettingsByKeyRoute(String key){
        return buildBaseRoute() + applicationSettingsRoute + "/" + key;
    }

    protected String getValidateSecureCodeRoute(){
        return buildBaseRoute() + validateSecureCodeRoute;
    }

    protected String getFetchDocumentsRoute(){
        return buildBaseRoute() + fetchDocumentsRoute;
    }

    /**
     * When the server property is set, the token exchange goes to that server's
     * sns/oauth2/access_token path; otherwise it goes to the fixed WeChat address. String.format
     * places the app id, the secret and the given code into the query string without encoding
     * them.
     */
    protected String getBaseWeChatOauthRoute(String code){
        String route = System.getProperty("quadatec.server") != null ? getServer() + "sns/oauth2/access_token" : baseWeChatOauthRoute;
        return String.format(route + "?appid=%s&secret=%s&code=%s&grant_type=authorization_code", WXEntryActivity.APP_ID, WXEntryActivity.APP_SECRET, code);
    }
}
