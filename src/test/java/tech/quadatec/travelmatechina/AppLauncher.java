package tech.quadatec.travelmatechina;

import android.app.Activity;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a user opens it, with Robolectric as the device: the back end stand-in
 * (stubs/server) on a free port, the app pointed at it, then the activity the manifest names as
 * the launcher's, and prints the texts of its first screen. Not a test (its name keeps it out of
 * `mvn test`); run it with
 * `mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AppLauncher extends ScreenTestCase {

    @Test
    public void launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // The app asks the server in onCreate and subscribes to the answer in onStart; the stand-in
        // answers quicker than any real network, so its answer waits for EventBus's lock until the
        // screen has started.
        Activity activity;
        synchronized (EventBus.getDefault()) {
            activity = Robolectric.buildActivity(launcher, launch).setup().get();
        }
        settle();

        System.out.println("Back end stand-in at http://127.0.0.1:" + server.getPort() + "/");
        System.out.println("First screen (" + launcher.getSimpleName() + "):");
        System.out.print(shownTexts(activity.getWindow().getDecorView()));
    }
}
