/*
 * Tests the data layer on Robolectric's SQLite database. It checks the OrmLite helper's tables and
 * seeded countries, how FeedImporter treats is_active flags, the language filters of the location,
 * podcast and download repositories, and the fallbacks of UserRepository and PreferencesManager.
 * feed parses JSON with Gson into a FeedResponse, so each test gives the importer exactly the
 * city, location and podcast it needs. The podcast and around-me tests first set up the guest with
 * English settings, because their queries depend on the logged-in user's language.
 */
package tech.quadatec.travelmatechina.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import tech.quadatec.travelmatechina.Mappings.FeedResponse;
import tech.quadatec.travelmatechina.Models.Country;
import tech.quadatec.travelmatechina.Models.Permission;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Models.UserDownload;
import tech.quadatec.travelmatechina.Models.UserSettings;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.CountryRepository;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.PermissionRepository;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Repositories.UserSettingsRepository;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Database.FeedImporter;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void databaseHelperCreatesEveryTableAndSeedsCountries() throws Exception {
        // OpenHelperManager returns the helper for this context and creates the schema on first
        // use, so the table checks below run against a freshly created database.
        QuadaTecOpenDatabaseHelper helper = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);

        assertTrue(helper.getUserDao().isTableExists());
        assertTrue(helper.getLocationsDao().isTableExists());
        assertTrue(helper.getUserSettingsDao().isTableExists());
        assertTrue(helper.getApplicationSettingsDao().isTableExists());
        assertTrue(helper.getDocumentsFolderDao().isTableExists());
        assertTrue(helper.getPermissionDao().isTableExists());

        List<Country> italian = new CountryRepository().getAllCountriesLocalized("it");
        // There are 6 countries in each language, and the first Italian one is Cina. With 7
        // languages seeded this gives 6 * 7 = 42 rows in all.
        assertEquals(6, italian.size());
        assertEquals("Cina", italian.get(0).getName());
        assertEquals(6 * 7, new CountryRepository().getAllCountries().size());
    }

    @Test
    public void feedImportStoresContentAndInactivePodcastRemovesIt() throws Exception {
        FeedImporter.importStuffFromFeedResponse(feed(1, 1, "en"));

        QuadaTecOpenDatabaseHelper helper = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);
        assertEquals("Beijing", new CityRepository().findCity(10).getName());
        assertEquals("Forbidden City", helper.getLocationsDao().queryForEq("id", 20).get(0).getName());
        List<Podcast> podcasts = helper.getPodcastsDao().queryForEq("location_id", 20);
        assertEquals(1, podcasts.size());
        assertEquals("Forbidden City", podcasts.get(0).getName());

        // Importing the same podcast again with is_active 0 deletes its row instead of keeping it
        // flagged.
        FeedImporter.importStuffFromFeedResponse(feed(1, 0, "en"));

        assertTrue(helper.getPodcastsDao().queryForEq("location_id", 20).isEmpty());
    }

    /** City 10, location 20 and podcast 30, once in each of the given languages. */
    private static FeedResponse feed(int locationIsActive, int podcastIsActive, String... langs) {
        // The JSON arrays are built as strings. For langs "it" and "en", each array gets the
        // Italian object, a comma, then the English one.
        String cities = "", locations = "", podcasts = "";
        for (String lang : langs) {
            // The comma is taken from cities alone, because the three strings always grow
            // together.
            String comma = cities.isEmpty() ? "" : ",";
            cities += comma + "{\"id\":10,\"country_code\":\"CN\",\"name\":\"Beijing\",\"is_active\":1,\"lang\":\"" + lang + "\"}";
            locations += comma + "{\"id\":20,\"city_id\":10,\"name\":\"Forbidden City\",\"latitude\":39.916,\"longitude\":116.397,\"lang\":\"" + lang + "\",\"is_active\":" + locationIsActive + "}";
            podcasts += comma + "{\"id\":30,\"location_id\":20,\"lang\":\"" + lang + "\",\"name\":\"Forbidden City\",\"podcast\":\"fc.mp3\",\"podcast_size\":\"1000\",\"is_active\":" + podcastIsActive + "}";
        }
        // The server_time and data.city, data.location and data.podcast keys are the shape Gson
        // maps onto FeedResponse.
        return new Gson().fromJson("{\"server_time\":\"2026-12-01 10:00:00\",\"data\":{\"city\":[" + cities + "],\"location\":[" + locations + "],\"podcast\":[" + podcasts + "]}}",
                FeedResponse.class);
    }

    /** The guest, logged in with English as the language of the user's settings. */
    private static void guestInEnglish() {
        PreferencesManager.getInstance().setIsLoggedIn(true);
        // User 1 is the guest that PreferencesManager falls back to. The queries tested below
        // filter by this settings language.
        new UserSettingsRepository().createOrUpdateUserSettings(new UserSettings(1, "en"));
    }

    @Test
    public void aroundMeLeavesOutALocationThatALaterFeedDeactivated() {
        guestInEnglish();
        FeedImporter.importStuffFromFeedResponse(feed(1, 1, "en"));
        // The area is estimated around the location's own coordinates, so the active location
        // falls inside it.
        assertEquals(1, new LocationRepository().getAroundMeLocations(Support.estimateAroundMeArea(39.916, 116.397, 1)).size());

        // A later feed that only sets the location's is_active to 0 is enough to drop it from the
        // around-me results.
        FeedImporter.importStuffFromFeedResponse(feed(0, 1, "en"));
        assertTrue(new LocationRepository().getAroundMeLocations(Support.estimateAroundMeArea(39.916, 116.397, 1)).isEmpty());
    }

    @Test
    public void aPodcastDownloadedInTwoLanguagesIsListedAndRemovedInTheCurrentOneOnly() {
        guestInEnglish();
        FeedImporter.importStuffFromFeedResponse(feed(1, 1, "it", "en"));
        UserDownloadRepository downloads = new UserDownloadRepository();
        // Emptying the table first makes sure the file-name list holds only the two records
        // created here.
        downloads.truncateTable();
        // The same podcast 30 is downloaded twice, once in Italian and once in English.
        downloads.createUserDownload(new UserDownload(1, 30, "30_it.mp3", "it", 0, ""));
        downloads.createUserDownload(new UserDownload(1, 30, "30_en.mp3", "en", 0, ""));

        List<Podcast> listed = new PodcastRepository().fetchDownloadedPodcastsForLocation(20);
        // Only the English copy is listed, because the settings language is en.
        assertEquals(1, listed.size());
        assertEquals("en", listed.get(0).getLang());

        // Removing the user's podcasts affects only the current language, so the Italian file name
        // is the only one left.
        downloads.removeAllUserPodcasts(false);
        assertEquals(Collections.singletonList("30_it.mp3"), downloads.getDownloadedFileNames());
    }

    @Test
    public void storingAPermissionReportsSuccess() {
        assertTrue(new PermissionRepository().createPermission(new Permission("documents", "view", 1)));
    }

    @Test
    public void onlyAStoredUserKeepsATimeOfTheLastSync() {
        UserRepository users = new UserRepository();
        users.setLastSyncTime(8, "2026-12-01 10:00:00");
        // A sync time set for id 8, for which no user is stored, is not kept, so reading it gives
        // null.
        assertNull(users.getLastSyncTime(8));

        User ann = new User("Ann", "Lee", "ann@example.com", "", "F", "en");
        ann.setId(7);
        users.createUser(ann);
        users.setLastSyncTime(7, "2026-12-01 10:00:00");
        assertEquals("2026-12-01 10:00:00", users.getLastSyncTime(7));
        users.resetLastSyncTime(7);
        // A reset stores the empty string, which differs from the null returned when no user is
        // stored.
        assertEquals("", users.getLastSyncTime(7));
    }

    @Test
    public void preferencesKeepTheStoredUserAndFallBackToTheGuest() {
        PreferencesManager preferences = PreferencesManager.getInstance();
        // With no stored user, getUser returns the guest with id 1 and unit km.
        assertEquals(1, preferences.getUser().getId());
        assertEquals("km", preferences.getUser().getUnit());

        // The stored JSON carries only some fields, yet id, email and JWT all come back as given.
        preferences.storeUser(new Gson().fromJson("{\"id\":7,\"email\":\"ann@example.com\",\"unit\":\"mi\",\"jwt\":\"t\"}", User.class));
        assertEquals(7, preferences.getUser().getId());
        assertEquals("ann@example.com", preferences.getUser().getEmail());
        assertEquals("t", preferences.getUser().getJWT());

        // Storing null brings the guest back. Parsing an empty string gives null instead of a
        // guest.
        preferences.storeUser(null);
        assertEquals(1, preferences.getUser().getId());
        assertNull(User.jsonToUserModel(""));
    }
}
