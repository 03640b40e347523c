package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.AroundMeArea;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

/**
 * LocationRepository
 *
 * LocationRepository handles location database transactions like storing, updating, truncating
 * and fetching locations.
 */
public class LocationRepository {

    /**
     * Rows are matched on id and lang together, so one location id can have one row per language.
     * If the DAO lookup in the constructor throws, this stays null, and the methods below catch
     * only SQLException.
     */
    private Dao<Location, Long> locationDao;

    /**
     * LocationRepository constructor
     *
     * Connects to data source in order to create location objects.
     */
    public LocationRepository() {

        Support.notifyBugsnag("LocationRepository", "LocationRepository()");

        // getHelper hands back the shared OrmLite helper for the application context rather than
        // opening a new database.
        try {

            // get a DAO for the location object
            locationDao = OpenHelperManager.getHelper( MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class ).getLocationsDao();

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: CRITICAL - SQLException while creating objects." );
            exception.printStackTrace();

        }
    }

    /**
     * Truncate locations table
     */
    public void truncateTable() {

        Support.notifyBugsnag("LocationRepository", "truncateTable()");

        try {

            // The helper knows this table under the key "location", not its table name.
            OpenHelperManager.getHelper(
                MainApplication.getContext(),
                QuadaTecOpenDatabaseHelper.class
            ).truncateTable("location");

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: CRITICAL - SQLException while truncating locations table." );
            exception.printStackTrace();

        }
    }

    /**
     * createLocation
     *
     * Create the location in the database or update it if it exists already.
     *
     * @param location Location
     */
    public Boolean createLocation(Location location) {

        try {

            Location existingRecord;

            // create new QueryBuilder, set WHERE clause to find a record with that location id and
            // language
            QueryBuilder<Location, Long> locationQueryBuilder = locationDao.queryBuilder();
            // The lookup uses both id and lang, so updating one language's row never touches the
            // rows of the other languages.
            locationQueryBuilder
                .where()
                .eq("id", location.getId())
                .and()
                .eq("lang", location.getLang());

            PreparedQuery<Location> preparedQuery = locationQueryBuilder.prepare();

            // Check if location already exists -> update in that case
            existingRecord = locationDao.queryForFirst( preparedQuery );

            // check if the location exists in the database already or not
            if (existingRecord == null) {

                // check if we should actually store it, because only active locations
                // shall be stored
                if (location.getIsActive() == 1) {

                    // location does not exist in database. create...
                    locationDao.create( location );

                }

            } else {

                // location exists in database. update...
                existingRecord.setId(location.getId());
                existingRecord.setCategoryId(location.getCategoryId());
                existingRecord.setCityId(location.getCityId());
                existingRecord.setName(location.getName());
                existingRecord.setLatitude(location.getLatitude());
                existingRecord.setLongitude(location.getLongitude());
                existingRecord.setCoverImageUrl(location.getCoverImageUrl());
                existingRecord.setImageUrl(location.getImageUrl());
                existingRecord.setLang(location.getLang());
                // An existing row is updated even when the incoming location is inactive. The row
                // stays in the table with is_active copied over, and the city queries filter it
                // out by is_active = 1.
                existingRecord.setIsActive(location.getIsActive());
                existingRecord.setAudioSize(location.getAudioSize());
                existingRecord.setSort(location.getSort());

                // Update rating and view values only when they're not zero.
                if (location.getRating() != 0.0f) {
                    // Zero is read as "no value sent". A stored rating of 4.5 survives an update
                    // carrying 0.0, and a real rating of 0 is never written.
                    existingRecord.setRating(location.getRating());
                }
                // Unlike rating and view, download is always overwritten, zero included.
                existingRecord.setDownload(location.getDownload());
                if (location.getView() != 0) {
                    // Same rule as rating: a view count of 0 leaves the stored count unchanged.
                    existingRecord.setView(location.getView());
                }
                existingRecord.setShareLink(location.getShareLink());
                existingRecord.setMusementLink(location.getMusementLink());

                // update finds the row by the DAO's id field, which the lookup above already
                // matched.
                locationDao.update(existingRecord);

            }

            // True means no database error. It is also returned when a new inactive location was
            // skipped and nothing was written.
            return true;

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException while creating a location record." );
            exception.printStackTrace();

        }

        return false;

    }

    /**
     * getAllLocationsByCityOld
     *
     * Get all locations for a city.
     *
     * @param cityId int
     * @param lang String
     */
    public List<Location> getAllLocationsByCityOld(int cityId, String lang, Boolean isSocial, Boolean ignoreIsSocial) {

        Support.notifyBugsnag("LocationRepository", "getAllLocationsByCity()");

        // try to fetch the locations of the city
        try {

            List<Location> locations;

            // check if we are supposed to use default language
            // or one from the parameter
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

                // seems like the parameter holds an unavailable
                // value for language... thus, override
                lang = "en";

            }

            // create new QueryBuilder, set WHERE clause to find only active locations in selected lang for
            // selected city_id and sort by download count
            QueryBuilder<Location, Long> locationQueryBuilder = locationDao.queryBuilder();
            // Most downloaded first, ties broken by name ascending. The two orderBy calls apply in
            // this order.
            locationQueryBuilder
                .orderBy("download", false)
                .orderBy("name", true)
                .where()
                .eq("lang", lang)
                .and()
                .eq("city_id", cityId)
                .and()
                .eq("is_active", 1);

            PreparedQuery<Location> preparedQuery = locationQueryBuilder.prepare();

            // save locations in list
            locations = locationDao.query( preparedQuery );

            // carry out additional filter on isSocial unless ignoreIsSocial has been set
            if (!ignoreIsSocial) {

                // pick only those locations out of all locations that match to isSocial
                List<Location> finalLocations = new ArrayList<>();
                // Filtering runs in Java with one hasSocialState lookup per location, so the cost
                // grows with the number of locations. The order from the query is kept.
                PodcastRepository podcastRepository = new PodcastRepository();

                for (Location location : locations) {

                    if (podcastRepository.hasSocialState(location.getId(), isSocial)) {

                        finalLocations.add(location);

                    }

                }

                return finalLocations;

            } else {

                return locations;

            }

        } catch (SQLException exception) {

            // Callers get null rather than an empty list when the query fails. A successful query
            // with no matches returns an empty list.
            Logger.debug( "LocationRepository: SQLException on getAllLocationsByCity()" );
            exception.printStackTrace();

        }

        // default state - return nothing
        return null;

    }

    /**
     * getAllLocationsByCity
     *
     * Get all active locations for a city that have podcasts.
     *
     * @param cityId int
     * @param lang String
     */
    public List<Location> getAllLocationsByCity(int cityId, String lang, Boolean isSocial, Boolean ignoreIsSocial) {

        Support.notifyBugsnag("LocationRepository", "getAllLocationsByCity()");

        // try to fetch the locations of the city
        try {

            List<Location> locations;

            // check if we are supposed to use default language
            // or one from the parameter
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

                // seems like the parameter holds an unavailable
                // value for language... thus, override
                lang = "en";

            }

            // Do we have a decision for isSocial or not?
            if (!ignoreIsSocial) {

                // additional check for isSocial
                RawRowMapper<Location> locationRawRowMapper = locationDao.getRawRowMapper();
                // Joining podcasts drops locations that have no podcast. GROUP BY locations.id
                // collapses the one row per matching podcast back to one row per location. The
                // result is ordered by sort and then name, not by download as in the Old variant.
                // queryRaw takes String arguments, so cityId is passed as text and isSocial as "1"
                // or "0".
                GenericRawResults<Location> rawResults = locationDao.queryRaw(
                    "SELECT locations.* FROM locations, podcasts WHERE city_id = ? and locations.lang = ? AND podcasts.location_id = locations.id AND podcasts.is_social = ? AND locations.is_active = 1 GROUP BY locations.id ORDER BY locations.sort ASC, locations.name",
                    locationRawRowMapper,
                    String.valueOf(cityId),
                    lang,
                    (isSocial) ? "1":"0");

                locations = rawResults.getResults();

            } else {

                // Same join without the is_social condition, so any podcast makes an active
                // location eligible.
                RawRowMapper<Location> locationRawRowMapper = locationDao.getRawRowMapper();
                GenericRawResults<Location> rawResults = locationDao.queryRaw(
                    "SELECT locations.* FROM locations, podcasts WHERE city_id = ? and locations.lang = ? AND podcasts.location_id = locations.id AND locations.is_active = 1 GROUP BY locations.id ORDER BY locations.sort ASC, locations.name",
                    locationRawRowMapper,
                    String.valueOf(cityId),
                    lang);

                locations = rawResults.getResults();

            }

            // Never null on this path. With no match, the list is empty.
            return locations;

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on getAllLocationsByCity()" );
            exception.printStackTrace();

        }

        // default state - return nothing
        return null;

    }

    /**
     * getAroundMeLocations
     *
     * Get all locations with podcasts inside the given area.
     */
    public List<Location> getAroundMeLocations(AroundMeArea aroundMeArea) {

        Support.notifyBugsnag("LocationRepository", "getAroundMeLocations()");

        // try to fetch the locations of the area
        try {

            // get language to check for later
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            List<Location> locations;

            // fall back to English for unsupported languages
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

                lang = "en";

            }

            // create new QueryBuilder, set WHERE clause to find active locations in selected lang and area
            QueryBuilder<Location, Long> locationQueryBuilder = locationDao.queryBuilder();
            // between is inclusive at both ends. The bounds are used as given, so an area whose
            // minimum exceeds its maximum matches nothing.
            locationQueryBuilder
                .orderBy("name", true)
                .where()
                .eq("lang", lang)
                .and()
                .eq("is_active", 1)
                .and()
                .between("latitude", aroundMeArea.getLatitudeMinimum(), aroundMeArea.getLatitudeMaximum())
                .and()
                .between("longitude", aroundMeArea.getLongitudeMinimum(), aroundMeArea.getLongitudeMaximum());

            PreparedQuery<Location> preparedQuery = locationQueryBuilder.prepare();
            locations = locationDao.query( preparedQuery );

            // exclude locations where no podcast exists
            List<Location> finalLocations = new ArrayList<>();
            PodcastRepository podcastRepository = new PodcastRepository();

            for (Location location : locations) {

                // One podcast lookup per location found in the area. The order by name is kept.
                if (podcastRepository.hasPodcastsAssociatedToLocation(location.getId())) {

                    finalLocations.add(location);

                }

            }

            return finalLocations;

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on getAroundMeLocations()" );
            exception.printStackTrace();

        }

        // default state - return nothing
        return null;

    }

    /**
     * getAllLocationsByPodcastSet
     *
     * Get all locations for a specific number of podcasts.
     *
     * @param podcasts List<Podcast>
     */
    public List<Location> getAllLocationsByPodcastSet(List<Podcast> podcasts) {

        Support.notifyBugsnag("LocationRepository", "getAllLocationsByPodcastSet()");

        // try to fetch the locations of the podcasts
        try {

            // get language
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            // fall back to English for unsupported languages
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

                lang = "en";

            }

            // Holds the location id of each podcast, matched against locations.id. Several
            // podcasts at one location give duplicate ids, which are harmless inside IN.
            List<Integer> locationIds = new ArrayList<>();

            for (Podcast podcast : podcasts) {

                locationIds.add(podcast.getLocationId());

            }

            // create new QueryBuilder, set WHERE clause to find the locations of the podcasts
            // in selected lang and sort by name
            QueryBuilder<Location, Long> locationQueryBuilder = locationDao.queryBuilder();
            locationQueryBuilder
                .orderBy("name", true)
                .where()
                .in("id", locationIds)
                .and()
                .eq("lang", lang);

            PreparedQuery<Location> preparedQuery = locationQueryBuilder.prepare();
            return locationDao.query( preparedQuery );

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on getAllLocationsByCity()" );
            exception.printStackTrace();

        }

        // default state - return nothing
        return null;

    }

    /**
     * getLocationByPodcast
     *
     * Get location for specific podcast.
     *
     * @param podcast Podcast
     */
    public Location getLocationByPodcast(Podcast podcast) {

        Support.notifyBugsnag("LocationRepository", "getLocationByPodcast()");

        // try to fetch the location of the podcast
        try {

            // create new QueryBuilder, set WHERE clause to find the location of the podcast
            QueryBuilder<Location, Long> locationQueryBuilder = locationDao.queryBuilder();
            // Matches on id and the podcast's lang, as a location has one row per language.
            locationQueryBuilder
                .where()
                .eq("id", podcast.getLocationId())
                .and()
                .eq("lang", podcast.getLang());

            PreparedQuery<Location> preparedQuery = locationQueryBuilder.prepare();
            return locationDao.queryForFirst( preparedQuery );

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on getLocationByPodcast()" );
            exception.printStackTrace();

        }

        // default state - return nothing
        return null;

    }

    /**
     * getAllLocationsByPodcastSetAndCity
     *
     * Get all locations for a specific number of podcasts and specific city.
     *
     * @param podcasts List<Podcast>
     * @param cityId int
     */
    public List<Location> getAllLocationsByPodcastSetAndCity(List<Podcast> podcasts, int cityId) {

        Support.notifyBugsnag("LocationRepository", "getAllLocationsByPodcastSetAndCity()");

        // try to fetch the locations of the podcasts
        try {

            // get language
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            // fall back to English for unsupported languages
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

                lang = "en";

            }

            List<Integer> locationIds = new ArrayList<>();

            for (Podcast podcast : podcasts) {

                locationIds.add(podcast.getLocationId());

            }

            // create new QueryBuilder, set WHERE clause to find the locations of the podcasts in
            // selected lang for selected city_id and sort by sort and name
            QueryBuilder<Location, Long> locationQueryBuilder = locationDao.queryBuilder();
            // Ordered by sort first and name second, the same order as getAllLocationsByCity.
            locationQueryBuilder
                .orderBy("sort", true)
                .orderBy("name", true)
                .where()
                .in("id", locationIds)
                .and()
                .eq("city_id", cityId)
                .and()
                .eq("lang", lang);

            PreparedQuery<Location> preparedQuery = locationQueryBuilder.prepare();
            return locationDao.query( preparedQuery );

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on getAllLocationsByCity()" );
            exception.printStackTrace();

        }

        // default state - return nothing
        return null;

    }

    /**
     * hasLocationForCityId
     *
     * Looks up if any location in app matches cityId that was passed and has podcasts
     * matching the given isSocial state.
     *
     * @param cityId int
     * @param isSocial Boolean
     */
    public Boolean hasLocationForCityId(int cityId, Boolean isSocial) {

        Support.notifyBugsnag("LocationRepository", "hasLocationForCityId()");

        // try to fetch the locations of the city
        try {

            // get language
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            // fall back to English for unsupported languages
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

                lang = "en";

            }

            // create new QueryBuilder, set WHERE clause to find active locations in selected lang
            // for selected city_id
            QueryBuilder<Location, Long> locationQueryBuilder = locationDao.queryBuilder();
            locationQueryBuilder
                .where()
                .eq("city_id", cityId)
                .and()
                .eq("lang", lang)
                .and()
                .eq("is_active", 1);

            PreparedQuery<Location> preparedQuery = locationQueryBuilder.prepare();
            List<Location> locations = locationDao.query( preparedQuery );

            boolean cityRelatedFound = false;

            // check if the city has at least one location that matches the given isSocial parameter
            if (locations.size() > 0) {

                // Stops at the first location with a podcast in the requested social state. An
                // empty city returns false without creating a PodcastRepository.
                PodcastRepository podcastRepository = new PodcastRepository();

                for (Location location : locations) {

                    if (podcastRepository.hasSocialState(location.getId(), isSocial)) {

                        cityRelatedFound = true;
                        break;

                    }

                }

            }

            return cityRelatedFound;

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on hasLocationForCityId()" );
            exception.printStackTrace();

        }

        // False covers both "no matching location" and a failed query.
        return false;

    }

    /**
     * isFullySocial
     *
     * Checks for a specific location if it contains no podcast of the user with isSocial = false.
     *
     * @param locationId int
     */
    public Boolean isFullySocial(int locationId) {

        // get language
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());

        // fall back to English for unsupported languages
        if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

            lang = "en";

        }

        // try to select the podcasts
        try {

            // Looks for at most one active, non-social podcast of the current user at this
            // location, which is why LIMIT 0,1 is enough. The language is taken from the
            // podcast_user row. getUser().getId() is evaluated while the string is built, so a
            // stored user is required.
            String queryStatement =
                "SELECT podcasts.id " +
                "FROM podcast_user, podcasts, locations " +
                "WHERE podcast_user.lang = '" + lang + "' " +
                "AND podcast_user.user_id = " + PreferencesManager.getInstance().getUser().getId() + " " +
                "AND podcasts.is_active = 1 " +
                "AND podcasts.id = podcast_user.podcast_id " +
                "AND locations.id = podcasts.location_id " +
                "AND locations.id = " + locationId + " " +
                "AND podcasts.is_social = 0 " +
                "ORDER BY podcasts.sort " +
                "LIMIT 0,1";

            // The projection selects only podcasts.id, so the first column is the whole row.
            RawRowMapper<String> rawRowMapper = new RawRowMapper<String>() {

                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {

                    // on this projection only one column will be returned
                    return resultColumns[0];

                }

            };

            // An empty result counts as fully social. This includes a location where the user has
            // no podcasts at all.
            GenericRawResults<String> rawResults = locationDao.queryRaw(queryStatement, rawRowMapper);

            // check if there is at least one non-social podcast
            if (rawResults.getResults().size() == 0) {

                // no non-social podcast = fully social
                return true;

            } else {

                // there is at least one non-social audio file... = not fully social!
                return false;

            }

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on isFullySocial()" );
            exception.printStackTrace();

        }

        // Reached only after an SQLException, and it looks the same to callers as "not fully
        // social".
        return false;

    }

    /**
     * fetchSocialLocationsForCity
     *
     * Returns the ids of the locations of a city that have social podcasts of the user.
     *
     * @param cityId int
     */
    public List<Integer> fetchSocialLocationsForCity(int cityId) {

        // get language
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());

        // fall back to English for unsupported languages
        if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

            lang = "en";

        }

        // try to select the locations
        try {

            // GROUP BY returns each location id once, even when the user has several social
            // podcasts there. The language filter is on podcast_user, as in isFullySocial.
            String queryStatement =
                "SELECT locations.id " +
                "FROM podcast_user, podcasts, locations " +
                "WHERE podcast_user.lang = '" + lang + "' " +
                "AND podcast_user.user_id = " + PreferencesManager.getInstance().getUser().getId() + " " +
                "AND podcasts.is_active = 1 " +
                "AND podcasts.id = podcast_user.podcast_id " +
                "AND locations.id = podcasts.location_id " +
                "AND podcasts.is_social = 1 " +
                "AND locations.city_id = " + cityId + " " +
                "GROUP BY locations.id";

            // The single selected column arrives as text and is parsed with Integer.valueOf.
            RawRowMapper<Integer> rawRowMapper = new RawRowMapper<Integer>() {

                @Override
                public Integer mapRow(String[] columnNames, String[] resultColumns) throws SQLException {

                    // on this projection only one column will be returned
                    return Integer.valueOf(resultColumns[0]);

                }

            };

            GenericRawResults<Integer> rawResults = locationDao.queryRaw(queryStatement, rawRowMapper);

            return rawResults.getResults();

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on isFullySocial()" );
            exception.printStackTrace();

        }

        // Null only after a failed query. No match gives an empty list.
        return null;

    }

    /**
     * fetchSocialLocationsForCityExcludingDownloads
     *
     * Returns the ids of the active locations of a city that have active social podcasts,
     * regardless of the podcasts of the user.
     *
     * @param cityId int
     */
    public List<Integer> fetchSocialLocationsForCityExcludingDownloads(int cityId) {

        // get language
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());

        // fall back to English for unsupported languages
        if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

            lang = "en";

        }

        // try to select the locations
        try {

            PreferencesManager.getInstance().getUser().getId();

            // There is no podcast_user join, so the result ignores which podcasts the user has.
            // The language filter applies to locations, and both locations and podcasts must be
            // active.
            String queryStatement =
                "SELECT locations.id " +
                "FROM podcasts, locations " +
                "WHERE locations.city_id = " + cityId + " " +
                "and locations.lang = '" + lang + "' " +
                "AND podcasts.is_active = 1 " +
                "and locations.is_active = 1 " +
                "AND locations.id = podcasts.location_id " +
                "AND podcasts.is_social = 1 " +
                "GROUP BY locations.id";

            RawRowMapper<Integer> rawRowMapper = new RawRowMapper<Integer>() {

                @Override
                public Integer mapRow(String[] columnNames, String[] resultColumns) throws SQLException {

                    // on this projection only one column will be returned
                    return Integer.valueOf(resultColumns[0]);

                }

            };

            GenericRawResults<Integer> rawResults = locationDao.queryRaw(queryStatement, rawRowMapper);

            return rawResults.getResults();

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on isFullySocial()" );
            exception.printStackTrace();

        }

        // Null only after a failed query.
        return null;

    }

    /**
     * isFullySocialForAroundMe
     *
     * Checks for a specific location if it contains no active podcast with isSocial = false.
     *
     * @param locationId int
     */
    public Boolean isFullySocialForAroundMe(int locationId) {

        // get language
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());

        // fall back to English for unsupported languages
        if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {

            lang = "en";

        }

        // try to select the podcasts
        try {

            // Unlike isFullySocial, this checks all active podcasts in podcasts.lang rather than
            // the user's. A location with no active podcast in that language counts as fully
            // social.
            String queryStatement =
                "SELECT podcasts.id " +
                "FROM podcasts, locations " +
                "WHERE podcasts.lang = '" + lang + "' " +
                "AND podcasts.is_active = 1 " +
                "AND locations.id = podcasts.location_id " +
                "AND locations.id = " + locationId + " " +
                "AND podcasts.is_social = 0 " +
                "ORDER BY podcasts.sort " +
                "LIMIT 0,1";

            RawRowMapper<String> rawRowMapper = new RawRowMapper<String>() {

                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {

                    // on this projection only one column will be returned
                    return resultColumns[0];

                }

            };

            GenericRawResults<String> rawResults = locationDao.queryRaw(queryStatement, rawRowMapper);

            return (rawResults.getResults().size() == 0);

        } catch (SQLException exception) {

            Logger.debug( "LocationRepository: SQLException on isFullySocialForAroundMe()" );
            exception.printStackTrace();

        }

        // False after an SQLException, which looks the same to callers as "not fully social".
        return false;

    }

}
