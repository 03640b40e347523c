/*
 * Application entry point that saves the application context in a static field, sets up Bugsnag
 * error reporting and wraps the base context for locale and MultiDex. onCreate stores the context
 * before configureBugsnag, because loading the Bugsnag configuration and the preferences read in
 * its error callback both use getContext(). Bugsnag's own errors and warnings go to the app
 * Logger, and its debug and info messages are dropped.
 */
package tech.quadatec.travelmatechina.Utils.Application;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Event;
import com.bugsnag.android.Logger;
import com.bugsnag.android.OnErrorCallback;

import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class MainApplication extends MultiDexApplication {
    /**
     * Null until onCreate runs, so getContext() returns null for anything that runs earlier.
     */
    private static Context context;
    /**
     * Shared and writable by any caller; it starts at the elapsed-realtime value from when the
     * class was loaded.
     */
    public static long lastClickTime = SystemClock.elapsedRealtime();
    /**
     * Interval in milliseconds, paired with lastClickTime.
     */
    public static final long CLICK_TIME_INTERVAL = 800;

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.context = getApplicationContext();
        configureBugsnag();
    }

    private void configureBugsnag() {
        // Needs the context set in onCreate, which is why configureBugsnag runs after that
        // assignment.
        Configuration config = Configuration.load(getContext());
        config.addOnError(new OnErrorCallback() {
            @Override
            public boolean onError(Event event) {
                // getUser falls back to a guest user, so the metadata calls below always have a
                // user.
                User user = PreferencesManager.getInstance().getUser();
                event.addMetadata("Account", "Language", user.getLang());
                event.addMetadata("Account", "Units", user.getUnit());
                event.addMetadata("Account", "JSON", user.jsonify());
                // Returning true keeps the event so Bugsnag sends it.
                return true;
            }
        });
        // Only the e and w methods forward messages; for calls with a throwable, the stack trace
        // also goes to standard error.
        config.setLogger(new Logger() {
            @Override
            public void d(String message) {

            }

            @Override
            public void d(String message, Throwable throwable) {

            }

            @Override
            public void e(String message) {
                tech.quadatec.travelmatechina.Utils.Debugging.Logger.error(message);
            }

            @Override
            public void e(String message, Throwable throwable) {
                tech.quadatec.travelmatechina.Utils.Debugging.Logger.error(message);
                throwable.printStackTrace();
            }

            @Override
            public void i(String message) {

            }

            @Override
            public void i(String message, Throwable throwable) {

            }

            @Override
            public void w(String message) {
                tech.quadatec.travelmatechina.Utils.Debugging.Logger.warn(message);
            }

            @Override
            public void w(String message, Throwable throwable) {
                tech.quadatec.travelmatechina.Utils.Debugging.Logger.warn(message);
                throwable.printStackTrace();
            }
        });
        // Bugsnag starts only after the callback and logger are set, so both apply from the first
        // event.
        Bugsnag.start(this, config);
    }

    public static Context getContext() {
        return MainApplication.context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through LocaleHelper before MultiDex is installed on this
        // application.
        super.attachBaseContext(LocaleHelper.onAttach(base));
        MultiDex.install(this);
    }

    /**
     * The cast assumes the activity's application is this class.
     */
    public static MainApplication get(Activity activity) {
        return (MainApplication) activity.getApplication();
    }
}
