/*
 * Stores one settings row per user through an ORMLite DAO taken from the shared database helper. A
 * write replaces any existing row for that user_id: the old row is deleted and the given object
 * inserted. A read returns the first row for the user. SQL errors are logged and become false or
 * null.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.UserSettings;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class UserSettingsRepository
{
    /**
     * Stays null if the constructor fails to get the DAO from the helper.
     */
    private Dao<UserSettings, Long> userSettingsDao;

    public UserSettingsRepository()
    {
        Support.notifyBugsnag("UserSettingsRepository", "UserSettingsRepository()");
        try
        {
            // instantiate the DAO to handle UserSettings with ID
            this.userSettingsDao = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).getUserSettingsDao();
        }
        catch (SQLException e)
        {
            Logger.debug("UserSettingsRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the row is written, whether newly created or replaced, and false on
     * SQLException.
     */
    public Boolean createOrUpdateUserSettings(UserSettings userSettings)
    {
        try
        {
            //region get the settings from the table with the specified user ID
            QueryBuilder<UserSettings, Long> queryBuilder = this.userSettingsDao.queryBuilder();

            // Existing settings are matched by user_id, not by the row's own id.
            Where<UserSettings, Long> where = queryBuilder.where();
            where.eq("user_id", userSettings.getUserId());

            PreparedQuery<UserSettings> preparedQuery = queryBuilder.prepare();

            // Null here means the user has no settings yet, which selects plain creation below.
            UserSettings userSettingsDb = userSettingsDao.queryForFirst(preparedQuery);
            //endregion

            // add the object to the userSettingsDao Dao, replacing any existing record
            if (userSettingsDb == null)
            {
                this.userSettingsDao.create(userSettings);
            }
            else
            {
                // Delete and re-insert stand in for an in-place update, so the stored row takes
                // every field, including its id, from the passed object. For example, user 7's old
                // row is removed and the new object is inserted.
                this.userSettingsDao.delete(userSettingsDb);
                // If create throws after the delete has run, the user's old settings are already
                // gone and the method returns false.
                this.userSettingsDao.create(userSettings);
            }

            return true;
        }
        catch (SQLException e)
        {
            Logger.debug("UserSettingsRepository: SQLException while creating a user settings record.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first settings row whose user_id equals userId, or null when none exists or the
     * query fails.
     */
    public UserSettings getUserSettings(int userId)
    {
        Support.notifyBugsnag("UserSettingsRepository", "getUserSettings()");
        try
        {
            QueryBuilder<UserSettings, Long> builder = userSettingsDao.queryBuilder();
            builder.where().eq("user_id", userId);
            PreparedQuery<UserSettings> query = builder.prepare();
            return userSettingsDao.queryForFirst(query);
        }
        catch (SQLException e)
        {
            Logger.debug("UserSettingsRepository: SQLException on getUserSettings()");
            e.printStackTrace();
            return null;
        }
    }
}
