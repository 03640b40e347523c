/*
 * Stores and looks up ApplicationSettings rows by their key column through an ORMLite DAO. The
 * constructor obtains the DAO from the shared database helper, and both methods depend on that DAO
 * field. Writing replaces any existing row with the same key, and reading returns the first row
 * for a key.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.ApplicationSettings;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class ApplicationSettingsRepository {

    /**
     * Set only in the constructor; if the SQLException branch there runs, it stays null for the
     * life of the object.
     */
    private Dao<ApplicationSettings, Long> applicationSettingsDao;

    /**
     * OpenHelperManager.getHelper returns the helper for the application context. A SQLException
     * while getting the DAO is only logged, and construction still completes.
     */
    public ApplicationSettingsRepository() {
        Support.notifyBugsnag("ApplicationSettingsRepository","ApplicationSettingsRepository()");
        try {
            QuadaTecOpenDatabaseHelper dbHelper = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);
            applicationSettingsDao = dbHelper.getApplicationSettingsDao();
        } catch (SQLException exc) {
            Logger.debug("ApplicationSettingsRepository: CRITICAL - SQLException while creating objects.");
            exc.printStackTrace();
        }
    }

    /**
     * Acts as an upsert by key. The first row with the same key is deleted and the passed object
     * is created in its place, so the stored row is exactly the passed object rather than a merge
     * of old and new values. The method returns false on any SQLException and true otherwise.
     */
    public Boolean createOrUpdateApplicationSettings(ApplicationSettings applicationSettings) {
        try {
            QueryBuilder<ApplicationSettings, Long> queryBuilder = applicationSettingsDao.queryBuilder();
            queryBuilder.where().eq("key", applicationSettings.getKey());
            PreparedQuery<ApplicationSettings> preparedQuery = queryBuilder.prepare();
            ApplicationSettings currentApplicationSettings = applicationSettingsDao.queryForFirst(preparedQuery);
            if(currentApplicationSettings == null) {
                applicationSettingsDao.create(applicationSettings);
            } else {
                applicationSettingsDao.delete(currentApplicationSettings);
                applicationSettingsDao.create(applicationSettings);
            }
        } catch (SQLException exc) {
            Logger.debug("ApplicationSettingsRepository: SQLException while creating an application settings record.");
            exc.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the first row whose key column equals key. It returns null both when no such row
     * exists and when a SQLException occurs, so callers cannot tell the two cases apart.
     */
    public ApplicationSettings getApplicationSettings(String key) {
        Support.notifyBugsnag("ApplicationSettingsRepository","getApplicationSettings()");
        try {
            // Get application settings from db.
            QueryBuilder<ApplicationSettings, Long> queryBuilder = applicationSettingsDao.queryBuilder();
            queryBuilder.where().eq("key", key);
            PreparedQuery<ApplicationSettings> preparedQuery = queryBuilder.prepare();
            return applicationSettingsDao.queryForFirst(preparedQuery);
        } catch (SQLException exc) {
            Logger.debug("ApplicationSettingsRepository: SQLException on getApplicationSettings()");
            exc.printStackTrace();
        }
        return null;
    }
}
