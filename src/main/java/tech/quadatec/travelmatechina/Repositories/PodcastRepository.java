/*
 * Stores and reads podcast rows for the app through an ORMLite DAO that the constructor takes from
 * the shared database helper, so the constructor must succeed before any other method can query.
 * Most read methods first work out the current UI language, falling back to "en" when it is not
 * one of seven supported codes, and filter rows by that language and a location. Several methods
 * also ask UserDownloadRepository whether the logged-in user, taken from PreferencesManager,
 * already has a podcast, and use that to filter, count or skip rows. Download-status methods write
 * the download_status column that getNextDownloadablePodcast and isDownloadingSomething later
 * read. SQL errors are logged and turned into null, false or 0 rather than thrown.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class PodcastRepository {

    /**
     * Podcast DAO
     */
    private Dao<Podcast, Long> podcastDao;

    /**
     * Fetches the podcast DAO instance
     */
    public PodcastRepository() {
        Support.notifyBugsnag("PodcastRepository", "PodcastRepository()");
        try {
            // Takes the DAO from the OpenHelperManager-managed database helper for the application
            // context; on SQLException the field stays null.
            this.podcastDao = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).getPodcastsDao();
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Truncates the table
     */
    public void truncateTable() {
        Support.notifyBugsnag("PodcastRepository", "truncateTable()");
        try {
            // Goes through the helper rather than the DAO, passing the table name as a literal
            // string.
            OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).truncateTable("podcast");
        } catch (SQLException e) {
            Logger.debug("LocationRepository: CRITICAL - SQLException while truncating podcasts table.");
            e.printStackTrace();
        }
    }

    /**
     * Creates a podcast record. If the entity already exists, merge it
     * @param podcast
     */
    public Boolean createPodcast(Podcast podcast) {
        try {
            // Rows are matched on the pair id and lang together, so the same podcast id may exist
            // once for each language.
            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            builder.where().eq("id", podcast.getId()).and().eq("lang", podcast.getLang());
            PreparedQuery<Podcast> pQuery = builder.prepare();
            Podcast entityToMerge = this.podcastDao.queryForFirst(pQuery);

            // Three cases: no stored row and active creates it; inactive (is_active 0) deletes the
            // stored row; otherwise the stored row is deleted and the incoming object created in
            // its place. Example: a stored id 7/lang "en" arriving with is_active 1 is replaced by
            // the new data.
            if (entityToMerge == null && podcast.getIsActive() == 1) {
                this.podcastDao.create(podcast);
            } else if (podcast.getIsActive() == 0) {
                // Inactive podcasts are removed
                this.podcastDao.delete(entityToMerge);
            } else {
                // If not, we are just re-creating it with fresh data
                this.podcastDao.delete(entityToMerge);
                this.podcastDao.create(podcast);
            }

            // True whenever no SQLException was raised, whichever of the three branches ran.
            return true;
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException while creating a podcast record.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches all podcasts from a given location
     *
     * @param locationId
     * @param isSocial
     * @param allTypes
     *
     * @return List<Podcast> podcasts
     */
    public List<Podcast> getAllPodcastsByLocation(int locationId, Boolean isSocial, Boolean allTypes) {
        Support.notifyBugsnag("PodcastRepository", "getAllPodcastsByLocation()");
        try {
            // The language comes from MainActivity.mainActivity, a static reference, so the
            // activity must exist when this runs.
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            // Only de, en, es, fr, it, ru and zh are kept; any other code, for example "pt",
            // becomes "en" so the query still finds rows.
            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // With allTypes true the isSocial argument is ignored and both social and non-social
            // podcasts at the location are returned.
            if (allTypes) {
                builder.orderBy("sort", true).where().eq("lang", defaultLang).and().eq("location_id", locationId);
            } else {
                // The flag is passed as the string "1" or "0" to compare against the is_social
                // column.
                String availableSocialValue = isSocial ? "1" : "0";
                builder.orderBy("sort", true).where().eq("lang", defaultLang).and().eq("location_id", locationId).and().eq("is_social", availableSocialValue);
            }
            PreparedQuery<Podcast> pQuery = builder.prepare();
            // Results are ordered by the sort column ascending; on SQLException the caller
            // receives null, not an empty list.
            return this.podcastDao.query(pQuery);
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on getAllPodcastsByLocation()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches all podcasts from a given location
     */
    public List<Podcast> getAllPodcastsByLocation(int locationId) {
        Support.notifyBugsnag("PodcastRepository", "getAllPodcastsByLocation()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // Same query as the three-argument overload with allTypes true: every podcast at the
            // location in the current language, by sort order.
            builder.orderBy("sort", true).where().eq("lang", defaultLang).and().eq("location_id", locationId);
            PreparedQuery<Podcast> pQuery = builder.prepare();
            return this.podcastDao.query(pQuery);
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on getAllPodcastsByLocation()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches all podcasts from a given location that the user has downloaded
     */
    public List<Podcast> getAllPodcastsByLocationForLibrary(int locationId) {
        Support.notifyBugsnag("PodcastRepository", "getAllPodcastsByLocationForLibrary()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            builder.orderBy("sort", true).where().eq("lang", defaultLang).and().eq("location_id", locationId);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            List<Podcast> podcasts = new ArrayList<>();

            // Loops through each podcast and will check in the utility table if that user has already downloaded => If has, add to the big list
            UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
            // All podcasts of the location in the current language are loaded first and then
            // filtered in memory, one existence check per row.
            List<Podcast> allCityPodcasts = this.podcastDao.query(pQuery);
            for (Podcast podcast : allCityPodcasts) {
                // Keeps only podcasts the current user already has a download record for. Example:
                // five podcasts at the location, two downloaded, gives a list of those two in sort
                // order.
                if (userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                    podcasts.add(podcast);
                }
            }

            // Empty when the user has downloaded none; null only on SQLException.
            return podcasts;

        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on getAllPodcastsByLocationForLibrary()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches a list of podcasts with the given IDs
     *
     * @param ids
     *
     * @return List<Podcast>
     */
    public List<Podcast> getAllPodcastsFromSet(List<Integer> ids) {
        Support.notifyBugsnag("PodcastRepository", "getAllPodcastsFromSet()");
        try {
            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // Matches the id column only, so rows for every language with those ids are returned,
            // ordered by sort.
            builder.orderBy("sort", true).where().in("id", ids);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            return this.podcastDao.query(pQuery);
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on getAllPodcastsFromSet()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the downloaded status to the selected podcasts. If get all is not enabled, will only set those who match the isSocial criteria
     *
     * @param ids
     * @param status
     * @param isSocial
     * @param getAll
     *
     * @return Boolean
     */
    public Boolean setPodcastDownloadStatusForSet(List<Integer> ids, int status, Boolean isSocial, Boolean getAll) {
        Support.notifyBugsnag("PodcastRepository", "setPodcastDownloadStatusForSet()");
        try {
            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // The ids are compared with location_id, so the list holds location ids and all
            // podcasts at those locations, in every language, are loaded.
            builder.orderBy("sort", true).where().in("location_id", ids);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            List<Podcast> podcasts = this.podcastDao.query(pQuery);

            // Converted to 1 or 0 to compare with getIsSocial() in the loop.
            int isSocialValue = isSocial ? 1 : 0;

            // We manually loop through and update each one
            UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
            for (Podcast podcast : podcasts) {

                //If we have already downloaded this podcasts, skip this!
                if (userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                    continue;
                }

                // With getAll every remaining podcast is updated; otherwise only those whose
                // social flag equals isSocial. Each update is a separate DAO call, one per row.
                if (getAll) { // If we want all of the podcasts from that set, just set the status
                    podcast.setDownloadStatus(status);
                    this.podcastDao.update(podcast);
                } else if (!getAll && podcast.getIsSocial() == isSocialValue) {
                    podcast.setDownloadStatus(status);
                    this.podcastDao.update(podcast);
                }
            }

            // True once the loop finishes, even if no row was changed.
            return true;
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on setPodcastDownloadStatusForSet()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the download status of all podcasts in the current language to the new status
     *
     * @return Boolean, always false
     */
    public Boolean setPodcastDownloadStatusForAll(int status) {
        Support.notifyBugsnag("PodcastRepository", "setPodcastDownloadStatusForAll()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            // One UPDATE for every podcast in the current language, skipping rows whose status
            // already equals the new one; unlike the set-based method it does not consult the
            // user's downloads.
            String rawQuery = "UPDATE podcasts SET download_status = " + status + " WHERE lang = '" + defaultLang + "' AND download_status != " + status;
            podcastDao.updateRaw(rawQuery);
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on setPodcastDownloadStatusForAll()");
            e.printStackTrace();
        }

        // Reached on both paths, after the update or after a logged SQLException.
        return false;
    }

    /**
     * Sets the download status of a podcast
     *
     * @param podcast
     * @param status
     *
     * @return Boolean
     */
    public Boolean setPodcastDownloadStatus(Podcast podcast, int status) {
        Support.notifyBugsnag("PodcastRepository", "setPodcastDownloadStatus()");
        try {
            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // Matches on id alone, so when several languages share the id, only the first row
            // returned is updated.
            builder.where().eq("id", podcast.getId());
            PreparedQuery<Podcast> pQuery = builder.prepare();
            // Precondition: a row with this id must exist, because the result is used without a
            // null check and only SQLException is caught.
            Podcast podcastToUpdate = this.podcastDao.queryForFirst(pQuery);
            podcastToUpdate.setDownloadStatus(status);
            this.podcastDao.update(podcastToUpdate);
            return true;
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on setPodcastDownloadStatus()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches the first podcast with the status 1
     */
    public Podcast getNextDownloadablePodcast() {
        Support.notifyBugsnag("PodcastRepository", "getNextDownloadablePodcast()");
        try {
            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // Rows waiting to be downloaded carry Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD; without
            // an orderBy, which row comes first is left to the database.
            builder.where().eq("download_status", Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD);
            PreparedQuery<Podcast> pQuery = builder.prepare();
            // Null when no podcast is waiting, which callers can take as the download queue being
            // empty.
            return this.podcastDao.queryForFirst(pQuery);
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on getNextDownloadablePodcast()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches the first podcast available. Will grab just the first field on the table
     */
    public Podcast getFirstPodcastAvailable() {
        Support.notifyBugsnag("PodcastRepository", "getFirstPodcastAvailable()");
        try {
            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // An unfiltered query, so any language or location may be returned; null when the
            // table is empty.
            return this.podcastDao.queryForFirst(builder.prepare());
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on getFirstPodcastAvailable()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true or false if is downloading a podcast
     *
     * @return boolean
     */
    public Boolean isDownloadingSomething() {
        Support.notifyBugsnag("PodcastRepository", "isDownloadingSomething()");
        try {
            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // Uses the same condition as getNextDownloadablePodcast, so this is true exactly when
            // that method would return a podcast.
            builder.where().eq("download_status", Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            return (this.podcastDao.queryForFirst(pQuery) != null);
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on isDownloadingSomething()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gets the total size from the podcast set
     *
     * @param ids
     * @param alreadyDownloaded
     * @param isSocial
     * @param getAll
     *
     * @return integer
     */
    public int getTotalSizeFromLocationSet(List<Integer> ids, Boolean alreadyDownloaded, Boolean isSocial, Boolean getAll) {
        Support.notifyBugsnag("PodcastRepository", "getTotalSizeFromLocationSet()");
        try {
            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // Filters by location_id only, so podcasts of every language at those locations enter
            // the sum.
            builder.where().in("location_id", ids);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            List<Podcast> podcasts = this.podcastDao.query(pQuery);

            int totalSize = 0;

            // We manually loop through and sum each one
            UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
            for (Podcast podcast : podcasts) {

                // Reset for each podcast so a value from an earlier iteration cannot be added
                // twice.
                int sizeToBeAdded = 0;

                // The inner catch lets one bad row, such as a size string Integer.valueOf cannot
                // parse, add nothing while the loop moves on.
                try {
                    int isSocialValue = (isSocial) ? 1 : 0;

                    // With alreadyDownloaded true, podcasts the user already has are left out of
                    // the total; with it false, every podcast passing the social filter counts.
                    if (alreadyDownloaded) {
                        // The social filter applies only when getAll is false: the podcast's
                        // is_social must then equal isSocial.
                        if (getAll || (!getAll && podcast.getIsSocial() == isSocialValue)) {
                            // If the podcast has already been downloaded, we will skip it, otherwise, get their size and show in the total
                            if (userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                                continue;
                            }

                            // Both branches of the conditional parse the same size string.
                            sizeToBeAdded = (getAll) ? Integer.valueOf(podcast.getPodcastSize()) : Integer.valueOf(podcast.getPodcastSize());

                            // Example: matching sizes "10", "20" and "abc" give 10 + 20 = 30,
                            // since "abc" throws and is skipped.
                            totalSize = totalSize + sizeToBeAdded;
                        }
                    } else {
                        // alreadyDownloaded is false in this branch, so the condition reduces to
                        // getAll or a matching social flag.
                        if (alreadyDownloaded || getAll || (!getAll && podcast.getIsSocial() == isSocialValue)) {
                            sizeToBeAdded = (getAll) ? Integer.valueOf(podcast.getPodcastSize()) : Integer.valueOf(podcast.getPodcastSize());

                            totalSize = totalSize + sizeToBeAdded;
                        }
                    }

                } catch (Exception e) {
                    // Ignore
                }


            }

            // Returns 0 when no location matches or every podcast was skipped, as well as on
            // SQLException.
            return totalSize;
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on getTotalSizeFromLocationSet()");
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Fetches all downloaded podcasts for a location
     *
     * @param locationId
     *
     * @return List<Podcast>
     */
    public List<Podcast> fetchDownloadedPodcastsForLocation(int locationId) {

        List<Podcast> podcasts = null;
        // Runs before the try block, so a failure in the language lookup is not caught by this
        // method.
        String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

        if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
            defaultLang = "en";
        }

        // Selects active podcasts at this location that podcast_user links to the current user in
        // the current language, ordered by sort; podcast and location rows are taken in that
        // language only, so each podcast comes once. The user id and locationId are numbers and
        // defaultLang is one of the seven fixed codes, all concatenated in.
        String query = "SELECT podcasts.* FROM podcast_user, podcasts, locations WHERE podcast_user.lang = '" + defaultLang + "' AND " +
                       "podcast_user.user_id = " + PreferencesManager.getInstance().getUser().getId() + " AND " +
                       "podcasts.is_active = 1 AND " +
                       "podcasts.id = podcast_user.podcast_id AND " +
                       "podcasts.lang = podcast_user.lang AND " +
                       "locations.lang = podcast_user.lang AND " +
                       "locations.id = podcasts.location_id AND " +
                       "locations.id = " + locationId + " " +
                       "ORDER BY podcasts.sort";
        try {
            // The raw row mapper maps the selected podcasts.* columns back into Podcast objects
            // using the DAO's table mapping.
            GenericRawResults result = podcastDao.queryRaw(query, podcastDao.getRawRowMapper());

            if (result != null) {
                // getResults reads every row into a list before close releases the underlying
                // cursor.
                podcasts = result.getResults();
                result.close();
            }
        } catch (Exception e) {
            Logger.debug("PodcastRepository: SQLException on hasDownloadedAllPodcastsForCity()");
            e.printStackTrace();
            // Any exception, not only SQLException, yields null; podcasts also stays null if
            // queryRaw returned null.
            return null;
        }

        return podcasts;
    }

    /**
     * Checks if a user has downloaded all podcasts for a location
     *
     * @param locationId
     * @param isSocial
     * @param getAll
     *
     * @return Boolean
     */
    public Boolean allPodcastsDownloadedForLocation(int locationId, Boolean isSocial, Boolean getAll) {
        Support.notifyBugsnag("PodcastRepository", "allPodcastsDownloadedForLocation()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // The in-memory loop below applies the social filter, so the query itself takes every
            // podcast of the location in the current language.
            builder.where().eq("location_id", locationId).and().eq("lang", defaultLang);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            // Copies the Boolean into a plain true or false used in the comparison below.
            Boolean isSocialParsed = (isSocial) ? true : false;

            // Loops through each podcast and checks whether the user has downloaded it
            UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
            List<Podcast> podcasts = this.podcastDao.query(pQuery);
            for (Podcast podcast : podcasts) {
                // If finds a single one that hasn't been downloaded, return
                if ((getAll || (!getAll && podcast.getIsSocial() == ((isSocialParsed) ? 1 : 0))) && !userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                    return false;
                }
            }
            // Also true when the location has no podcasts in this language, or none passing the
            // filter.
            return true;
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on allPodcastsDownloadedForLocation()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks if the location has any podcast with the given social status
     *
     * @param locationId
     * @param isSocial
     *
     * @return Boolean
     */
    public Boolean hasSocialState(int locationId, Boolean isSocial) {
        Support.notifyBugsnag("PodcastRepository", "hasSocialState()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }
            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            builder.where().eq("location_id", locationId).and().eq("lang", defaultLang);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            List<Podcast> podcasts = this.podcastDao.query(pQuery);
            boolean isSocialParsed = (isSocial) ? true : false;
            for (Podcast podcast :
                    podcasts) {
                // Returns at the first podcast whose is_social equals the wanted flag, without
                // reading the rest of the list.
                if (podcast.getIsSocial() == ((isSocialParsed) ? 1 : 0)) {
                    return true;
                }
            }

            return false;
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on hasSocialState()");
        }

        // Reached when a SQLException was logged; unlike other methods, no stack trace is printed
        // here.
        return false;
    }

    /**
     * Gets the total number of social podcasts by location id
     *
     * @param locationId
     *
     * @return int
     */
    public int getSocialPodcastsCountByLocation(int locationId) {
        Support.notifyBugsnag("PodcastRepository", "getSocialPodcastsCountByLocation()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // Social podcasts are those with is_social equal to 1, in the current language at this
            // location.
            builder.where().eq("lang", defaultLang).and().eq("location_id", locationId).and().eq("is_social", 1);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            List<Podcast> podcasts = this.podcastDao.query(pQuery);
            // All matching rows are loaded and counted in memory; 0 when none exist or on
            // SQLException.
            return podcasts.size();
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on getSocialPodcastsCountByLocation()");
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * Gets the number of social podcasts by location id that the user has not downloaded yet
     *
     * @param locationId
     *
     * @return int
     */
    public int getSocialPodcastsCountByLocationForLibrary(int locationId) {
        Support.notifyBugsnag("PodcastRepository", "getSocialPodcastsCountByLocationForLibrary()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            builder.where().eq("lang", defaultLang).and().eq("location_id", locationId).and().eq("is_social", 1);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            List<Podcast> podcasts = this.podcastDao.query(pQuery);

            // Loops through each podcast and will check in the utility table if that user has already downloaded => If has, skips
            int total = 0;
            UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
            for (Podcast podcast : podcasts) {
                // Downloaded podcasts are skipped, so the count is what remains. Example: four
                // social podcasts with one downloaded gives 3.
                if (userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                    continue;
                }
                total++;
            }
            return total;
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on getSocialPodcastsCountByLocationForLibrary()");
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Checks if a given location has any podcasts associated to it
     *
     * @param locationId
     *
     * @return boolean
     */
    public Boolean hasPodcastsAssociatedToLocation(int locationId) {
        Support.notifyBugsnag("PodcastRepository", "hasPodcastsAssociatedToLocation()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            builder.where().eq("lang", defaultLang).and().eq("location_id", locationId);
            PreparedQuery<Podcast> pQuery = builder.prepare();

            List<Podcast> podcasts = this.podcastDao.query(pQuery);

            // Any row at all means true; an empty list falls through to the final false.
            if (podcasts.size() > 0) {
                return true;
            }
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on hasPodcastsAssociatedToLocation()");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Updates the likes counter locally
     *
     */
    public void updateLikesCount(int podcastId, int likes) {
        Support.notifyBugsnag("PodcastRepository", "updateLikesCount()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            // Both language and id are matched, so only the row for the current language is
            // changed.
            builder.where().eq("lang", defaultLang).and().eq("id", podcastId);
            PreparedQuery<Podcast> pQuery = builder.prepare();
            // Precondition: that row must exist, because the result is dereferenced without a null
            // check.
            Podcast podcast = this.podcastDao.queryForFirst(pQuery);

            podcast.setLikes(likes);
            // Writes the new count to the local row only.
            this.podcastDao.update(podcast);
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on updateLikesCount()");
            e.printStackTrace();
        }
    }

    /**
     * Sets the podcast status for a given set of ids
     *
     * @param downloadStatus
     */
    public Boolean setPodcastDownloadStatusForSetOfIds(List<String> ids, int downloadStatus) {
        Support.notifyBugsnag("PodcastRepository", "setPodcastDownloadStatusForSetOfIds()");
        try {
            // Rolls through the list and builds one placeholder per id so we can update
            String idsToBeUpdated = "";
            List<String> arguments = new ArrayList<>();
            for (String s : ids) {
                idsToBeUpdated = idsToBeUpdated + "?,";
                arguments.add(String.valueOf(s));
            }

            // If we have something, remove the last comma to not break the query
            if (idsToBeUpdated.length() > 0) {
                // Drops the trailing comma. Example: ids ["4", "9"] give "?,?,", then "?,?", then
                // "WHERE id IN (?,?)". An empty list leaves the string empty.
                idsToBeUpdated = idsToBeUpdated.substring(0, idsToBeUpdated.length() - 1);
            }

            // Only downloadStatus is concatenated into the SQL; the ids are bound through
            // arguments.
            String rawQuery = "UPDATE podcasts SET download_status = " + downloadStatus + " WHERE id IN (" + idsToBeUpdated + ")";
            // Matches on id alone, so rows for every language with those ids get the new status.
            podcastDao.updateRaw(rawQuery, arguments.toArray(new String[0]));
            return true;
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on setPodcastDownloadStatusForSetOfIds()");
            e.printStackTrace();
        }
        // Reached only after a logged SQLException.
        return false;
    }

    /**
     * Updates the user rating for the given podcast
     *
     * @param podcastId
     * @param rating
     */
    public void updateRating(int podcastId, float rating) {
        Support.notifyBugsnag("PodcastRepository", "updateRating()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            QueryBuilder<Podcast, Long> builder = this.podcastDao.queryBuilder();
            builder.where().eq("lang", defaultLang).and().eq("id", podcastId);
            PreparedQuery<Podcast> pQuery = builder.prepare();
            // Precondition: a row for this id in the current language must exist, because it is
            // used without a null check.
            Podcast podcast = this.podcastDao.queryForFirst(pQuery);

            // The rating is stored as the float passed in, with no range check here.
            podcast.setRating(rating);
            this.podcastDao.update(podcast);
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException on updateLikesCount()");
            e.printStackTrace();
        }
    }

    /**
     * Checks if a user has downloaded all the podcasts in a city
     *
     * @param cityId
     *
     * @return Boolean
     */
    public Boolean hasDownloadedAllPodcastsForCity(int cityId) {
        Support.notifyBugsnag("PodcastRepository", "hasDownloadedAllPodcastsForCity()");
        try {
            String defaultLang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!defaultLang.equals("de") && !defaultLang.equals("en") && !defaultLang.equals("es") && !defaultLang.equals("fr") && !defaultLang.equals("it") && !defaultLang.equals("ru") && !defaultLang.equals("zh")) {
                defaultLang = "en";
            }

            // Joins podcasts to locations so every podcast at any location of the city, in the
            // current language, is selected.
            String query = "SELECT podcasts.* FROM podcasts, locations WHERE podcasts.lang = '" + defaultLang + "' AND locations.city_id = " + cityId + " and podcasts.location_id = locations.id";

            // Starts true, so a null result or a city without podcasts counts as fully downloaded.
            Boolean hasDownloadedAll = true;
            GenericRawResults result = podcastDao.queryRaw(query, podcastDao.getRawRowMapper());

            if (result != null) {
                List<Podcast> podcasts = result.getResults();

                // Loops through each podcast and stops at the first one the user hasn't downloaded
                UserDownloadRepository userDownloadRepository = new UserDownloadRepository();
                for (Podcast podcast : podcasts) {
                    // Stops at the first podcast without a download record for the current user,
                    // leaving the rest unchecked.
                    if (!userDownloadRepository.checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                        hasDownloadedAll = false;
                        break;
                    }
                }

                // Closes the raw results once the list has been read, on both the break and the
                // full-loop path.
                result.close();
            }

            return hasDownloadedAll;
        } catch (Exception e) {
            Logger.debug("PodcastRepository: SQLException on hasDownloadedAllPodcastsForCity()");
            e.printStackTrace();
            // Any exception, not only SQLException, is treated as not everything having been
            // downloaded.
            return false;
        }
    }
}
