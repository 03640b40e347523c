/*
 * Copies server feed data into the local repositories and reports sync progress on the default
 * EventBus. The customer import clears the media table once. It then handles shop, services,
 * promotions, partners and events in turn: each table is truncated and its rows recreated, and
 * each item's gallery is added to the media table. The general feed import counts cities,
 * locations and podcasts first, then imports them in that order against one shared step total, so
 * progress runs on from one phase to the next. Status and progress events are posted only while
 * the preferences report a pending application sync, and the city, location and podcast loops stop
 * once SyncronizerNetworkManager.shouldKeepSyncing is false.
 */
package tech.quadatec.travelmatechina.Utils.Database;

import com.anupcowkur.reservoir.Reservoir;
import com.anupcowkur.reservoir.ReservoirClearCallback;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.ApplicationSyncStatus;
import tech.quadatec.travelmatechina.Events.Application.ApplicationSyncStepPerformedEvent;
import tech.quadatec.travelmatechina.Mappings.CustomerFeedResponse;
import tech.quadatec.travelmatechina.Mappings.FeedResponse;
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Event;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Media;
import tech.quadatec.travelmatechina.Models.Partner;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Models.Promotion;
import tech.quadatec.travelmatechina.Models.Service;
import tech.quadatec.travelmatechina.Models.Shop;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.EventRepository;
import tech.quadatec.travelmatechina.Repositories.FeedRepository;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.MediaRepository;
import tech.quadatec.travelmatechina.Repositories.PartnerRepository;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Repositories.PromotionRepository;
import tech.quadatec.travelmatechina.Repositories.ServiceRepository;
import tech.quadatec.travelmatechina.Repositories.ShopRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.SyncronizerNetworkManager;

public class FeedImporter {

    /**
     * The shop and all four lists are read from response.getData() without null checks, so each
     * must be present: the list helpers iterate them directly.
     */
    public static void importStuffFromCustomerFeedResponse(CustomerFeedResponse response) {
        Support.notifyBugsnag("FeedImporter", "importStuffFromFeedResponse()");
        // Media is truncated here, once, rather than inside each helper, because services,
        // promotions, partners and events all write gallery rows into the same table; truncating
        // per helper would erase the media added by the helpers before it.
        new MediaRepository().truncateTable();
        if (PreferencesManager.getInstance().getAppPendingApplicationSync())
            EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.INSTALLING_CUSTOMER_DATA));

        importShop(response.getData().getShop());
        importServices(response.getData().getService());
        importPromotions(response.getData().getPromotions());
        importPartners(response.getData().getPartners());
        importEvents(response.getData().getEvents());

        if (PreferencesManager.getInstance().getAppPendingApplicationSync())
            EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.INSTALLED_CUSTOMER_DATA));

    }

    /**
     * Hands the whole response to FeedRepository.importFeedData, with none of the status or
     * progress events that importStuffFromFeedResponse posts.
     */
    public static void prioritizedImportStuffFromFeedResponse(FeedResponse response) {
        new FeedRepository().importFeedData(response);
    }

    public static void importStuffFromFeedResponse(FeedResponse response) {
        Support.notifyBugsnag("FeedImporter", "importStuffFromFeedResponse()");

        // Each count stays 0 when its list is null, so a missing section adds no steps to
        // progressMax and its import helper returns at once.
        int numberOfCities = 0;
        int numberOfLocations = 0;
        int numberOfPosts = 0;

        if (response.getData().getCity() != null)
            numberOfCities = response.getData().getCity().size();

        if (response.getData().getLocation() != null)
            numberOfLocations = response.getData().getLocation().size();

        if (response.getData().getPodcast() != null)
            numberOfPosts = response.getData().getPodcast().size();

        // Example: 3 cities, 5 locations and 2 podcasts give progressMax 10; cities then report
        // steps 1–3, locations 4–8 and podcasts 9–10, because each later call receives the sum of
        // the earlier counts as its offset.
        int progressMax = numberOfCities + numberOfLocations + numberOfPosts;

        if (PreferencesManager.getInstance().getAppPendingApplicationSync())
            EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.INSTALLING_CITIES));

        importCities(response.getData().getCity(), true, progressMax);

        if (PreferencesManager.getInstance().getAppPendingApplicationSync())
            EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.INSTALLING_LOCATIONS));

        importLocations(response.getData().getLocation(), numberOfCities, progressMax);

        if (PreferencesManager.getInstance().getAppPendingApplicationSync())
            EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.INSTALLING_PODCASTS));

        importPodcasts(response.getData().getPodcast(), numberOfCities + numberOfLocations, progressMax);

    }

    /**
     * Replaces every stored shop row with the single shop from the response; shop media is not
     * imported here.
     */
    private static void importShop(Shop shop) {
        ShopRepository repository = new ShopRepository();
        repository.truncateTable();

        repository.createShop(shop);
    }

    private static void importServices(List<Service> services) {
        ServiceRepository repository = new ServiceRepository();
        repository.truncateTable();

        // A new MediaRepository is created for each item that has media, and its gallery rows go
        // into the table cleared at the start of the customer import.
        for (Service current : services) {
            repository.createService(current);

            if (current.hasMedia()) {
                MediaRepository mediaRepository = new MediaRepository();
                for (Media media : current.getGallery()) {
                    mediaRepository.createMedia(media);
                }
            }
            
        }
    }

    private static void importPromotions(List<Promotion> promotions) {
        PromotionRepository repository = new PromotionRepository();
        repository.truncateTable();

        for (Promotion current : promotions) {
            repository.createPromotion(current);

            if (current.hasMedia()) {
                MediaRepository mediaRepository = new MediaRepository();
                for (Media media : current.getGallery()) {
                    mediaRepository.createMedia(media);
                }
            }

        }
    }

    private static void importPartners(List<Partner> partners) {
        PartnerRepository repository = new PartnerRepository();
        repository.truncateTable();

        for (Partner current : partners) {
            repository.createPartner(current);

            if (current.hasMedia()) {
                MediaRepository mediaRepository = new MediaRepository();
                for (Media media : current.getGallery()) {
                    mediaRepository.createMedia(media);
                }
            }

        }
    }

    private static void importEvents(List<Event> events) {
        EventRepository repository = new EventRepository();
        repository.truncateTable();

        for (Event current : events) {
            repository.createEvent(current);

            if (current.hasMedia()) {
                MediaRepository mediaRepository = new MediaRepository();
                for (Media media : current.getGallery()) {
                    mediaRepository.createMedia(media);
                }
            }

        }
    }

    /**
     * Cities are created without truncating the table first, and updateFree is passed unchanged to
     * each createCity call.
     */
    private static void importCities(List<City> cities, Boolean updateFree, int progressMax) {
        if (cities == null) return;

        CityRepository repository = new CityRepository();
        int currentStep = 1;
        for (City current : cities) {
            repository.createCity(current, updateFree);

            // The check comes after createCity, so the current city is saved before stopping; the
            // rest are skipped and the saved city posts no progress event.
            if (!SyncronizerNetworkManager.shouldKeepSyncing) break;

            // currentStep advances only when an event is posted, and progressMax of 0 means
            // nothing was counted, so no progress is sent.
            if (progressMax > 0 && PreferencesManager.getInstance().getAppPendingApplicationSync()) {
                ApplicationSyncStepPerformedEvent event = new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PROGRESS_STEP);
                event.setDoubleData(Support.calculateProgressForApplicationSyncStep(currentStep, progressMax));
                EventBus.getDefault().post(event);
                currentStep++;
            }

        }
    }

    /**
     * A null list returns before any work, matching the zero count importStuffFromFeedResponse
     * used for progressMax.
     */
    private static void importLocations(List<Location> locations, int stepOffset, int progressMax) {
        if (locations == null) return;

        LocationRepository repository = new LocationRepository();
        int step = 1;
        for (Location current : locations) {
            repository.createLocation(current);

            if (!SyncronizerNetworkManager.shouldKeepSyncing) break;

            if (progressMax > 0 && PreferencesManager.getInstance().getAppPendingApplicationSync()) {
                ApplicationSyncStepPerformedEvent event = new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PROGRESS_STEP);
                // step restarts at 1, and stepOffset is the number of cities, so progress
                // continues from where the cities left off.
                event.setDoubleData(Support.calculateProgressForApplicationSyncStep(step + stepOffset, progressMax));
                EventBus.getDefault().post(event);
                step++;
            }

        }
    }

    /**
     * stepOffset is the combined city and location count, so podcast steps continue after both
     * earlier phases.
     */
    private static void importPodcasts(List<Podcast> posts, int stepOffset, int progressMax) {
        if (posts == null) return;

        PodcastRepository repository = new PodcastRepository();

        // Clear the Reservoir cache
        if (posts.size() > 0) {
            // Any exception from getting the context or starting the clear is caught and ignored,
            // so the podcast import still runs.
            try {
                // Reservoir is initialised here with the application context of
                // MainActivity.mainActivity and a size of 10240, because clearAsync needs an
                // initialised cache.
                Reservoir.init(MainActivity.mainActivity.getApplicationContext(), 10240);
                // The clear runs asynchronously with empty callbacks, so the podcast writes below
                // do not wait for it and its result is discarded.
                Reservoir.clearAsync(new ReservoirClearCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(Exception e) {

                    }
                });
            } catch (Exception exception) { }
        }

        // Progress starts at step + stepOffset; with the example counts, the first podcast reports
        // step 9 of 10.
        int step = 1;
        for (Podcast current : posts) {
            repository.createPodcast(current);

            // As with cities and locations, the current podcast is stored before the loop stops
            // and gets no progress event.
            if (!SyncronizerNetworkManager.shouldKeepSyncing) break;

            if (progressMax > 0 && PreferencesManager.getInstance().getAppPendingApplicationSync()) {
                ApplicationSyncStepPerformedEvent event = new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.PROGRESS_STEP);
                // stepOffset is the combined number of cities and locations, so podcast progress
                // ends at step progressMax.
                event.setDoubleData(Support.calculateProgressForApplicationSyncStep(step + stepOffset, progressMax));
                EventBus.getDefault().post(event);
                step++;
            }

        }
    }

}
