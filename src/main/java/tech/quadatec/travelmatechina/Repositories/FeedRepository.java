/*
 * Imports a server feed of cities, locations and podcasts into the local database inside one
 * ORMLite transaction, handing each item to the matching delegate repository in that order. While
 * the pending-application-sync preference is set, it posts EventBus events that announce each
 * phase. It also posts a progress value per item, computed from a running step number over the
 * total item count of all three lists. A SQLException, or any exception the transaction manager
 * wraps as one, makes the method return false.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.ApplicationSyncStatus;
import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Events.Application.ApplicationSyncStepPerformedEvent;
import tech.quadatec.travelmatechina.Mappings.FeedResponse;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class FeedRepository {
    
    /**
     * Connection source of the shared helper; the import transaction is opened on it.
     */
    private ConnectionSource connectionSource;
    
    // Delegates.
    private CityRepository cityRepository;
    private LocationRepository locationRepository;
    private PodcastRepository podcastRepository;

    /**
     * No try block is needed here, since getHelper and getConnectionSource throw no checked
     * exception. The three delegates are built eagerly, and each fetches its own DAO.
     */
    public FeedRepository() {
        Support.notifyBugsnag("FeedRepository", "FeedRepository()");

        QuadaTecOpenDatabaseHelper databaseHelper = OpenHelperManager.
                getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);

        connectionSource = databaseHelper.getConnectionSource();

        cityRepository = new CityRepository();
        locationRepository = new LocationRepository();
        podcastRepository = new PodcastRepository();
    }

    /**
     * The result depends only on whether callInTransaction threw, not on the value the Callable
     * returns.
     */
    public boolean importFeedData(final FeedResponse feedResponse) {
        // callInTransaction commits when call() returns normally and rolls back when it throws.
        // Non-SQL exceptions from call() come back wrapped in a SQLException, so the catch below
        // sees every failure inside the transaction.
        try {
            // Save feed data in transaction.
            TransactionManager.callInTransaction(connectionSource,
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception{

                            // A null list counts as zero. The three counts are summed below into
                            // one denominator shared by all three progress phases.
                            int citiesCount = 0;
                            if(feedResponse.getData().getCity() != null) {
                                citiesCount = feedResponse.getData().getCity().size();
                            }

                            int locationsCount = 0;
                            if(feedResponse.getData().getLocation() != null) {
                                locationsCount = feedResponse.getData().getLocation().size();
                            }

                            int podcastsCount = 0;
                            if(feedResponse.getData().getPodcast() != null) {
                                podcastsCount = feedResponse.getData().getPodcast().size();
                            }

                            // Example: 2 cities, 3 locations and 1 podcast give 6 items. Progress
                            // steps then run 1 to 2 for cities, 3 to 5 for locations and 6 for the
                            // podcast.
                            int applicationSyncItemsCount = citiesCount + locationsCount + podcastsCount;

                            // The pending-sync preference is read again before each event, so
                            // phase and progress events appear only while an application sync is
                            // pending.
                            if(PreferencesManager.getInstance().getAppPendingApplicationSync()) {
                                EventBus.getDefault().post(
                                        new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.INSTALLING_CITIES)
                                );
                            }

                            int applicationSyncStep = 1;
                            if(feedResponse.getData().getCity() != null) {
                                for (City city : feedResponse.getData().getCity())
                                {
                                    boolean updateDownloadedAtField = true;
                                    cityRepository.createCity(city, updateDownloadedAtField);

                                    // Post event only if feed is processed during Application/Initial Sync.
                                    if(applicationSyncItemsCount > 0 && PreferencesManager.getInstance().getAppPendingApplicationSync()) {
                                        ApplicationSyncStepPerformedEvent event = new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PROGRESS_STEP);
                                        event.setDoubleData(Support.calculateProgressForApplicationSyncStep(applicationSyncStep, applicationSyncItemsCount));
                                        EventBus.getDefault().post(event);

                                        // The step advances only when an event was posted, so
                                        // without a pending sync it stays at 1.
                                        applicationSyncStep++;
                                    }
                                }
                            }

                            // Post event only if feed is processed during Application/Initial Sync.
                            if(PreferencesManager.getInstance().getAppPendingApplicationSync()) {
                                EventBus.getDefault().post(
                                        new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.INSTALLING_LOCATIONS)
                                );
                            }

                            // The counter restarts at 1 for each phase; the added offsets turn it
                            // into a step number across the whole feed.
                            applicationSyncStep = 1;
                            if(feedResponse.getData().getLocation() != null) {
                                for (Location location : feedResponse.getData().getLocation())
                                {
                                    locationRepository.createLocation(location);

                                    // Post event only if feed is processed during Application/Initial Sync.
                                    if(applicationSyncItemsCount > 0 && PreferencesManager.getInstance().getAppPendingApplicationSync()) {
                                        ApplicationSyncStepPerformedEvent event = new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PROGRESS_STEP);
                                        // Location k reports step citiesCount + k, continuing
                                        // right after the last city, e.g. 3 with 2 cities.
                                        event.setDoubleData(Support.calculateProgressForApplicationSyncStep(applicationSyncStep + citiesCount, applicationSyncItemsCount));
                                        EventBus.getDefault().post(event);

                                        applicationSyncStep++;
                                    }
                                }
                            }

                            // Post event only if feed is processed during Application/Initial Sync.
                            if(PreferencesManager.getInstance().getAppPendingApplicationSync()) {
                                EventBus.getDefault().post(
                                        new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.INSTALLING_PODCASTS)
                                );
                            }

                            applicationSyncStep = 1;
                            if(feedResponse.getData().getPodcast() != null) {
                                for (Podcast podcast : feedResponse.getData().getPodcast())
                                {
                                    podcastRepository.createPodcast(podcast);

                                    // Post event only if feed is processed during Application/Initial Sync.
                                    if(applicationSyncItemsCount > 0 && PreferencesManager.getInstance().getAppPendingApplicationSync()) {
                                        ApplicationSyncStepPerformedEvent event = new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PROGRESS_STEP);
                                        // Podcast k reports step citiesCount + locationsCount + k,
                                        // so the last podcast reaches applicationSyncItemsCount,
                                        // the final step.
                                        event.setDoubleData(Support.calculateProgressForApplicationSyncStep(applicationSyncStep + citiesCount + locationsCount, applicationSyncItemsCount));
                                        EventBus.getDefault().post(event);

                                        applicationSyncStep++;
                                    }
                                }
                            }

                            // Done.
                            return false;
                        }
                    });
        }
        catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException while inserting podcasts prioritized.");
            e.printStackTrace();
            return false;
        }
        
        // Reached only when the transaction committed without an exception.
        return true;
    }

}
