package tech.quadatec.travelmatechina.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.quadatec.travelmatechina.BackendTestCase;
import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Events.Application.CustomerSyncWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.MediaPlayback;
import tech.quadatec.travelmatechina.Fragments.Player.PlayerPlayPageFragment;
import tech.quadatec.travelmatechina.Models.UserDownload;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Repositories.ShopRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Reaper;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.SyncronizerNetworkManager;

/**
 * The background services as the screens start them, against the back end stand-in
 * (stubs/server) where they need a server. Their events are collected here.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends BackendTestCase {
    /**
     * A thread-safe list, because a service may post from a thread other than the test's while the
     * test later reads the list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void subscribe() {
        // Sticky events are cleared before registering, so none posted in an earlier test is still
        // held in the bus for this one.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
    }

    @After
    public void unsubscribe() {
        // JUnit makes a new instance for each test, so without this every earlier instance would
        // stay registered and keep collecting events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The event object itself is kept, so a test can count how many syncs completed.
     */
    @Subscribe
    public void onCustomerSync(CustomerSyncWasCompletedEvent event) { events.add(event); }

    /**
     * Only the status string is kept, which lets the playback test compare the list with ["play",
     * "pause"] directly.
     */
    @Subscribe
    public void onMediaPlayback(MediaPlayback event) { events.add(event.getStatus()); }

    @Test
    public void syncRunsInFullAfterALogoutStoppedThePreviousOne() throws Exception {
        // Logged out with tour 0 and no podcasts stored, so the sync starts from an empty table.
        PreferencesManager.getInstance().setIsLoggedIn(false);
        PreferencesManager.getInstance().setAppCurrentTourId(0);
        new PodcastRepository().truncateTable();
        // No stored user, so no time of a last sync: the feed comes whole.
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), QuadaTecOpenDatabaseHelper.class).getUserDao().deleteBuilder().delete();
        // The flag is left false, as a logout leaves it after stopping a sync. The assertion below
        // passes only if this run stores more than the feed's first podcast despite it.
        SyncronizerNetworkManager.shouldKeepSyncing = false;

        runService(DatabaseSyncronizerService.class, null);

        // Locations are listed with their podcasts only; a stopped sync stores just the feed's
        // first podcast, one of Beijing's.
        assertEquals(2, new LocationRepository().getAllLocationsByCity(2, "en", false, true).size());
    }

    @Test
    public void customerSyncStoresTheShopAndPostsItsEvent() throws Exception {
        PreferencesManager.getInstance().setAppCurrentShopId(2);

        runService(CustomerDatabaseSyncronizerService.class, null);

        // Exactly one completion event: no playback runs here, so nothing else is collected.
        assertEquals(1, events.size());
        assertEquals("Jade Garden Hotel", new ShopRepository().findShopById(2).getName());
    }

    @Test
    public void markedPodcastsEndDownloadedAndTheRunEndsWithDone() throws Exception {
        PreferencesManager.getInstance().setIsLoggedIn(false);
        PreferencesManager.getInstance().setAppCurrentTourId(0);
        // A full sync runs first so the podcasts exist. Then the download records are emptied, so
        // no podcast counts as already downloaded, before city 1 is marked.
        new SyncronizerNetworkManager().sync("en");
        new UserDownloadRepository().truncateTable();
        new CityRepository().markCityForDownload(1, false, true);
        // The service may send from its own thread, so the receiver adds to a thread-safe list.
        List<Intent> broadcasts = new CopyOnWriteArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter("tech.quadatec.QuadaTecChina.service.receiver"));

        runService(FileDownloadService.class, null);

        // The last broadcast is the run's final report. Earlier ones may be progress reports.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(0, last.getIntExtra("result", -1));
        assertEquals("done", last.getStringExtra("message"));
        // City 1 gives two podcasts, 1011 and 1021, of 100080 bytes each, so the reported total is
        // 200160.
        assertEquals(2 * 100080, last.getIntExtra("bytes", 0));
        assertFalse(Support.isDownloading());
        for (int podcastId : new int[]{1011, 1021}) {
            String fileName = new UserDownloadRepository().getPodcastPath(podcastId);
            // The path is built from the stored name the same way store() builds it.
            assertEquals(100080, new File(Reaper.decrypt(fileName)).length());
        }
    }

    @Test
    public void playbackPostsPlayThenPauseOnThePlayersBroadcast() {
        // Every data source is given a 60000 ms duration and a preparation delay of 0, so the
        // player is ready as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class)
                .putExtra("media", "/sdcard/QuadaTec/1_forbidden-city-en.mp3")
                .putExtra("title", "Forbidden City")
                .putExtra("content", "Welcome to the Forbidden City");
        // The service is started with the media extras, then bound to reach its LocalBinder, whose
        // state the asserts read.
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
        PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) controller.get().onBind(intent);
        // Idling runs the preparation and start callbacks the player posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(binder.isPlaying());
        assertEquals(60000, binder.getPodcastDuration());

        // The same action the player page sends. Idling lets the service's receiver handle it
        // before the check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PlayerPlayPageFragment.PAUSE_PLAYBACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(binder.isPaused());
        // The order and the count both matter: one play, then one pause, and no other status.
        assertEquals(Arrays.asList("play", "pause"), events);
    }

    @Test
    public void wasteBurnerRemovesAnOrphanFileAndKeepsARecordedOne() throws Exception {
        // Only "1_kept.mp3" has a download record; "1_removed.mp3" gets none.
        new UserDownloadRepository().createUserDownload(new UserDownload(1, 9, "1_kept.mp3", "en", 0, ""));
        File kept = store("1_kept.mp3");
        File orphan = store("1_removed.mp3");

        runService(WasteBurner.class, null);

        assertTrue(kept.exists());
        assertFalse(orphan.exists());
    }

    /** Puts a file into the podcast folder the way a download arrives there. */
    private static File store(String fileName) throws IOException {
        // An empty temp file goes through Reaper.encrypt under the given name, and the returned
        // File is where the test then looks for it.
        Reaper.encrypt(File.createTempFile("podcast", ".mp3").getPath(), fileName);
        return new File(Reaper.decrypt(fileName));
    }
}
