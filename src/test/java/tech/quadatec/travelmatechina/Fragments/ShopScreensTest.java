/*
 * Drives MainActivity under Robolectric through the shop's screens and the profile screens,
 * checking the texts they show, the intents they start and what they store. Tests that need a
 * logged-in user call startInShop. It logs in through AuthenticationNetworkManager and waits on
 * the LoginWasCompletedEvent that EventBus hands to onLogin. It then writes the user, its settings
 * and the preferences, starts the app and runs the started customer sync service. The static user
 * is shared by every test in the class, while closeApp resets the preferences and clears the user
 * tables after each test. step, tapDrawerItem and current let the tests advance the main looper,
 * move through the drawer and find the fragment shown in frame_container.
 */
package tech.quadatec.travelmatechina.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Adapters.Services.PromotionsAdapter;
import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Events.Authentication.LoginWasCompletedEvent;
import tech.quadatec.travelmatechina.Fragments.Browser.BrowserFragment;
import tech.quadatec.travelmatechina.Fragments.User.UpdateUserDetailsFragment;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Promotion;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Models.UserSettings;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.DocumentRepository;
import tech.quadatec.travelmatechina.Repositories.DocumentsFolderRepository;
import tech.quadatec.travelmatechina.Repositories.ShopRepository;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Repositories.UserSettingsRepository;
import tech.quadatec.travelmatechina.ScreenTestCase;
import tech.quadatec.travelmatechina.Services.CustomerDatabaseSyncronizerService;
import tech.quadatec.travelmatechina.Services.DatabaseSyncronizerService;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.AuthenticationNetworkManager;
import tech.quadatec.travelmatechina.Utils.Network.SyncronizerNetworkManager;

/**
 * The shop's screens (services, about, contacts, documents, terms) and the profile screens, opened
 * from the home buttons and the drawer as a user does, against the back end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest extends ScreenTestCase {
    /** The test user, logged in once per class: the password test changes the password. */
    private static User user;
    /**
     * Filled by onLogin and drained by login, so a test can wait for the network answer without
     * looping. JUnit builds a new instance per test, so each test starts with an empty queue.
     */
    private final BlockingQueue<LoginWasCompletedEvent> logins = new LinkedBlockingQueue<>();

    @Before
    public void subscribe() {
        // Registration is what lets onLogin receive events, so it must happen before any login
        // call in the test.
        EventBus.getDefault().register(this);
    }

    @After
    public void closeApp() throws SQLException {
        // Unregistered first, so this finished test instance receives no more login events.
        EventBus.getDefault().unregister(this);
        // The app is left as a fresh install, logged out with no stored user, settings or content,
        // for the tests that follow.
        PreferencesManager preferences = PreferencesManager.getInstance();
        preferences.setIsLoggedIn(false);
        preferences.storeUser(null);
        Support.cleanupDatabase();
        // The helper from OpenHelperManager supplies the connection source that both clears need.
        // These are the tables that startInShop writes the user and its settings into.
        QuadaTecOpenDatabaseHelper database = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), QuadaTecOpenDatabaseHelper.class);
        TableUtils.clearTable(database.getConnectionSource(), User.class);
        TableUtils.clearTable(database.getConnectionSource(), UserSettings.class);
        // Puts the tour id that startInShop set to 2 back to 0, the same value
        // StreamingScreensTest sets before each of its tests.
        preferences.setAppCurrentTourId(0);
    }

    /**
     * Called by EventBus for each LoginWasCompletedEvent posted while this instance is registered.
     * add does not block, because the LinkedBlockingQueue has no capacity bound.
     */
    @Subscribe
    public void onLogin(LoginWasCompletedEvent event) { logins.add(event); }

    /**
     * Sends a login for the fixed test account and returns the user from the first answer, or null
     * when that answer reports failure.
     */
    private User login(String password) throws InterruptedException {
        new AuthenticationNetworkManager().login("test@example.com", password, "en", 2, 2);
        // poll returns null after 10 seconds with no answer, and the assertion turns that into a
        // clear test failure.
        LoginWasCompletedEvent event = logins.poll(10, TimeUnit.SECONDS);
        assertNotNull("no login answer", event);
        return event.getSuccess() ? event.getUser() : null;
    }

    /** Opens the app logged in to shop 2, stored as LoginActivity stores a login, and runs its shop sync. */
    private MainActivity startInShop() throws InterruptedException {
        // Only the first call in the class logs in. Later tests reuse the cached user, so the JWT
        // stored below always comes from that first login.
        if (user == null) user = login("secret123");
        // The user and its settings go into the database as well as the preferences, and closeApp
        // clears both tables again.
        new UserRepository().updateUser(user);
        new UserSettingsRepository().createOrUpdateUserSettings(new UserSettings(user.getId(), "en"));
        PreferencesManager preferences = PreferencesManager.getInstance();
        preferences.storeUser(user);
        preferences.setIsLoggedIn(true);
        preferences.storeToken(user.getJWT());
        preferences.setAppCurrentShopId(2);
        preferences.setAppCurrentTourId(2);
        preferences.setAppIsConfiguring(false);
        // Every preference is written before startApp, so the values are already in place when the
        // activity is created.
        MainActivity activity = startApp();
        // Runs the customer sync service that was started, so the shop's content is stored before
        // the test taps anything.
        runStarted(CustomerDatabaseSyncronizerService.class);
        return activity;
    }

    /** Runs the main looper past the app's own short delays (a fragment load waits up to 300 ms). */
    private static void step() {
        // idleFor moves the paused main looper's clock forward by 500 ms and runs each task due in
        // that time. That leaves a 200 ms margin over the 300 ms load delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the drawer, taps one of its items (scrolling down to it) and lets the drawer close. */
    private static void tapDrawerItem(MainActivity activity, String name) {
        // The drawer's list is found by the materialdrawer library's resource id, not by one in
        // the app's R.
        RecyclerView list = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        ViewParent parent = list.getParent();
        while (!(parent instanceof DrawerLayout)) parent = parent.getParent();
        DrawerLayout drawer = (DrawerLayout) parent;
        // Unanimated: Robolectric draws nothing, and the drawer slides while drawing.
        drawer.openDrawer(Gravity.START, false);
        step();
        // Checks for the item before each scroll and scrolls at most three times, each time by
        // half the list's height. The step after each scroll lets the list lay out the rows it has
        // just revealed.
        for (int i = 0; i < 3 && shownText(list, name) == null; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            step();
        }
        tap(list, name);
        // The drawer is closed without animation too, and step lets the fragment load started by
        // the tap run.
        drawer.closeDrawer(Gravity.START, false);
        step();
    }

    private static Fragment current(MainActivity activity) {
        // Returns the fragment now in frame_container, or null when no fragment is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void servicesTabsListTheShopsItemsAndOneOpensWithItsGalleryLinkAndCall() throws Exception {
        MainActivity activity = startInShop();
        activity.findViewById(R.id.btnServices).performClick();
        step();
        View services = current(activity).getView();
        // startsWith fixes the order of the four tabs and of the first item after them. Each text
        // shows as a line ending in a newline.
        assertTrue(shownTexts(services).startsWith("Services\nPromotions\nPartners\nEvents\nBicycle rental\n"));
        tap(services, "Events");
        assertTrue(shownTexts(services).contains("Jazz night"));
        tap(services, "Promotions");
        tap(services, "River cruise");

        // Tapping an item replaces the screen, so the details view is read from current again.
        View details = current(activity).getView();
        assertEquals("River cruise\nAn evening cruise on the Huangpu.\n\n\nCall\n", shownTexts(details));
        // Tapping the media area starts an activity whose data is the item's link.
        // nextStartedActivity takes that intent from the shadow's queue.
        details.findViewById(R.id.mediaItemLayout).performClick();
        assertEquals("https://example.com/items/promotion-2", nextStartedActivity().getDataString());
        tap(details, "Call");
        Intent dial = nextStartedActivity();
        // The Call button opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+86 21 5555 0202", dial.getDataString());
    }

    @Test
    public void theDetailsOfEachServicesTabStayWhenTheScreenTurns() throws Exception {
        MainActivity activity = startInShop();
        activity.findViewById(R.id.btnServices).performClick();
        step();
        // Each pair is a tab and one item in it. After each turn of the screen, the back press
        // returns to the tab list for the next pair.
        for (String[] tabAndItem : new String[][] {{"Services", "Bicycle rental"}, {"Promotions", "River cruise"},
                {"Partners", "Silk shop"}, {"Events", "Jazz night"}}) {
            tap(current(activity).getView(), tabAndItem[0]);
            tap(current(activity).getView(), tabAndItem[1]);
            // recreate destroys and rebuilds the activity as a configuration change does. The
            // variable must hold the new activity, because the old one's views are gone.
            activity = (MainActivity) controllerOf(activity).recreate().get();
            step();
            // The details restored after the rebuild must begin with the item's title.
            assertTrue(shownTexts(current(activity).getView()).startsWith(tabAndItem[1] + "\n"));
            // Back returns to the services screen, so the next tab can be tapped.
            activity.onBackPressed();
            step();
        }
    }

    @Test
    public void aReusedPromotionRowShowsNoDiscountOfTheLastPromotion() {
        // The adapter is fed straight from JSON, with no activity involved. The first promotion
        // has a 10% discount and the second has an empty one.
        Promotion[] promotions = new Gson().fromJson("[{\"title\":\"River cruise\",\"discount\":\"10%\",\"image\":\"\",\"image_width\":640,\"image_height\":400},"
                + "{\"title\":\"Tea tasting\",\"discount\":\"\",\"image\":\"\",\"image_width\":640,\"image_height\":400}]", Promotion[].class);
        PromotionsAdapter adapter = new PromotionsAdapter(Arrays.asList(promotions), Glide.with(RuntimeEnvironment.getApplication()));
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // A single holder is created and then bound twice, as RecyclerView does when it reuses a
        // row.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.txtDiscount).getVisibility());
        adapter.onBindViewHolder(row, 1);
        // After the row is rebound to the promotion with an empty discount, the discount view must
        // be hidden, not left visible from position 0.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.txtDiscount).getVisibility());
    }

    @Test
    public void aboutShowsTheShop() throws Exception {
        MainActivity activity = startInShop();
        tapDrawerItem(activity, "About");

        // The shop's description comes first, followed by its name and its address lines.
        assertEquals("A quiet hotel near the river.\n\n\nJade Garden Hotel\nNanjing Dong Lu 88\n200001 Shanghai Shanghai - CN\n",
                shownTexts(current(activity).getView()));
    }

    @Test
    public void theDemoShopShowsHintsInsteadOfItsDetails() {
        // Logged out and not configuring, the app shows the demo shop. Its about and services
        // screens give hint texts from string resources.
        PreferencesManager.getInstance().setIsLoggedIn(false);
        PreferencesManager.getInstance().setAppIsConfiguring(false);
        MainActivity activity = startApp();
        tapDrawerItem(activity, "About");
        assertEquals(activity.getString(R.string.about_demo_customer_hint) + "\n", shownTexts(current(activity).getView()));
        tapDrawerItem(activity, "Services");
        assertTrue(shownTexts(current(activity).getView()).contains(activity.getString(R.string.demo_customer_services_hint)));
    }

    @Test
    public void contactsCallButtonDialsTheShop() throws Exception {
        MainActivity activity = startInShop();
        activity.findViewById(R.id.btnContact).performClick();
        step();
        tap(current(activity).getView(), "Call");

        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The contacts screen dials the shop's own number, which differs from the promotion's
        // number checked in the services test.
        assertEquals("tel:+86 21 5555 0200", dial.getDataString());
    }

    @Test
    public void aSecureCodeAddsItsFolderWhoseDocumentDownloadsOpensAndIsDeleted() throws Exception {
        // Both tables are emptied first, so the only folder listed is the one the code adds.
        new DocumentsFolderRepository().truncateTable();
        new DocumentRepository().truncateTable();
        // The granted permission and the mounted storage state let the download write under the
        // external storage directory checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startInShop();
        tapDrawerItem(activity, "Documents");
        View documents = current(activity).getView();
        tap(documents, "Enter a secure code");
        // The latest dialog is the one the tap has just opened for entering the code.
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((TextView) codeDialog.findViewById(R.id.txtSecureCode)).setText("SECURE42");
        // The app goes to the background before the answers arrive, and comes back.
        synchronized (EventBus.getDefault()) {
            // The click and the pause both run while this thread holds the default EventBus's
            // monitor, so nothing waiting on that monitor can run between them.
            codeDialog.findViewById(R.id.btnSubmit).performClick();
            controllerOf(activity).pause().stop();
        }
        // settle runs with the activity stopped, so the work started by the submit completes while
        // the app is in the background.
        settle();
        controllerOf(activity).restart().start().resume();
        // After the restart, the screen must come to show the folder's documents.
        waitUntil("the folder's documents", () -> shownTexts(documents).contains("Itinerary"));

        tap(documents, "Itinerary");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDownload).performClick();
        // The expected path is the download folder under external storage, then the folder's own
        // subdirectory, then the file name.
        File file = new File(Environment.getExternalStorageDirectory(), "QuadaTec Downloads/FOLDER01/itinerary.pdf");
        View row = shownText(documents, "Itinerary");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        CircularProgressIndicator progress = row.findViewById(R.id.documentDownloadProgressIndicator);
        // A finished download means both full progress and a hidden indicator.
        waitUntil("the download", () -> progress.getProgress() == 100 && progress.getVisibility() == View.GONE);
        assertEquals(584, file.length());

        tap(documents, "Itinerary");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnView).performClick();
        // Viewing goes through a content URI from the app's file provider, with the space in the
        // folder name percent-encoded as %20.
        assertEquals("content://tech.quadatec.travelmatechina.provider/external_files/QuadaTec%20Downloads/FOLDER01/itinerary.pdf",
                nextStartedActivity().getDataString());
        tap(documents, "Itinerary");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        // Deleting removes the file itself from storage.
        assertFalse(file.exists());
    }

    @Test
    public void profileUpdatesTheUsersNames() throws Exception {
        MainActivity activity = startInShop();
        tapDrawerItem(activity, "Profile");
        ((TextView) activity.findViewById(R.id.txtFirstName)).setText("Anna");
        ((TextView) activity.findViewById(R.id.txtLastName)).setText("Rossi");
        // Submits the profile form. The new names are then checked in the user kept by
        // PreferencesManager.
        activity.findViewById(R.id.btnSubmit).performClick();

        // getFullName is expected to join the first and last names with one space: Anna and Rossi
        // give "Anna Rossi".
        waitUntil("the update", () -> "Anna Rossi".equals(PreferencesManager.getInstance().getUser().getFullName()));
        assertEquals(activity.getString(R.string.update_user_details_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingThePasswordNeedsTheRightOldOne() throws Exception {
        MainActivity activity = startInShop();
        tapDrawerItem(activity, "Profile");
        tap(current(activity).getView(), "Change password");
        View form = current(activity).getView();
        ((TextView) form.findViewById(R.id.txtOldPassword)).setText("wrong123");
        ((TextView) form.findViewById(R.id.txtPassword)).setText("secret456");
        ((TextView) form.findViewById(R.id.txtPasswordConfirmation)).setText("secret456");
        // With a wrong old password, the refusal toast must appear.
        form.findViewById(R.id.btnSubmit).performClick();
        waitUntil("the refusal", () -> "The old password is not correct.".equals(ShadowToast.getTextOfLatestToast()));

        ((TextView) form.findViewById(R.id.txtOldPassword)).setText("secret123");
        // Only the old password is corrected; the new password fields still hold secret456.
        form.findViewById(R.id.btnSubmit).performClick();
        waitUntil("the change", () -> "The password has been changed.".equals(ShadowToast.getTextOfLatestToast()));
        step();
        // After a successful change, the screen returns to the profile fragment.
        assertTrue(current(activity) instanceof UpdateUserDetailsFragment);
        // Logging in with the new password must succeed. The static user keeps its earlier value,
        // so later tests still store the first login's JWT.
        assertNotNull(login("secret456"));
    }

    @Test
    public void changingTheLanguageClearsTheContentAndSyncsItAgain() throws Exception {
        MainActivity activity = startInShop();
        // A full sync in English comes first, so there are English locations for the language
        // change to clear.
        new SyncronizerNetworkManager().sync("en");
        // The Dao reads the stored rows on each call, so every count below sees the database as it
        // is at that point.
        Dao<Location, Long> locations = OpenHelperManager.getHelper(activity, QuadaTecOpenDatabaseHelper.class).getLocationsDao();
        assertTrue(locations.queryForEq("lang", "en").size() > 0);
        tapDrawerItem(activity, "Profile");
        tap(current(activity).getView(), "Change language");
        View setup = current(activity).getView();
        setup.findViewById(R.id.spinnerLanguage).performClick();
        step();
        // The spinner's choices appear in a popup, and its content view is the ListView of
        // languages.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View italian = shownText(list, "Italiano");
        // performItemClick with the row's own position selects Italiano as a tap on it would.
        list.performItemClick(italian, list.getPositionForView(italian), 0);
        step();
        setup.findViewById(R.id.btnSubmit).performClick();
        // Submitting clears the stored locations at once, before either sync runs.
        assertEquals(0, locations.countOf());

        // The app is in the background while both syncs run.
        controllerOf(activity).pause().stop();
        // Both sync services started by the submit run while the activity is stopped.
        runStarted(DatabaseSyncronizerService.class, CustomerDatabaseSyncronizerService.class);
        controllerOf(activity).restart().start().resume();
        // Four Italian locations and a total of four means the English rows did not come back.
        assertEquals(4, locations.queryForEq("lang", "it").size());
        assertEquals(4, locations.countOf());
        // The shop's description is stored as HTML; fromHtml and trim reduce it to the plain
        // sentence.
        assertEquals("Un hotel tranquillo vicino al fiume.", Support.fromHtml(new ShopRepository().findShopById(2).getDescription()).toString().trim());
        assertFalse(PreferencesManager.getInstance().getAppIsConfiguring());
        // Once setup is done, the submit button shows a check mark.
        assertEquals("✓", ((TextView) setup.findViewById(R.id.btnSubmit)).getText().toString());
    }

    @Test
    public void termsPageOfTheShopLoads() throws Exception {
        PreferencesManager.getInstance().setIsLoggedIn(false);
        PreferencesManager.getInstance().setAppIsConfiguring(false);
        MainActivity activity = startApp();
        tapDrawerItem(activity, "Terms and conditions");

        // BrowserFragment's webView field is read directly.
        WebView webView = ((BrowserFragment) current(activity)).webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        // The shadow WebView renders nothing, so the test opens a real HTTP connection to the URL
        // it loaded and checks the status and the body.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("The demo guide is offered as it is"));

        // A failed image of the page leaves the page to show once it has loaded.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, subResource(url + "/missing.png"), null);
        // The error is reported for a sub-resource request built from the page's URL, and
        // onPageFinished follows as it would in a real load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertTrue(webView.isShown());
    }

    private static Intent nextStartedActivity() {
        // Each call takes one intent from the queue of activities the application started, and
        // fails the test when the queue is empty.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }
}
