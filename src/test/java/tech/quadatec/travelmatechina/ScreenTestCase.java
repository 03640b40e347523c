package tech.quadatec.travelmatechina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;

/**
 * Base of the tests that drive the app's screens against the back end stand-in. Work the app does
 * on OkHttp's or its own threads comes back through the main looper, which these helpers run. The
 * screens a test opens are closed after it, so none stays subscribed to the app's events.
 */
public abstract class ScreenTestCase extends BackendTestCase {
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** The tap guard's clock starts with the process, as it does on a device. */
    @Before
    public void startTheTapGuard() {
        MainApplication.lastClickTime = SystemClock.elapsedRealtime();
    }

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.close();
            }
        }
    }

    /** Opens the app as its launcher does and lets its first screen settle. */
    protected MainActivity startApp() {
        return open(MainActivity.class, null);
    }

    /**
     * Opens a screen and lets it settle. Screens ask the server in onCreate and subscribe to the
     * answer in onStart; the stand-in answers quicker than any real network, so EventBus's lock is
     * held while the screen starts and the answer waits for it.
     */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller;
        synchronized (EventBus.getDefault()) {
            controller = Robolectric.buildActivity(type, intent).setup();
        }
        opened.add(controller);
        settle();
        return controller.get();
    }

    protected ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not opened: " + activity);
    }

    /** Opens the screen the given one started, which closes if it finished or else goes to the back. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (from.isFinishing()) {
            controllerOf(from).close();
        } else {
            controllerOf(from).pause().stop();
        }
        return open(type, intent);
    }

    /** Runs the services the app started, as the system does. */
    protected static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app's started services of these classes, as the system would, each until it stops itself. */
    @SafeVarargs
    protected static void runStarted(Class<? extends Service>... serviceClasses) {
        List<Class<? extends Service>> ran = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            for (Class<? extends Service> serviceClass : serviceClasses) {
                if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                    runService(serviceClass, intent);
                    ran.add(serviceClass);
                }
            }
        }
        assertTrue("not all of " + Arrays.toString(serviceClasses) + " started", ran.containsAll(Arrays.asList(serviceClasses)));
        settle();
    }

    /** Runs the main looper, with time for background work, for about a second. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause();
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            pause();
        }
        fail("timed out waiting for " + what);
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The shown view under root whose text is exactly this, or null. */
    protected static View shownText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shownText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the nearest parent that takes taps, and lets the app settle. */
    protected static void tap(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Taps the shown text under root as a user does. */
    protected static void tap(View root, String text) {
        View view = shownText(root, text);
        assertNotNull("no \"" + text + "\" shown", view);
        tap(view);
    }

    /** A request of a page for one of its images or scripts, as the device's WebView reports it. */
    protected static WebResourceRequest subResource(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** The texts of the shown TextViews under a view, one per line. */
    protected static String shownTexts(View view) {
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
