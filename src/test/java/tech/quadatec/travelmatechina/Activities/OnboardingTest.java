/*
 * Walks the app's screens the way a user would, with Robolectric as the device. Each test opens an
 * activity, types into and taps its views, and follows the activity it starts to the next screen,
 * checking toasts, shown texts and what PreferencesManager keeps. The ScreenTestCase helpers
 * (open, follow, settle, waitUntil, controllerOf, runStartedServices, shownTexts) do the driving,
 * and the small helpers here wrap repeated steps. Some tests hold the lock of EventBus's default
 * instance while a request goes out and the screen is paused and stopped, so the server's answer
 * can only be posted once the screen is in the background.
 */
package tech.quadatec.travelmatechina.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rey.material.widget.CheckBox;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import tech.quadatec.travelmatechina.Fragments.Home.HomeFragment;
import tech.quadatec.travelmatechina.Models.ApplicationConfiguration;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.ScreenTestCase;
import tech.quadatec.travelmatechina.Services.CustomerDatabaseSyncronizerService;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Network.NetworkManager;
import tech.quadatec.travelmatechina.Utils.Network.SyncronizerNetworkManager;
import tech.quadatec.travelmatechina.wxapi.WXEntryActivity;

/**
 * The app's start and onboarding as a user goes through them: the home screen, the PIN, language
 * and terms, the ways to log in, the first sync and the logout, against the back end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen, tall enough to show every drawer item
public class OnboardingTest extends ScreenTestCase {
    /** What Terms hands to the login for TOUR0001 (Jade Garden Hotel, shop 2, tour 2, guests allowed). */
    private static final ApplicationConfiguration JADE_TOUR = new ApplicationConfiguration("TOUR0001", 2, 2, "km", "en", 1);

    /**
     * Runs before every test, so each one starts logged out, with no current tour, no
     * configuration or sync flags set, and no WeChat answer waiting.
     */
    @Before
    public void loggedOut() {
        PreferencesManager.getInstance().setIsLoggedIn(false);
        PreferencesManager.getInstance().storeUser(null);
        PreferencesManager.getInstance().setAppCurrentTourId(0);
        PreferencesManager.getInstance().setAppIsConfiguring(false);
        PreferencesManager.getInstance().setPreventSync(false);
        // WXEntryActivity keeps the answer in static fields, so they are reset together with the
        // preferences.
        WXEntryActivity.status = null;
        WXEntryActivity.code = "";
    }

    /** Runs the started syncs until the screen goes on to the main screen, and opens that. */
    private MainActivity syncToMain(SyncApplicationActivity sync) {
        // Each poll runs the services started so far, so the sync can move forward. The loop ends
        // once the sync screen has started another activity.
        waitUntil("the main screen", () -> {
            runStartedServices();
            return shadowOf(sync).peekNextStartedActivity() != null;
        });
        return follow(sync, MainActivity.class);
    }

    private static Intent with(ApplicationConfiguration configuration) {
        // The extra key is the same one the login screen's intent is read with in the PIN test.
        return new Intent().putExtra("APPLICATION_CONFIGURATION", configuration);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void tap(Activity activity, int id) {
        // settle runs the work the click posted, so the assertions that follow see its result.
        activity.findViewById(id).performClick();
        settle();
    }

    private static void assertShown(String message) {
        // Server messages arrive after an asynchronous answer, so this polls for the latest toast
        // instead of checking it once.
        waitUntil("the message " + message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String texts(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    /** Opens the drawer and returns its texts. */
    private static String openDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.material_drawer_layout)).openDrawer(GravityCompat.START, false);
        settle();
        return shownTexts(main.findViewById(R.id.material_drawer_slider_layout));
    }

    /** Taps the drawer item showing the text. */
    private static void tapDrawerItem(MainActivity main, String text) {
        ViewGroup items = main.findViewById(R.id.material_drawer_recycler_view);
        for (int i = 0; i < items.getChildCount(); i++) {
            // shownTexts ends each text with a newline, so a one-line drawer item compares as its
            // text plus "\n".
            if (shownTexts(items.getChildAt(i)).equals(text + "\n")) {
                items.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        // A missing item fails the test here instead of letting a later assertion fail for an
        // unclear reason.
        throw new AssertionError("no drawer item " + text);
    }

    @Test
    public void appStartsOnHomeWithTheDemoShop() {
        // Uses the same action and category a launcher icon sends.
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);
        assertEquals("Demo Hotel", ((TextView) main.findViewById(R.id.txtCustomerName)).getText().toString());
        assertTrue(main.findViewById(R.id.txtPin).isShown());
        // The logged-out drawer has no Documents, Profile or Logout items, unlike the drawer after
        // a login.
        assertEquals("Demo Hotel\nAbout\nServices\nContacts\nStreaming\nLibrary\nAround me\nTerms and conditions\nVersion 1.0.2\n",
                openDrawer(main));
        // Back closes the open drawer and does nothing more.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        List<String> services = new ArrayList<>();
        // Drains the queue of started services in order, so the assertion also checks that
        // WasteBurner starts before DatabaseSyncronizerService.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getShortClassName());
        }
        assertEquals("[.Services.WasteBurner, .Services.DatabaseSyncronizerService]", services.toString());
    }

    @Test
    public void aValidPinLeadsThroughLanguageAndTermsToTheLogin() {
        MainActivity main = open(MainActivity.class, null);
        type(main, R.id.txtPin, "TOUR0001");
        // The app goes to the background while the PIN is checked.
        synchronized (EventBus.getDefault()) {
            // The click sends the PIN check, and the pause and stop happen while the lock still
            // holds the answer back.
            main.findViewById(R.id.btnSubmitPin).performClick();
            controllerOf(main).pause().stop();
        }

        // The screen is followed only after the lock is released, and the shop's name then has to
        // appear although the answer came in while the screen was stopped.
        DeepLinkHandlerActivity deepLink = follow(main, DeepLinkHandlerActivity.class);
        waitUntil("the shop's name", () -> texts(deepLink).contains("Jade Garden Hotel\n"));
        ((Spinner) deepLink.findViewById(R.id.spinnerLanguage)).setSelection(2);
        // Spinner position 2 and the mi radio button come back in the configuration below as lang
        // "it" and unit "mi".
        tap(deepLink, R.id.radioMi);
        tap(deepLink, R.id.btnSubmit);

        // The app goes to the background before the terms arrive, and comes back.
        TermsAndConditionsActivity terms;
        synchronized (EventBus.getDefault()) {
            // Following the terms screen and stopping it both happen under the lock, so the terms
            // request cannot be answered before the screen is stopped.
            terms = follow(deepLink, TermsAndConditionsActivity.class);
            controllerOf(terms).pause().stop();
        }
        // settle lets the held answer arrive while the screen is stopped. The restart that follows
        // must still end with the Italian terms shown.
        settle();
        controllerOf(terms).restart().start().resume();
        waitUntil("the shop's terms", () -> texts(terms).contains("La guida è per gli ospiti del Jade Garden Hotel durante il tour."));
        // Continue without the box checked must start no activity.
        tap(terms, R.id.btnContinue);
        assertNull(shadowOf(terms).peekNextStartedActivity());
        ((CheckBox) terms.findViewById(R.id.cbTermsAndConditions)).setChecked(true);
        tap(terms, R.id.btnContinue);

        LoginActivity login = follow(terms, LoginActivity.class);
        ApplicationConfiguration configuration = login.getIntent().getParcelableExtra("APPLICATION_CONFIGURATION");
        // The checked values are PIN TOUR0001, shop 2, tour 2, unit mi, language it and guests
        // allowed 1, all joined into one string so that a single failure shows every field.
        assertEquals("TOUR0001 2 2 mi it 1", configuration.getPin() + " " + configuration.getShopId() + " " + configuration.getTourId()
                + " " + configuration.getUnit() + " " + configuration.getLang() + " " + configuration.getIsGuestAllowed());
        // The guest section is shown because isGuestAllowed is 1 here; the guest test checks the
        // hidden case with 0.
        assertTrue(login.findViewById(R.id.guestRegistrationSection).isShown());

        // Declining is checked on a fresh terms screen opened with the same configuration, so the
        // accepted screen above is left untouched.
        TermsAndConditionsActivity declined = open(TermsAndConditionsActivity.class, with(configuration));
        tap(declined, R.id.btnDecline);
        assertTrue(declined.isFinishing());
    }

    @Test
    public void aWrongOrEmptyPinShowsItsMessage() {
        MainActivity main = open(MainActivity.class, null);
        // The empty-PIN message comes from resources without a server call, so it is checked at
        // once and not polled.
        tap(main, R.id.btnSubmitPin);
        assertEquals(main.getString(R.string.pin_empty_validation_failure), ShadowToast.getTextOfLatestToast());

        type(main, R.id.txtPin, "NOPE0000");
        tap(main, R.id.btnSubmitPin);
        // A PIN the server rejects shows the server's own text, and no next screen is started.
        assertShown("The PIN is not valid.");
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void emailLoginEndsInASyncAndTheMainScreenOfTheUsersShop() {
        LoginActivity login = open(LoginActivity.class, with(JADE_TOUR));
        type(login, R.id.txtEmail, "test@example.com");
        type(login, R.id.txtPassword, "wrong");
        // A wrong password shows the server's message and keeps the login screen open for a second
        // attempt.
        tap(login, R.id.btnLoginWrapper);
        assertShown("These credentials do not match our records.");

        // The app goes to the background while the login and then the sync are under way.
        type(login, R.id.txtPassword, "secret123");
        // The login and the sync it starts must both survive the app going to the background.
        synchronized (EventBus.getDefault()) {
            login.findViewById(R.id.btnLoginWrapper).performClick();
            controllerOf(login).pause().stop();
        }

        SyncApplicationActivity sync = follow(login, SyncApplicationActivity.class);
        // The sync screen is stopped before its services run, so the move to the main screen
        // happens from the background.
        controllerOf(sync).pause().stop();
        MainActivity main = syncToMain(sync);
        assertEquals("Jade Garden Hotel", ((TextView) main.findViewById(R.id.txtCustomerName)).getText().toString());
        // After the login the PIN field is hidden, and the drawer gains Documents, Profile and
        // Logout.
        assertFalse(main.findViewById(R.id.txtPin).isShown());
        assertTrue(openDrawer(main).endsWith("Around me\nDocuments\nProfile\nTerms and conditions\nLogout\nVersion 1.0.2\n"));
        assertEquals("test@example.com", PreferencesManager.getInstance().getUser().getEmail());
    }

    @Test
    public void theSyncShowsItsErrorOfflineAndRetriesOnTap() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The original network is kept so it can be restored for the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the sync screen must show only its error hint and start no
        // service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SyncApplicationActivity sync = open(SyncApplicationActivity.class, null);
        assertEquals(sync.getString(R.string.sync_error_hint) + "\n", texts(sync));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Tapping the hint retries: the progress hint replaces the error, and the customer
        // database sync service is started.
        tap(sync, R.id.txtErrorHint);
        assertEquals(sync.getString(R.string.sync_progress_hint) + "\n", texts(sync));
        assertEquals(CustomerDatabaseSyncronizerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void registrationLogsTheNewUserIn() {
        LoginActivity login = open(LoginActivity.class, with(JADE_TOUR));
        tap(login, R.id.btnRegister);

        RegistrationActivity registration = follow(login, RegistrationActivity.class);
        type(registration, R.id.txtFirstName, "Anna");
        type(registration, R.id.txtLastName, "Rossi");
        type(registration, R.id.txtEmail, "test@example.com");
        type(registration, R.id.txtPassword, "secret456");
        ((RadioButton) registration.findViewById(R.id.radioFemale)).setChecked(true);
        tap(registration, R.id.btnRegister);
        // The first attempt uses an email the server already knows, so it fails with the server's
        // message.
        assertShown("The email has already been taken.");

        type(registration, R.id.txtEmail, "anna@example.com");
        tap(registration, R.id.btnRegister);

        follow(registration, SyncApplicationActivity.class);
        assertTrue(PreferencesManager.getInstance().isLoggedIn());
        // The F comes from the female radio button checked above.
        assertEquals("Anna Rossi anna@example.com F", PreferencesManager.getInstance().getUser().getFullName() + " "
                + PreferencesManager.getInstance().getUser().getEmail() + " " + PreferencesManager.getInstance().getUser().getGender());
        // Shop 2 comes from JADE_TOUR's configuration passed to the login.
        assertEquals(2, PreferencesManager.getInstance().getCurrentShopId());
    }

    @Test
    public void guestRegistrationLogsAGuestIn() {
        // A configuration with isGuestAllowed 0 hides the guest section.
        LoginActivity noGuests = open(LoginActivity.class, with(new ApplicationConfiguration("DEMO0001", 1, 1, "km", "en", 0)));
        assertFalse(noGuests.findViewById(R.id.guestRegistrationSection).isShown());

        LoginActivity login = open(LoginActivity.class, with(JADE_TOUR));
        tap(login, R.id.guestRegistrationButton);

        follow(login, SyncApplicationActivity.class);
        assertTrue(PreferencesManager.getInstance().isLoggedIn());
        assertEquals("Guest", PreferencesManager.getInstance().getUser().getFirstName());
        // The guest's tour is the configuration's tour 2.
        assertEquals(2, PreferencesManager.getInstance().getCurrentTourId());
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() {
        LoginActivity login = open(LoginActivity.class, with(JADE_TOUR));
        tap(login, R.id.btnForgotPassword);

        ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);
        type(forgot, R.id.txtEmail, "nobody@example.com");
        tap(forgot, R.id.btnSubmit);
        // An unknown email shows the server's message and keeps the screen open for another try.
        assertShown("We can't find a user with that e-mail address.");
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.txtEmail, "test@example.com");
        tap(forgot, R.id.btnSubmit);
        assertShown("We have e-mailed your password reset link.");
        // A known email shows the success message and closes the screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void aWeChatCodeLogsTheUserInThroughTheOAuthStandIn() {
        LoginActivity login = open(LoginActivity.class, with(JADE_TOUR));
        tap(login, R.id.btnWeChatSignIn);
        // The test device has no WeChat app, so the tap only shows the not-installed message.
        assertEquals(login.getString(R.string.weixin_app_not_installed), ShadowToast.getTextOfLatestToast());

        // WeChat answers the sign-in through WXEntryActivity, then the login screen comes back.
        controllerOf(login).pause().stop();
        SendAuth.Resp response = new SendAuth.Resp();
        // errCode 0 is ERR_OK, so onResp records OK and keeps the code.
        response.errCode = 0;
        response.code = "wx-code-1";
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(response);
        // The login screen coming back to the foreground is what picks up the stored answer and
        // signs in.
        controllerOf(login).restart().start().resume();
        settle();

        follow(login, SyncApplicationActivity.class);
        assertTrue(PreferencesManager.getInstance().isLoggedIn());
        // The first name is the one the server returns for this WeChat code.
        assertEquals("guest_user", PreferencesManager.getInstance().getUser().getFirstName());

        // The code is used once: the login screen of a later session does not sign in with it.
        PreferencesManager.getInstance().setIsLoggedIn(false);
        LoginActivity later = open(LoginActivity.class, with(JADE_TOUR));
        // A new login screen must not sign in again with the code left from the earlier answer.
        assertNull(shadowOf(later).peekNextStartedActivity());
    }

    @Test
    public void logoutIsRefusedWhileDownloadingAndThenReturnsToTheLoggedOutHome() {
        User user = new User("Test", "User", "test@example.com", "", "M", "en");
        user.setId(1);
        user.setUnit("km");
        new UserRepository().updateUser(user);
        PreferencesManager.getInstance().storeUser(user);
        PreferencesManager.getInstance().setIsLoggedIn(true);
        PreferencesManager.getInstance().setAppCurrentShopId(2);
        PreferencesManager.getInstance().setAppCurrentTourId(2);
        // The user, shop and tour are set up directly, and the sync fills the database before city
        // 1 is marked for download.
        new SyncronizerNetworkManager().sync("en");
        new CityRepository().markCityForDownload(1, false, true);
        MainActivity main = open(MainActivity.class, null);

        openDrawer(main);
        tapDrawerItem(main, "Logout");
        // While the download is marked, logout only shows this message and opens no confirmation
        // dialog.
        assertEquals(main.getString(R.string.logout_download_in_progress), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once every podcast's download status is set to 0, logout asks for confirmation instead.
        new PodcastRepository().setPodcastDownloadStatusForAll(0);
        openDrawer(main);
        tapDrawerItem(main, "Logout");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // Confirming restarts MainActivity in the logged-out state: the PIN field is shown again,
        // with the Demo Hotel and no Logout item.
        MainActivity loggedOut = follow(main, MainActivity.class);
        assertFalse(PreferencesManager.getInstance().isLoggedIn());
        assertTrue(loggedOut.findViewById(R.id.txtPin).isShown());
        assertEquals("Demo Hotel", ((TextView) loggedOut.findViewById(R.id.txtCustomerName)).getText().toString());
        assertFalse(openDrawer(loggedOut).contains("Logout"));
    }

    @Test
    public void theBrowserShowsThePageOfItsUrl() {
        String url = NetworkManager.getTermsRoute();
        BrowserActivity browser = open(BrowserActivity.class, new Intent().putExtra("url", url));
        WebView webView = browser.findViewById(R.id.browserActivityWebView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // The device's WebView tells of a failed image of the page, then that the page has loaded.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, subResource(url + "/missing.png"), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertTrue(webView.isShown());
        assertFalse(browser.findViewById(R.id.BrowserActivityLoader).isShown());
    }
}
