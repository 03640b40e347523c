/*
 * Reads and writes Country rows through an ORMLite DAO that the constructor takes once from the
 * shared QuadaTecOpenDatabaseHelper. The two localized queries reduce the requested language to
 * one of seven accepted codes, falling back to "en", then select rows whose lang column matches,
 * sorted by name. One of them also limits rows to a list of ISO codes. Inserts report failure as
 * false instead of throwing, so callers check the result rather than catching.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.Country;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

/**
 * Each repository wraps one ORMLite DAO taken from the shared QuadaTecOpenDatabaseHelper. Query
 * methods here return null when a SQLException occurs.
 */
public class CountryRepository {

    /**
     * Stays null if the helper throws in the constructor, and every method below uses it without a
     * null check.
     */
    private Dao<Country, Long> countryDao;

    public CountryRepository() {
        Support.notifyBugsnag("CountryRepository", "CountryRepository()");

        try {
            // OpenHelperManager hands back the shared, usage-counted helper instance, so these
            // repositories all work against the same database.
            QuadaTecOpenDatabaseHelper databaseHelper = OpenHelperManager.
                    getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);
            countryDao = databaseHelper.getCountriesDao();
        } catch (SQLException e) {
            Logger.debug("CountryRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Inserts the object as given, with no lookup for an existing row; a SQLException is logged
     * and turned into false.
     */
    public Boolean createCountry(Country objToSave) {
        try {
            countryDao.create(objToSave);
            return true;
        }
        catch (SQLException e) {
            Logger.debug("CountryRepository: SQLException while creating a country record.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns list of all country entries
     *
     * @return list of countries
     */
    public List<Country> getAllCountries() {
        Support.notifyBugsnag("CountryRepository", "getAllCountries()");

        try {
            // No filter and no ordering, so rows of every language come back in whatever order the
            // database yields them.
            return countryDao.queryForAll();
        } catch (SQLException e) {
            Logger.debug("CountryRepository: SQLException on getUserByEmail()");
            e.printStackTrace();
        }

        return null;
    }

    public List<Country> getAllCountriesLocalized(String countryLanguage) {
        Support.notifyBugsnag("CountryRepository", "getAllCountriesLocalized()");

        try {
            String languageCode;
            // Accepted codes pass through unchanged; any other value becomes "en". For example,
            // "pt" maps to "en", and so does "EN", because equals is case-sensitive. A null
            // language throws NullPointerException here, and it escapes, because only SQLException
            // is caught.
            if(
                    countryLanguage.equals("de") ||
                    countryLanguage.equals("en") ||
                    countryLanguage.equals("es") ||
                    countryLanguage.equals("fr") ||
                    countryLanguage.equals("it") ||
                    countryLanguage.equals("ru") ||
                    countryLanguage.equals("zh")
            ) {
                languageCode = countryLanguage;
            } else {
                languageCode = "en";
            }

            QueryBuilder<Country, Long> queryBuilder = countryDao.queryBuilder();
            // Builds WHERE lang = ? ORDER BY name ASC. Calling orderBy before where() is fine
            // because QueryBuilder assembles the clauses only at prepare().
            queryBuilder.orderBy("name", true).
                    where().
                    eq("lang", languageCode);

            PreparedQuery<Country> preparedQuery = queryBuilder.prepare();
            return countryDao.query(preparedQuery);

        } catch (SQLException e) {
            Logger.debug("CountryRepository: SQLException on getAllCountriesLocalized()");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Repeats the same seven-code fallback as getAllCountriesLocalized, so an accepted language
     * must be added to both lists.
     */
    public List<Country> getAllCountriesFromSetLocalized(List<String> isoCodes, String countryLanguage) {
        Support.notifyBugsnag("CountryRepository", "getAllCountriesFromSetLocalized()");

        try {
            String languageCode;
            if(
                    countryLanguage.equals("de") ||
                    countryLanguage.equals("en") ||
                    countryLanguage.equals("es") ||
                    countryLanguage.equals("fr") ||
                    countryLanguage.equals("it") ||
                    countryLanguage.equals("ru") ||
                    countryLanguage.equals("zh")
            ) {
                languageCode = countryLanguage;
            } else {
                languageCode = "en";
            }

            QueryBuilder<Country, Long> queryBuilder = countryDao.queryBuilder();
            // Both conditions must hold: iso_code is one of isoCodes and lang equals the resolved
            // code. Rows are sorted by name ascending.
            queryBuilder.orderBy("name", true).
                    where().
                    in("iso_code", isoCodes).
                    and().
                    eq("lang", languageCode);

            PreparedQuery<Country> preparedQuery = queryBuilder.prepare();
            return countryDao.query(preparedQuery);

        } catch (SQLException e) {
            Logger.debug("CountryRepository: SQLException on getAllCountriesFromSetLocalized()");
            e.printStackTrace();
        }

        return null;
    }
}
