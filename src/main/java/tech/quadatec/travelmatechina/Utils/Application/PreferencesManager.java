/*
 * Singleton wrapper over one private SharedPreferences file named by APP_TAG, with typed getters
 * and setters for session, user, permission and sync values. getInstance must run after
 * MainApplication.onCreate, because it reads the static context to open the file and create a
 * single shared editor. Every setter writes through that editor with apply(), which updates memory
 * at once and saves to disk in the background. Every accessor first reports its name to
 * Support.notifyBugsnag. Missing keys read as false, 0 or the empty string.
 */
package tech.quadatec.travelmatechina.Utils.Application;

import android.content.Context;
import android.content.SharedPreferences;

import tech.quadatec.travelmatechina.Models.User;

public class PreferencesManager {
    /**
     * All three fields are static and set together on the first getInstance call; before that, the
     * instance methods would find mPreferences and mEditor null.
     */
    private static PreferencesManager mInstance = null;
    private static SharedPreferences mPreferences = null;
    /**
     * One editor is reused for every write, so each apply() also commits anything else still
     * pending on it.
     */
    private static SharedPreferences.Editor mEditor = null;

    /**
     * Used both as the preferences file name and as the prefix of every key below, as in
     * "QuadaTec_JWT".
     */
    private static final String APP_TAG = "QuadaTec";
    private static final String JWT_TAG = APP_TAG + "_" + "JWT";
    private static final String TEMPORARY_JWT_TAG = APP_TAG + "_" + "TemporaryJWT";
    private static final String LOGGED_IN_TAG = APP_TAG + "_" + "Logged";
    private static final String USER_TAG = APP_TAG + "_" + "User";
    private static final String APP_CURRENT_SHOP_ID = APP_TAG + "_" + "AppCurrentShopId";
    private static final String APP_CURRENT_TOUR_ID = APP_TAG + "_" + "AppCurrentTourId";
    private static final String APP_PENDING_APPLICATION_SYNC = APP_TAG + "_" + "AppPendingApplicationSync";
    private static final String READ_EXTERNAL_STORAGE = APP_TAG + "_" + "ReadExternalFileStorage";
    private static final String WRITE_EXTERNAL_STORAGE = APP_TAG + "_" + "WriteExternalFileStorage";
    private static final String PHONE_STATE_PERMISSION = APP_TAG + "_" + "PhoneState";
    private static final String ACCESS_FINE_LOCATION = APP_TAG + "_" + "AccessFineLocation";
    private static final String TOTAL_DOWNLOADABLE_SIZE = APP_TAG + "_" + "TotalDownloadableSize";
    private static final String PREVENT_SYNC = APP_TAG + "_" + "PreventSync";
    private static final String SOCIAL_LOGIN_PROVIDER = APP_TAG + "_" + "SocialLoginProvider";
    private static final String APP_IS_CONFIGURING = APP_TAG + "_" + "AppIsConfiguring";

    private PreferencesManager()
    {

    }

    /**
     * Opens the same file as getInstance from the static context each time it is called, without
     * touching the cached fields.
     */
    private static SharedPreferences getPreferences()    {
        Context context = MainApplication.getContext();
        return context.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE);
    }

    public static PreferencesManager getInstance() {
        Support.notifyBugsnag("PreferencesManager", "getInstance()");
        // The check and creation are not synchronized, so the first call is expected to happen
        // before any concurrent use.
        if (mInstance == null) {
            Context context = MainApplication.getContext();
            mInstance = new PreferencesManager();
            mPreferences = context.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE);
            mEditor = mPreferences.edit();
        }
        return mInstance;
    }

    public void storeToken(String token) {
        Support.notifyBugsnag("PreferencesManager", "storeToken()");
        mEditor.putString(JWT_TAG, token).apply();
    }

    public String getToken() {
        Support.notifyBugsnag("PreferencesManager", "getToken()");
        // Returns the empty string when no token has been stored.
        return mPreferences.getString(JWT_TAG, "");
    }

    public void storeTemporaryToken(String token) {
        Support.notifyBugsnag("PreferencesManager", "storeTemporaryToken()");
        mEditor.putString(TEMPORARY_JWT_TAG, token).apply();
    }

    public String getTemporaryToken() {
        Support.notifyBugsnag("PreferencesManager", "getTemporaryToken()");
        return mPreferences.getString(TEMPORARY_JWT_TAG, "");
    }

    public void setIsLoggedIn(Boolean val) {
        Support.notifyBugsnag("PreferencesManager", "setIsLoggedIn() - " + val);
        // The value is auto-unboxed, so passing a null Boolean throws a NullPointerException.
        mEditor.putBoolean(LOGGED_IN_TAG, val).apply();
    }

    public Boolean isLoggedIn() {
        Support.notifyBugsnag("PreferencesManager", "isLoggedIn()");
        return mPreferences.getBoolean(LOGGED_IN_TAG, false);
    }

    public void storeUser(User user) {
        Support.notifyBugsnag("PreferencesManager",  "storeUser()");
        // A null user is stored as the empty string rather than removing the key.
        mEditor.putString(USER_TAG, (user != null) ? user.jsonify() : "").apply();
    }

    public User getUser() {
        Support.notifyBugsnag("PreferencesManager", "getUser()");
        // An absent key is read as the empty string and handed to User.jsonToUserModel.
        User user = User.jsonToUserModel(mPreferences.getString(USER_TAG, ""));
        // When parsing yields null, a fresh guest user with id 1 and unit "km" is built on each
        // call and not saved, so callers never receive null.
        if (user == null) {
            user = new User("guest_user", "guest_user", "", "", "", "");
            user.setUnit("km");
            user.setId(1);
        }

        return user;
    }

    public void setReadExternalFileStorage(Boolean permission) {
        Support.notifyBugsnag("PreferencesManager", "setReadExternalFileStorage() - " + permission);
        mEditor.putBoolean(READ_EXTERNAL_STORAGE, permission).apply();
    }

    public Boolean getReadExternalFileStorage() {
        Support.notifyBugsnag("PreferencesManager", "setReadExternalFileStorage()");
        return mPreferences.getBoolean(READ_EXTERNAL_STORAGE, false);
    }

    public void setWriteExternalFileStorage(Boolean permission) {
        Support.notifyBugsnag("PreferencesManager", "setWriteExternalFileStorage() - " + permission);
        mEditor.putBoolean(WRITE_EXTERNAL_STORAGE, permission).apply();
    }

    public Boolean getWriteExternalFileStorage() {
        Support.notifyBugsnag("PreferencesManager", "getWriteExternalFileStorage()");
        return mPreferences.getBoolean(WRITE_EXTERNAL_STORAGE, false);
    }

    public void setPhoneStatePermission(Boolean permission) {
        Support.notifyBugsnag("PreferencesManager", "setPhoneStatePermission() - " + permission);
        mEditor.putBoolean(PHONE_STATE_PERMISSION, permission).apply();
    }

    public Boolean getPhoneStatePermission() {
        Support.notifyBugsnag("PreferencesManager", "getPhoneStatePermission()");
        return mPreferences.getBoolean(PHONE_STATE_PERMISSION, false);
    }

    public void setAccessFineLocationPermission(Boolean permission) {
        Support.notifyBugsnag("PreferencesManager", "setAccessFineLocationPermission() - " + permission);
        mEditor.putBoolean(ACCESS_FINE_LOCATION, permission).apply();
    }

    public Boolean getAccessFineLocationPermission() {
        Support.notifyBugsnag("PreferencesManager", "getAccessFineLocationPermission()");
        return mPreferences.getBoolean(ACCESS_FINE_LOCATION, false);
    }

    /**
     * The size is stored as an int, so values above Integer.MAX_VALUE cannot be kept.
     */
    public void setTotalDownloadableSize(int size) {
        Support.notifyBugsnag("PreferencesManager", "setTotalDownloadableSize() - " + String.valueOf(size));
        mEditor.putInt(TOTAL_DOWNLOADABLE_SIZE, size).apply();
    }

    public int getTotalDownloadableSize() {
        Support.notifyBugsnag("PreferencesManager", "getTotalDownloadableSize()");
        return mPreferences.getInt(TOTAL_DOWNLOADABLE_SIZE, 0);
    }

    /**
     * Defaults to false, so sync is not prevented until this is set.
     */
    public void setPreventSync(Boolean prevent) {
        Support.notifyBugsnag("PreferencesManager", "setPreventSync() - " + prevent);
        mEditor.putBoolean(PREVENT_SYNC, prevent).apply();
    }

    public Boolean getPreventSync() {
        Support.notifyBugsnag("PreferencesManager", "getPreventSync()");
        return mPreferences.getBoolean(PREVENT_SYNC, false);
    }

    public void setSocialLoginProvider(String provider) {
        Support.notifyBugsnag("PreferencesManager", "setSocialLoginProvider()");
        mEditor.putString(SOCIAL_LOGIN_PROVIDER, provider).apply();
    }

    public String getSocialLoginProvider() {
        Support.notifyBugsnag("PreferencesManager", "getSocialLoginProvider()");
        return mPreferences.getString(SOCIAL_LOGIN_PROVIDER, "");
    }

    public void setAppIsConfiguring(Boolean active) {
        Support.notifyBugsnag("PreferencesManager", "setAppIsConfiguring() - " + active);
        mEditor.putBoolean(APP_IS_CONFIGURING, active).apply();
    }

    public Boolean getAppIsConfiguring() {
        Support.notifyBugsnag("PreferencesManager", "getAppIsConfiguring()");
        return mPreferences.getBoolean(APP_IS_CONFIGURING, false);
    }

    public void setAppCurrentShopId(int shopId) {
        Support.notifyBugsnag("PreferencesManager", "setAppCurrentShopId()");
        mEditor.putInt(APP_CURRENT_SHOP_ID, shopId).apply();
    }

    /**
     * Reads the key written by setAppCurrentShopId; 0 means nothing has been stored.
     */
    public int getCurrentShopId() {
        Support.notifyBugsnag("PreferencesManager", "getCurrentShopId()");
        return mPreferences.getInt(APP_CURRENT_SHOP_ID, 0);
    }

    public void setAppCurrentTourId(int tourId) {
        Support.notifyBugsnag("PreferencesManager", "setAppCurrentTourId()");
        mEditor.putInt(APP_CURRENT_TOUR_ID, tourId).apply();
    }

    /**
     * Reads the key written by setAppCurrentTourId; 0 means nothing has been stored.
     */
    public int getCurrentTourId() {
        Support.notifyBugsnag("PreferencesManager", "getCurrentTourId()");
        return mPreferences.getInt(APP_CURRENT_TOUR_ID, 0);
    }

    public void setAppPendingApplicationSync(Boolean value) {
        Support.notifyBugsnag("PreferencesManager", "setAppPendingApplicationSync() - " + value);
        mEditor.putBoolean(APP_PENDING_APPLICATION_SYNC, value).apply();
    }

    public Boolean getAppPendingApplicationSync() {
        Support.notifyBugsnag("PreferencesManager", "getAppPendingApplicationSync()");
        return mPreferences.getBoolean(APP_PENDING_APPLICATION_SYNC, false);
    }

    /**
     * Clears every key in the file, including the token, the logged-in flag and the user, and does
     * not report to Bugsnag.
     */
    public void cleanup() {
        mEditor.clear().apply();
    }
}
