package tech.quadatec.travelmatechina.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tech.quadatec.travelmatechina.Mappings.FeedResponse;
import tech.quadatec.travelmatechina.Models.Country;
import tech.quadatec.travelmatechina.Models.Permission;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.CountryRepository;
import tech.quadatec.travelmatechina.Repositories.PermissionRepository;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Database.FeedImporter;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void databaseHelperCreatesEveryTableAndSeedsCountries() throws Exception {
        QuadaTecOpenDatabaseHelper helper = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);

        assertTrue(helper.getUserDao().isTableExists());
        assertTrue(helper.getLocationsDao().isTableExists());
        assertTrue(helper.getUserSettingsDao().isTableExists());
        assertTrue(helper.getApplicationSettingsDao().isTableExists());
        assertTrue(helper.getDocumentsFolderDao().isTableExists());
        assertTrue(helper.getPermissionDao().isTableExists());

        List<Country> italian = new CountryRepository().getAllCountriesLocalized("it");
        assertEquals(6, italian.size());
        assertEquals("Cina", italian.get(0).getName());
        assertEquals(6 * 7, new CountryRepository().getAllCountries().size());
    }

    @Test
    public void feedImportStoresContentAndInactivePodcastRemovesIt() throws Exception {
        FeedImporter.importStuffFromFeedResponse(feed(1));

        QuadaTecOpenDatabaseHelper helper = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);
        assertEquals("Beijing", new CityRepository().findCity(10).getName());
        assertEquals("Forbidden City", helper.getLocationsDao().queryForEq("id", 20).get(0).getName());
        List<Podcast> podcasts = helper.getPodcastsDao().queryForEq("location_id", 20);
        assertEquals(1, podcasts.size());
        assertEquals("Forbidden City", podcasts.get(0).getName());

        FeedImporter.importStuffFromFeedResponse(feed(0));

        assertTrue(helper.getPodcastsDao().queryForEq("location_id", 20).isEmpty());
    }

    private static FeedResponse feed(int podcastIsActive) {
        return new Gson().fromJson("{\"server_time\":\"2026-12-01 10:00:00\",\"data\":{"
                + "\"city\":[{\"id\":10,\"country_code\":\"CN\",\"name\":\"Beijing\",\"is_active\":1,\"lang\":\"en\"}],"
                + "\"location\":[{\"id\":20,\"city_id\":10,\"name\":\"Forbidden City\",\"latitude\":39.916,\"longitude\":116.397,\"lang\":\"en\",\"is_active\":1}],"
                + "\"podcast\":[{\"id\":30,\"location_id\":20,\"lang\":\"en\",\"name\":\"Forbidden City\",\"podcast\":\"fc.mp3\",\"podcast_size\":\"1000\",\"is_active\":" + podcastIsActive + "}]}}",
                FeedResponse.class);
    }

    @Test
    public void storingAPermissionReportsSuccess() {
        assertTrue(new PermissionRepository().createPermission(new Permission("documents", "view", 1)));
    }

    @Test
    public void onlyAStoredUserKeepsATimeOfTheLastSync() {
        UserRepository users = new UserRepository();
        users.setLastSyncTime(8, "2026-12-01 10:00:00");
        assertNull(users.getLastSyncTime(8));

        User ann = new User("Ann", "Lee", "ann@example.com", "", "F", "en");
        ann.setId(7);
        users.createUser(ann);
        users.setLastSyncTime(7, "2026-12-01 10:00:00");
        assertEquals("2026-12-01 10:00:00", users.getLastSyncTime(7));
        users.resetLastSyncTime(7);
        assertEquals("", users.getLastSyncTime(7));
    }

    @Test
    public void storingAPermissionReportsSuccess() {
        assertTrue(new PermissionRepository().createPermission(new Permission("documents", "view", 1)));
    }

    @Test
    public void onlyAStoredUserKeepsATimeOfTheLastSync() {
        UserRepository users = new UserRepository();
        users.setLastSyncTime(8, "2026-12-01 10:00:00");
        assertNull(users.getLastSyncTime(8));

        User ann = new User("Ann", "Lee", "ann@example.com", "", "F", "en");
        ann.setId(7);
        users.createUser(ann);
        users.setLastSyncTime(7, "2026-12-01 10:00:00");
        assertEquals("2026-12-01 10:00:00", users.getLastSyncTime(7));
        users.resetLastSyncTime(7);
        assertEquals("", users.getLastSyncTime(7));
    }

    @Test
    public void preferencesKeepTheStoredUserAndFallBackToTheGuest() {
        PreferencesManager preferences = PreferencesManager.getInstance();
        assertEquals(1, preferences.getUser().getId());
        assertEquals("km", preferences.getUser().getUnit());

        preferences.storeUser(new Gson().fromJson("{\"id\":7,\"email\":\"ann@example.com\",\"unit\":\"mi\",\"jwt\":\"t\"}", User.class));
        assertEquals(7, preferences.getUser().getId());
        assertEquals("ann@example.com", preferences.getUser().getEmail());
        assertEquals("t", preferences.getUser().getJWT());

        preferences.storeUser(null);
        assertEquals(1, preferences.getUser().getId());
        assertNull(User.jsonToUserModel(""));
    }
}
