/*
 * Reads and writes city rows, which are stored once per (id, lang) pair. It answers questions that
 * join cities with the locations, podcasts and podcast_user tables. Most methods first reduce the
 * app's current language to one of seven supported codes, falling back to "en", and filter every
 * table by that code. Several queries use the current user's id from PreferencesManager, so a user
 * must be stored there first. On SQLException, the list methods return null and the Boolean checks
 * return false. markCityForDownload passes the podcast ids it finds to PodcastRepository, which
 * marks them as needing download.
 */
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
import tech.quadatec.travelmatechina.Models.City;
import tech.quadatec.travelmatechina.Models.Location;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class CityRepository {

    /**
     * Obtained once in the constructor and used by every method except truncateTable, which asks
     * the helper directly.
     */
    private Dao<City, Long> cityDao;

    /**
     * Takes the city DAO from the shared helper. A SQLException is only logged, which leaves
     * cityDao null.
     */
    public CityRepository() {
        Support.notifyBugsnag("CityRepository", "CityRepository()");
        try {
            QuadaTecOpenDatabaseHelper dbHelper = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);
            cityDao = dbHelper.getCitiesDao();
        } catch (SQLException exc) {
            Logger.debug("CityRepository: CRITICAL - SQLException while creating objects.");
            exc.printStackTrace();
        }
    }

    /**
     * Fetches the helper again and asks it to truncate the table named "city". Failures are logged
     * and not reported to the caller.
     */
    public void truncateTable() {
        Support.notifyBugsnag("CityRepository", "truncateTable()");
        try {
            QuadaTecOpenDatabaseHelper dbHelper = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);
            dbHelper.truncateTable("city");
        } catch (SQLException exc) {
            Logger.debug("CityRepository: CRITICAL - SQLException while truncating cities table.");
            exc.printStackTrace();
        }
    }

    /**
     * Upserts by the pair (id, lang). A city that is not stored yet is inserted only when its
     * is_active is 1. For example, a new city with is_active 0 inserts nothing yet still returns
     * true. An existing row has every listed field overwritten, including is_active, so
     * deactivation reaches the stored row. The method returns false only on SQLException.
     */
    public Boolean createCity(City city, Boolean updateFree) {
        try {
            QueryBuilder<City, Long> queryBuilder = cityDao.queryBuilder();
            queryBuilder.where().eq("id", city.getId())
                    .and().eq("lang", city.getLang());
            PreparedQuery<City> preparedQuery = queryBuilder.prepare();
            City currentCity = cityDao.queryForFirst(preparedQuery);
            if (currentCity == null) {
                if(city.getIsActive() == 1) {
                    cityDao.create(city);
                }
            } else {
                currentCity.setId(city.getId());
                currentCity.setCountryCode(city.getCountryCode());
                currentCity.setName(city.getName());
                currentCity.setDescription(city.getDescription());
                currentCity.setImage(city.getImage());
                currentCity.setIsActive(city.getIsActive());
                currentCity.setLang(city.getLang());
                currentCity.setShareLink(city.getShareLink());
                currentCity.setMusementLink(city.getMusementLink());
                currentCity.setIsComingSoon(city.getIsComingSoonRaw());
                // When updateFree is false, the stored is_free value stays as it was while the
                // other fields are refreshed.
                if(updateFree) {
                    currentCity.setIsFree(city.getIsFree());
                }
                cityDao.update(currentCity);
            }
        } catch (SQLException exc) {
            Logger.debug("CityRepository: SQLException while creating a city record.");
            exc.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * locale must be non-null. No is_active filter is applied here. Each city costs one extra
     * location query to drop cities that have no active location. Returns null on SQLException,
     * unlike an empty list when nothing matches.
     */
    public List<City> getAllCitiesByISOLocalized(String countryCode, String locale, Boolean withSocial) {
        Support.notifyBugsnag("CityRepository", "getAllCitiesByISOLocalized()");
        try {
            // Unlike the other methods, the language comes from the locale argument. Any value
            // outside the seven codes, such as "pt", falls back to "en".
            String lang = "en";
            if(
                    locale.equals("de") ||
                            locale.equals("en") ||
                            locale.equals("es") ||
                            locale.equals("fr") ||
                            locale.equals("it") ||
                            locale.equals("ru") ||
                            locale.equals("zh")) {
                lang = locale;
            }
            QueryBuilder<City, Long> queryBuilder = cityDao.queryBuilder();
            queryBuilder.orderBy("name", true)
                    .where()
                    .eq("country_code", countryCode)
                    .and()
                    .eq("lang", lang);
            PreparedQuery<City> preparedQuery = queryBuilder.prepare();
            List<City> cities = cityDao.query(preparedQuery);

            LocationRepository locationRepository = new LocationRepository();
            List<City> citiesFinal = new ArrayList<>();
            for(City city : cities) {
                // withSocial is passed through unchanged to the location check, which decides
                // whether social content counts.
                Boolean hasLocation = locationRepository.hasLocationForCityId(city.getId(), withSocial);
                if(hasLocation) {
                    citiesFinal.add(city);
                }
            }

            return citiesFinal;
        } catch (SQLException exc) {
            Logger.debug("CityRepository: SQLException on getAllCitiesByISOLocalized()");
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Selects the active cities in countryCode for the current language that have at least one
     * location in that language, where that location has at least one podcast in the same
     * language, sorted by name. Only countryCode is bound as the ? parameter; lang is inserted
     * into the SQL text after being reduced to one of the seven codes. Because the catch is for
     * Exception, any failure returns null.
     */
    public List<City> getAllCitiesByISO(String countryCode) {
        Support.notifyBugsnag("CityRepository", "getAllCitiesByISO()");
        try {
            String lang = LocaleHelper.getLanguage(MainApplication.getContext());
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {
                lang = "en";
            }

            List<City> citiesFinal = new ArrayList<>();

            String rawQuery = "SELECT * FROM cities WHERE id IN (SELECT city_id FROM locations WHERE lang = '" + lang + "' AND id IN (SELECT location_id FROM podcasts WHERE lang = '" + lang + "' GROUP BY location_id) GROUP BY city_id) AND is_active = 1 AND country_code = ? AND lang = '" + lang + "' ORDER BY name";
            // getRawRowMapper maps each row into a City by column name. The untyped
            // GenericRawResults hands back Objects, which is why each one is cast.
            GenericRawResults results = cityDao.queryRaw(rawQuery, cityDao.getRawRowMapper(), countryCode);
            for(Object result : results) {
                City city = (City) result;
                citiesFinal.add(city);
            }
            results.close();
            return citiesFinal;

        } catch (Exception exc) {
            Logger.debug("CityRepository: SQLException on getAllCitiesByISO()");
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * The language comes from MainActivity.mainActivity rather than the application context, so
     * that field must be set before this is called. Several locations in the same city add
     * repeated ids, but IN matches each city row once. No is_active filter is applied to the
     * cities.
     */
    public List<City> getAllCitiesByLocationSet(List<Location> locations) {
        Support.notifyBugsnag("CityRepository", "getAllCitiesByLocationSet()");
        try {
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {
                lang = "en";
            }
            List<Integer> requestedCities = new ArrayList<>();
            for(Location location : locations) {
                requestedCities.add(location.getCityId());
            }
            QueryBuilder<City, Long> queryBuilder = cityDao.queryBuilder();
            queryBuilder.orderBy("name", true)
                    .where()
                    .in("id", requestedCities)
                    .and()
                    .eq("lang", lang);
            PreparedQuery<City> preparedQuery = queryBuilder.prepare();
            return cityDao.query(preparedQuery);
        } catch (SQLException exc) {
            Logger.debug("CityRepository: SQLException on getAllCitiesByLocationSet()");
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same podcast-backed filter as getAllCitiesByISO, but over all countries. It also
     * lets in any active city with is_coming_soon = 1 even when that city has no podcasts. Results
     * are sorted by name, and any exception returns null.
     */
    public List<City> getAllCities() {
        Support.notifyBugsnag("CityRepository", "getAllCities()");
        try {
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {
                lang = "en";
            }

            List<City> citiesFinal = new ArrayList<>();

            String rawQuery = "SELECT * FROM cities WHERE (id IN (SELECT city_id FROM locations WHERE lang = '" + lang + "' AND id IN (SELECT location_id FROM podcasts WHERE lang = '" + lang + "' GROUP BY location_id) GROUP BY city_id) OR is_coming_soon = 1) AND is_active = 1 AND lang = '" + lang + "' ORDER BY name";
            GenericRawResults results = cityDao.queryRaw(rawQuery, cityDao.getRawRowMapper());
            for(Object result : results) {
                City city = (City) result;
                citiesFinal.add(city);
            }
            results.close();
            return citiesFinal;
        } catch (Exception exc) {
            Logger.debug("CityRepository: SQLException on getAllCities()");
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Returns one country_code per qualifying city row, not a distinct set, in city-name order.
     * Three cities in the same country yield that code three times. The filter is the same
     * podcast-backed, active and language-matched one as getAllCitiesByISO.
     */
    public List<String> fetchAllCitiesISO() {
        Support.notifyBugsnag("CityRepository", "fetchAllCitiesISO()");
        try {
            String lang = LocaleHelper.getLanguage(MainApplication.getContext());
            if(
                    !lang.equals("de") &&
                            !lang.equals("en") &&
                            !lang.equals("es") &&
                            !lang.equals("fr") &&
                            !lang.equals("it") &&
                            !lang.equals("ru") &&
                            !lang.equals("zh")) {
                lang = "en";
            }

            GenericRawResults<String> rawResults =
                    cityDao.queryRaw("SELECT country_code FROM cities WHERE id IN (SELECT city_id FROM locations WHERE lang = '" + lang + "' AND id IN (SELECT location_id FROM podcasts WHERE lang = '" + lang + "' GROUP BY location_id) GROUP BY city_id) AND is_active = 1 AND lang = '" + lang + "' ORDER BY name",
                            new RawRowMapper<String>() {
                                // The query selects a single column, so the first column of each
                                // row is the whole value.
                                public String mapRow(String[] columnNames, String[] resultColumns) {
                                    return resultColumns[0];
                                }
                            });
            return rawResults.getResults();
        } catch (SQLException exc) {
            Logger.debug("CityRepository: SQLException on fetchAllCitiesISO()");
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the podcasts in the city's locations, in the current language, that have no
     * podcast_user row for the current user, and marks them DOWNLOAD_STATUS_NEEDS_DOWNLOAD through
     * PodcastRepository. The user_id test sits in the LEFT JOIN's ON clause so that rows belonging
     * to other users never count as downloaded. If it were in WHERE, the IS NULL test could match
     * nothing.
     */
    public void markCityForDownload(int cityId, Boolean social, Boolean checkDownloaded) {
        try {

            String lang = LocaleHelper.getLanguage(MainApplication.getContext());
            if(
                    !lang.equals("de") &&
                            !lang.equals("en") &&
                            !lang.equals("es") &&
                            !lang.equals("fr") &&
                            !lang.equals("it") &&
                            !lang.equals("ru") &&
                            !lang.equals("zh")) {
                lang = "en";
            }

            // Converts the social flag to the 1/0 form compared against podcasts.is_social.
            String isSocialValue = (social.booleanValue()) ? "1" : "0";
            int localUserId = PreferencesManager.getInstance().getUser().getId();
            String rawQuery =
                    "SELECT podcasts.id " +
                            "FROM podcasts LEFT JOIN podcast_user ON podcasts.id = podcast_user.podcast_id AND podcast_user.user_id = " + localUserId + ", locations " +
                            "WHERE podcasts.lang = '" + lang + "' " +
                            "AND podcasts.is_social = " + isSocialValue + " " +
                            "AND locations.city_id = " + cityId + " " +
                            "AND podcasts.location_id = locations.id " +
                            "AND podcast_user.podcast_id IS NULL";
            // When checkDownloaded is true, the query is replaced by one without the is_social
            // condition. Missing podcasts of both kinds are then marked, and the social argument
            // is ignored.
            if(checkDownloaded.booleanValue()) {
                rawQuery = "SELECT podcasts.id " +
                           "FROM podcasts LEFT JOIN podcast_user ON podcasts.id = podcast_user.podcast_id " +
                                "AND podcast_user.user_id = " + localUserId + ", " +
                                "locations " +
                           "WHERE podcasts.lang = '" + lang + "' " +
                                "AND locations.city_id = " + cityId + " " +
                                "AND podcasts.location_id = locations.id " +
                                "AND podcast_user.podcast_id IS NULL";
            }
            GenericRawResults<String> rawResults =
                    cityDao.queryRaw(
                            rawQuery,
                            new RawRowMapper<String>() {
                                public String mapRow(String[] columnNames, String[] resultColumns) {
                                    return resultColumns[0];
                                }
                            });
            PodcastRepository podcastRepository = new PodcastRepository();
            // The ids arrive as strings, straight from the first result column.
            podcastRepository.setPodcastDownloadStatusForSetOfIds(rawResults.getResults(), Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD);
        } catch (SQLException exc) {
            Logger.debug("CityRepository: SQLException on fetchAllCitiesISOWithSocialFlag()");
            exc.printStackTrace();
        }
    }

    /**
     * Returns true when the current user has no podcast_user row, in the current language, for an
     * active non-social podcast in this city. LIMIT 0,1 caps the result at one row, because only
     * emptiness is tested. A SQLException returns false, the same as "not fully social".
     */
    public Boolean isFullySocial(int city_id) {
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());
        if(
                !lang.equals("de") &&
                        !lang.equals("en") &&
                        !lang.equals("es") &&
                        !lang.equals("fr") &&
                        !lang.equals("it") &&
                        !lang.equals("ru") &&
                        !lang.equals("zh")) {
            lang = "en";
        }
        try {

            int localUserId = PreferencesManager.getInstance().getUser().getId();
            String rawQuery =   "SELECT podcasts.id " +
                                "FROM podcast_user, podcasts, locations, cities " +
                                "WHERE podcast_user.lang = '" + lang + "' " +
                                "AND podcast_user.user_id = " + localUserId + " " +
                                "AND podcasts.id = podcast_user.podcast_id " +
                                "AND locations.id = podcasts.location_id " +
                                "AND locations.city_id = " + city_id + " " +
                                "AND podcasts.is_social = 0 " +
                                "AND podcasts.is_active = 1 " +
                                "GROUP BY locations.id " +
                                "LIMIT 0,1";
            GenericRawResults<String> rawResults =
                    cityDao.queryRaw(
                            rawQuery,
                            new RawRowMapper<String>() {
                                public String mapRow(String[] columnNames, String[] resultColumns) {
                                    return resultColumns[0];
                                }
                            });
            List<String> idSet = rawResults.getResults();
            return idSet.size() == 0;
        } catch (SQLException exc) {
            Logger.debug("CityRepository: SQLException on isFullySocial()");
            exc.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the city has no active non-social podcast in the current language,
     * whatever the user has downloaded. Only an empty result matters, so duplicate rows from
     * several cities rows per id do not change the answer. It returns false on SQLException.
     */
    public Boolean isFullySocialForAvailableCities(int city_id) {
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());
        if(
                !lang.equals("de") &&
                        !lang.equals("en") &&
                        !lang.equals("es") &&
                        !lang.equals("fr") &&
                        !lang.equals("it") &&
                        !lang.equals("ru") &&
                        !lang.equals("zh")) {
            lang = "en";
        }
        try {
            int localUserId = PreferencesManager.getInstance().getUser().getId();
            String rawQuery =
                    "SELECT podcasts.id " +
                    "FROM podcasts, locations, cities " +
                    "WHERE podcasts.lang = '" + lang + "' " +
                    "AND cities.id = locations.city_id " +
                    "AND locations.id = podcasts.location_id " +
                    "AND locations.city_id = " + city_id + " " +
                    "AND podcasts.is_active = 1 " +
                    "AND podcasts.is_social = 0";
            GenericRawResults<String> rawResults =
                    cityDao.queryRaw(
                            rawQuery,
                            new RawRowMapper<String>() {
                                public String mapRow(String[] columnNames, String[] resultColumns) {
                                    return resultColumns[0];
                                }
                            });
            List<String> idSet = rawResults.getResults();
            return idSet.size() == 0;
        } catch (SQLException exc) {
            Logger.debug("CityRepository: SQLException on isFullySocial()");
            exc.printStackTrace();
        }
        return false;
    }

    /**
     * Counts the active podcasts whose is_social equals isSocial, inside the active city row for
     * the current language. COUNT(*) yields one row: "3" parses to 3 and gives true, while "0"
     * gives false. Any other row count, or a SQLException, gives false. isSocial is compared
     * numerically with the column, so 0 or 1 are the values that match stored flags.
     */
    public Boolean hasPodcastsByType(int city_id, int isSocial) {
        String lang = LocaleHelper.getLanguage(MainApplication.getContext());
        if(
                !lang.equals("de") &&
                        !lang.equals("en") &&
                        !lang.equals("es") &&
                        !lang.equals("fr") &&
                        !lang.equals("it") &&
                        !lang.equals("ru") &&
                        !lang.equals("zh")) {
            lang = "en";
        }
        try {
            int localUserId = PreferencesManager.getInstance().getUser().getId();
            String rawQuery =
                    "SELECT COUNT(*) " +
                    "FROM podcasts, locations, cities " +
                    "WHERE podcasts.lang = '" + lang + "' " +
                    "AND cities.lang = '" + lang + "' " +
                    "AND cities.id = locations.city_id " +
                    "AND locations.id = podcasts.location_id " +
                    "AND locations.city_id = " + city_id + " " +
                    "AND podcasts.is_active = 1 " +
                    "AND cities.is_active = 1 AND " +
                    "podcasts.is_social = " + isSocial;
            GenericRawResults<String> rawResults =
                    cityDao.queryRaw(
                            rawQuery,
                            new RawRowMapper<String>() {
                                public String mapRow(String[] columnNames, String[] resultColumns) {
                                    return resultColumns[0];
                                }
                            });
            List<String> idSet = rawResults.getResults();
            if(idSet.size() == 1) {
                int count = Integer.valueOf(idSet.get(0));
                return count > 0;
            }
        } catch (SQLException exc) {
            Logger.debug("CityRepository: SQLException on isFullySocial()");
            exc.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the city row with this id in the current language. It returns null both when that
     * language has no row for the id and on SQLException.
     */
    public City findCity(int cityId) {
        Support.notifyBugsnag("CityRepository", "findCity()");
        try {
            String lang = LocaleHelper.getLanguage(MainApplication.getContext());
            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh")) {
                lang = "en";
            }
            QueryBuilder<City, Long> queryBuilder = cityDao.queryBuilder();
            queryBuilder.where()
                    .eq("id", cityId)
                    .and()
                    .eq("lang", lang);
            PreparedQuery<City> preparedQuery = queryBuilder.prepare();
            return cityDao.queryForFirst(preparedQuery);
        } catch (SQLException exc) {
            Logger.debug("CityRepository: SQLException on findCity()");
            exc.printStackTrace();
        }
        return null;
    }
}
