/*
 * Drives MainActivity under Robolectric through the city list, locations, downloads, library,
 * player, around-me and map screens. Before each test the feed is synced in English, downloads are
 * cleared and the storage and phone permissions are granted; removeDownloads clears downloads
 * again afterwards. Screens are reached by fragment tag through shown, which waits until the
 * tagged fragment in frame_container is resumed. openCity, openLibraryLocation and openAroundMe
 * chain those steps into common routes. The services the app starts are run by the test itself,
 * and dialogs and permission requests are answered through confirm and allowRequestedPermission.
 */
package tech.quadatec.travelmatechina.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.TreeSet;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Fragments.Library.LibraryPickerFragment;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.ScreenTestCase;
import tech.quadatec.travelmatechina.Services.FileDownloadService;
import tech.quadatec.travelmatechina.Services.PlaybackService;
import tech.quadatec.travelmatechina.Services.WasteBurner;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Reaper;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.SyncronizerNetworkManager;

/**
 * The streaming, library, player, around-me and map screens, opened from the home screen's buttons
 * or as the drawer opens them, against the back end stand-in (stubs/server) with its feed synced.
 * The screen is tall enough for every row of the lists to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StreamingScreensTest extends ScreenTestCase {
    /**
     * The application's shadow is used to grant and deny permissions, to answer service binds and
     * to read the started services.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void syncTheDemoFeedWithNothingDownloaded() {
        // The app is logged out with no current tour before the sync writes the feed.
        PreferencesManager.getInstance().setIsLoggedIn(false);
        PreferencesManager.getInstance().setAppCurrentTourId(0);
        // The flag is static and shared across tests, so it is set to true before every sync.
        SyncronizerNetworkManager.shouldKeepSyncing = true;
        new SyncronizerNetworkManager().sync("en");
        // Downloads are cleared after the sync, so every test starts with none whatever the
        // previous test downloaded.
        new UserDownloadRepository().truncateTable();
        // These permissions are granted up front; the player test takes two of them away again.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Leaves nothing downloaded for the next test class. */
    @After
    public void removeDownloads() {
        new UserDownloadRepository().truncateTable();
    }

    @Test
    public void cityListShowsTheCitiesOfTheLanguageAndComingSoonOnesCannotBeOpened() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.btnStreaming).performClick();
        View picker = shown(activity, "LocationPickerFragment").getView();

        // Xi'an is listed after the Available soon header, below the cities that can be opened.
        assertEquals("Beijing\nShanghai\nAvailable soon\nXi'an\n", shownTexts(picker));
        // A tap on Beijing's row is answered, while no view from Xi'an's text up to the list has a
        // click listener.
        assertTrue(listensForTaps(shownText(picker, "Beijing")));
        assertFalse(listensForTaps(shownText(picker, "Xi'an")));
    }

    @Test
    public void cityLocationsAreRefreshedFromTheServer() throws Exception {
        // Removes the location row with id 101 locally, so when Beijing is opened that row can
        // only come from the server.
        OpenHelperManager.getHelper(application, QuadaTecOpenDatabaseHelper.class).getWritableDatabase()
                .execSQL("DELETE FROM locations WHERE id = ?", new Object[] {101});
        MainActivity activity = startApp();
        activity.findViewById(R.id.btnStreaming).performClick();
        tap(shown(activity, "LocationPickerFragment").getView(), "Beijing");
        View locations = shown(activity, "LocationsFragment").getView();

        // The whole list is compared only once Forbidden City is shown.
        waitUntil("the city's locations", () -> shownTexts(locations).contains("Forbidden City"));
        assertEquals("Beijing\n" + activity.getString(R.string.location_start_download_label)
                + "\nForbidden City\nTickets\nTemple of Heaven\nTickets\n", shownTexts(locations));
    }

    @Test
    public void locationShowsItsPodcastsAndDownloadsThem() throws Exception {
        MainActivity activity = openCity();
        tap(activity.findViewById(R.id.frame_container), "Temple of Heaven");
        View details = shown(activity, "LocationDetailsFragment").getView();

        assertEquals("Temple of Heaven\n100.1 kB\nWelcome to the Temple of Heaven\n00:06\n", shownTexts(details));

        // The download-all button asks first, and confirm presses the dialog's positive button.
        details.findViewById(R.id.locationDetailsDownloadDeleteAll).performClick();
        confirm();
        // Right after confirming, the size label shows the download's progress, starting at 0.00%.
        assertEquals("0.00%", ((TextView) details.findViewById(R.id.txtLocationSize)).getText().toString());
        // Nothing downloads until the test runs the FileDownloadService that the confirm started.
        runStarted(FileDownloadService.class);

        // When the download is done, the label goes back to the size and the download button is
        // hidden.
        assertEquals("100.1 kB", ((TextView) details.findViewById(R.id.txtLocationSize)).getText().toString());
        assertFalse(details.findViewById(R.id.locationDetailsDownloadDeleteAll).isShown());
        // A stored path for podcast 1021 shows that the download was recorded.
        assertNotNull(new UserDownloadRepository().getPodcastPath(1021));

        // A sync removes the podcast while the app is in the background; back in it, the list has
        // it no more.
        Dao<Podcast, Long> podcasts = OpenHelperManager.getHelper(application, QuadaTecOpenDatabaseHelper.class).getPodcastsDao();
        // Finds location 102's English podcast, which is deleted and later put back.
        Podcast podcast = podcasts.queryBuilder().where().eq("location_id", 102).and().eq("lang", "en").queryForFirst();
        podcasts.delete(podcast);
        // Pausing and resuming stands for leaving the app and coming back; settle lets the resumed
        // screen reload.
        controllerOf(activity).pause().resume();
        settle();
        assertFalse(shownTexts(details).contains("Welcome to the Temple of Heaven"));
        // The podcast row is put back, so the rest of the database stays as the sync left it.
        podcasts.create(podcast);
    }

    @Test
    public void aStreamedPodcastStillStreamsWhenTheScreenTurns() {
        MainActivity activity = openCity();
        tap(activity.findViewById(R.id.frame_container), "Temple of Heaven");
        tap(shown(activity, "LocationDetailsFragment").getView(), "Welcome to the Temple of Heaven");
        // The player must be open before the screen turns.
        shown(activity, "PlayerFragment");

        // recreate rebuilds the activity, and the player fragment must come back resumed.
        activity = (MainActivity) controllerOf(activity).recreate().get();
        View player = shown(activity, "PlayerFragment").getView();
        // A bind to PlaybackService is answered with the binder of a service built by Robolectric,
        // so the player's bind gets a binder.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, PlaybackService.class),
                Robolectric.buildService(PlaybackService.class).get().onBind(null));
        tap(player.findViewById(R.id.playButton));
        // Nothing is downloaded, so the service is started with the podcast's streaming path.
        assertTrue(nextStarted(PlaybackService.class).getStringExtra("media").endsWith("/files/podcasts/temple-of-heaven-en.mp3"));
    }

    @Test
    public void downloadAllCanBeCancelledAndEndsWithThePodcastsInTheLibrary() throws Exception {
        MainActivity activity = openCity();
        View locations = activity.findViewById(R.id.frame_container);
        TextView label = locations.findViewById(R.id.txtDownloadProgressLabel);
        View download = locations.findViewById(R.id.downloadLayout);

        download.performClick();
        confirm();
        assertEquals("0.00%", label.getText().toString());
        // During a download, the button shows the red close icon.
        assertEquals(R.drawable.ic_close_red, shownImage(locations.findViewById(R.id.downloadButtonImage)));
        // A second tap cancels: nothing is downloading any more, and the label goes back to its
        // starting text.
        download.performClick();
        assertFalse(Support.isDownloading());
        assertEquals(activity.getString(R.string.location_start_download_label), label.getText().toString());

        download.performClick();
        confirm();
        // The second, confirmed download finishes when the service is run.
        runStarted(FileDownloadService.class);

        // 200.2 kB is Beijing's two locations together, each 100.1 kB as the details and the
        // library show.
        assertEquals("200.2 kB", label.getText().toString());
        assertEquals(activity.getString(R.string.download_all_complete), ShadowToast.getTextOfLatestToast());
        // The library is opened as the drawer opens it, and it lists Beijing alone because only
        // Beijing's podcasts were downloaded.
        openFromDrawer(activity, new LibraryPickerFragment(), "LibraryPickerFragment");
        assertEquals("Beijing\n", shownTexts(shown(activity, "LibraryPickerFragment").getView()));
    }

    @Test
    public void downloadedPodcastPlaysPausesAndSeeksThroughThePlaybackService() throws Exception {
        // Every data source is reported as 60000 ms long, so the seek to 30000 below lands halfway
        // and shows as 00:30.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // City 1's podcasts are downloaded before the app starts.
        download(1);
        // The two permissions are taken away and the app's stored flags are cleared, so the player
        // asks for access again.
        shadowOf(application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        PreferencesManager.getInstance().setReadExternalFileStorage(false);
        PreferencesManager.getInstance().setPhoneStatePermission(false);
        MainActivity activity = openLibraryLocation("Forbidden City");
        tap(activity.findViewById(R.id.frame_container), "Welcome to the Forbidden City");
        View player = shown(activity, "PlayerFragment").getView();
        ImageView play = player.findViewById(R.id.playButton);
        assertTrue(shownTexts(player).contains("The player needs access to storage."));
        // Two rounds of a dialog followed by a system request, one for each permission taken away.
        // Each round is confirmed and then allowed.
        confirm();
        allowRequestedPermission(activity);
        confirm();
        allowRequestedPermission(activity);
        // The play button only shows once the podcast is ready to play.
        waitUntil("the decrypted podcast", play::isShown);

        // The system creates the service the fragment starts and hands its binder to the bind.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class);
        // The binder is kept so the test can ask the service directly whether it is playing or
        // paused.
        PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service.get().onBind(null);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, PlaybackService.class), binder);
        play.performClick();
        // nextStarted skips any other started services until it finds the PlaybackService start.
        Intent started = nextStarted(PlaybackService.class);
        // The start intent is handed to the service as the system would hand it, with flags 0 and
        // start id 1.
        service.withIntent(started).create().startCommand(0, 1);
        settle();

        // The stored podcast path goes through Reaper.decrypt, and the result is the file the
        // service must be asked to play.
        assertEquals(Reaper.decrypt(new UserDownloadRepository().getPodcastPath(1011)), started.getStringExtra("media"));
        assertTrue(new File(started.getStringExtra("media")).exists());
        assertTrue(binder.isPlaying());
        assertEquals(R.drawable.player_pause_button, shownImage(play));

        // The second click pauses playback.
        play.performClick();
        SeekBar seekBar = player.findViewById(R.id.podcastBufferedSeekBar);
        // setProgress alone does not seek, so the test calls the listener's onStopTrackingTouch as
        // the end of a drag would.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        settle();

        assertTrue(binder.isPaused());
        assertEquals(R.drawable.player_play_button, shownImage(play));
        assertEquals("00:30", ((TextView) player.findViewById(R.id.txtCurrentPodcastTime)).getText().toString());

        // The device's player fails, and the user leaves before the player's teardown is due.
        binder.getService().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        activity.onBackPressed();
        settle();
        shown(activity, "LocationDetailsFragment");
    }

    @Test
    public void deletingALocationFromTheLibraryRemovesItsPodcastFile() throws Exception {
        download(1);
        // The file path is read while the download row still exists, before the delete.
        File file = new File(Reaper.decrypt(new UserDownloadRepository().getPodcastPath(1011)));
        MainActivity activity = openLibraryLocation("Forbidden City");
        shown(activity, "LocationDetailsFragment").getView().findViewById(R.id.locationDetailsDownloadDeleteAll).performClick();
        confirm();

        View library = shown(activity, "LibraryFragment").getView();
        waitUntil("the library without the location", () -> !shownTexts(library).contains("Forbidden City"));
        // Only the Temple of Heaven is left in the library.
        assertEquals("Beijing\n100.1 kB\nTickets\nTemple of Heaven\n", shownTexts(library));
        // The file is only gone after the test runs WasteBurner, which happens after the library
        // has already dropped the location.
        runStarted(WasteBurner.class);
        assertFalse(file.exists());
    }

    @Test
    public void aroundMeListsOnlyTheLocationsWithinThePickedRadiusNearestFirst() {
        MainActivity activity = startApp();
        // About 9.1 km from the Temple of Heaven and 12.9 km from the Forbidden City.
        View aroundMe = openAroundMe(activity, 39.80, 116.402);

        // The starting radius takes in the Temple of Heaven at 9.15 km but not the Forbidden City
        // at 12.94 km.
        assertTrue(shownTexts(aroundMe).endsWith("Demo Hotel\nTemple of Heaven\n9.15 km\nMap\n"));

        // Three taps on + widen the radius enough to take in the Forbidden City as well.
        for (int i = 0; i < 3; i++) {
            tap(aroundMe, "+");
        }

        assertTrue(shownTexts(aroundMe).endsWith("Demo Hotel\nTemple of Heaven\n9.15 km\nMap\nForbidden City\n12.94 km\nMap\n"));
    }

    @Test
    public void mapShowsAMarkerPerLocationAroundMeAndSwitchesToSatellite() {
        MainActivity activity = startApp();
        // Around me opened a second time: the first screen must not answer the map button too.
        openAroundMe(activity, 39.80, 116.402);
        activity.onBackPressed();
        // The second screen is the one tapped below, so its Map button must open the map just
        // once.
        View aroundMe = openAroundMe(activity, 39.80, 116.402);
        for (int i = 0; i < 3; i++) {
            tap(aroundMe, "+");
        }
        tap(aroundMe, "Map");
        Fragment map = shown(activity, "MapFragment");
        // MapFragment's map field is read by reflection.
        AMap aMap = ReflectionHelpers.getField(map, "map");

        // The TreeSet sorts the titles, so the string comes out the same whatever order the
        // overlay map holds them in.
        assertEquals("[Forbidden City, Temple of Heaven]", markerTitles(aMap).toString());

        // Pressing the toolbar's hybrid item switches the map to satellite.
        shadowOf(activity).clickMenuItem(R.id.mapHybrid);
        settle();
        assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
        // After the switch, the walk item in the toolbar menu is visible.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbarMainActivity)).getMenu().findItem(R.id.mapWalk).isVisible());

        // Back leaves the map and returns to around me.
        activity.onBackPressed();
        shown(activity, "AroundMeFragment");
    }

    /** Opens the city list from the home screen, then Beijing's locations. */
    private MainActivity openCity() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.btnStreaming).performClick();
        tap(shown(activity, "LocationPickerFragment").getView(), "Beijing");
        View locations = shown(activity, "LocationsFragment").getView();
        // Returns only after Beijing's locations, including Forbidden City, are shown.
        waitUntil("the city's locations", () -> shownTexts(locations).contains("Forbidden City"));
        return activity;
    }

    /** Opens the library from the home screen, then Beijing, then the location in library mode. */
    private MainActivity openLibraryLocation(String location) {
        MainActivity activity = startApp();
        activity.findViewById(R.id.btnLibrary).performClick();
        tap(shown(activity, "LibraryPickerFragment").getView(), "Beijing");
        View library = shown(activity, "LibraryFragment").getView();
        waitUntil("the library's locations", () -> shownTexts(library).contains(location));
        tap(library, location);
        shown(activity, "LocationDetailsFragment");
        return activity;
    }

    /**
     * Opens around me from the home screen on a device with GPS on, allows location access when the
     * screen asks for it, and gives it a fix.
     */
    private View openAroundMe(MainActivity activity, double latitude, double longitude) {
        // Both the GPS feature and the GPS provider are turned on before the screen opens.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The stored flag is cleared on each call, but the dialog and the request are only
        // answered while the system permission is still missing, as on the first open.
        PreferencesManager.getInstance().setAccessFineLocationPermission(false);
        activity.findViewById(R.id.btnAroundMe).performClick();
        View aroundMe = shown(activity, "AroundMeFragment").getView();
        if (application.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            confirm();
            allowRequestedPermission(activity);
        }

        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the given coordinates and the current time, and settle lets the screen
        // react to it.
        shadowOf(locationManager).simulateLocation(fix);
        settle();
        return aroundMe;
    }

    /** Downloads the city's podcasts as a whole-city download does. */
    private static void download(int cityId) {
        // The city is marked in the database, then the download service runs with a null intent,
        // and settle lets its results reach the app.
        new CityRepository().markCityForDownload(cityId, false, true);
        runService(FileDownloadService.class, null);
        settle();
    }

    /** Loads a fragment the way the drawer does. */
    private static void openFromDrawer(MainActivity activity, Fragment fragment, String tag) {
        // The back stack is emptied before the fragment is loaded, in the same order the drawer
        // uses.
        activity.cleanupBackStack();
        activity.loadFragment(fragment, true, tag);
    }

    /** Waits until the fragment with the tag is the shown, resumed screen. */
    private static Fragment shown(MainActivity activity, String tag) {
        // The condition needs both the tag and the resumed state, so a fragment that is only added
        // does not count.
        waitUntil(tag, () -> {
            Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
            return current != null && tag.equals(current.getTag()) && current.isResumed();
        });
        // settle after the fragment resumes lets its first loads run before the caller reads its
        // view.
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Whether the view or an ancestor inside its list row answers a tap. */
    private static boolean listensForTaps(View view) {
        // Walks from the view up to, but not including, the enclosing RecyclerView, and stops at
        // null.
        for (; view != null && !(view instanceof RecyclerView); view = (View) view.getParent()) {
            if (view.hasOnClickListeners()) {
                return true;
            }
        }
        return false;
    }

    /** Accepts the dialog on screen. */
    private static void confirm() {
        // settle before taking the latest dialog lets any dialog posted to the looper appear;
        // settle after lets the click's work run.
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Answers the app's last permission request as the system does when the user allows it. */
    private void allowRequestedPermission(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permissions are granted in the shadow first, so checkSelfPermission agrees with the
        // result passed to the activity.
        shadowOf(application).grantPermissions(request.requestedPermissions);
        // All PERMISSION_GRANTED (0).
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        settle();
    }

    private static int shownImage(View imageView) {
        // Returns the resource id the drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    private Intent nextStarted(Class<? extends Service> serviceClass) {
        Intent intent;
        do {
            // Each call takes one intent from the started-services queue, so any intents of other
            // classes skipped on the way are used up.
            intent = shadowOf(application).getNextStartedService();
            assertNotNull(serviceClass.getSimpleName() + " was not started", intent);
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    /**
     * The titles of the markers the map holds. AMap 8.0.0 keeps every overlay by id in its overlay
     * layer (field h); it lists markers only once it has drawn, which it does not here.
     */
    private static TreeSet<String> markerTitles(AMap aMap) {
        // The delegate and its overlay layer are reached by reflection.
        IAMapDelegate delegate = ReflectionHelpers.getField(aMap, "mapDelegate");
        Map<String, Object> overlays = ReflectionHelpers.getField(delegate.getGlOverlayLayer(), "h");
        TreeSet<String> titles = new TreeSet<>();
        for (Object overlay : overlays.values()) {
            // Markers without a title are left out, and the TreeSet keeps each title once.
            if (overlay instanceof Marker && ((Marker) overlay).getTitle() != null) {
                titles.add(((Marker) overlay).getTitle());
            }
        }
        return titles;
    }
}
