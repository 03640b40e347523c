package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

/**
 * Stores user records. Apart from resetLastSyncTime, changes to a stored user are written as a
 * delete followed by a create, not an in-place update.
 */
public class UserRepository
{
    private Dao<User, Long> userDao;

    public UserRepository()
    {
        Support.notifyBugsnag("UserRepository", "UserRepository()");
        // On failure userDao stays null and the exception is only logged.
        try
        {
            // instantiate the DAO to handle User with ID
            this.userDao = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).getUserDao();
        }
        catch (SQLException e)
        {
            Logger.debug("UserRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Returns false instead of throwing when the insert fails.
     */
    public Boolean createUser(User user)
    {
        Support.notifyBugsnag("UserRepository", "createUser()");
        try
        {
            // add the object to the userDao Dao
            this.userDao.create(user);
            return true;
        }
        catch (SQLException e)
        {
            Logger.debug("UserRepository: SQLException while creating a user record.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Exact match on email. Gives null when no user has it or when the query fails.
     */
    public User getUserByEmail(String email)
    {
        Support.notifyBugsnag("UserRepository", "getUserByEmail()");
        try
        {
            //region get a user from the table with the specified email
            QueryBuilder<User, Long> queryBuilder = this.userDao.queryBuilder();

            Where<User, Long> where = queryBuilder.where();
            where.eq("email", email);

            PreparedQuery<User> preparedQuery = queryBuilder.prepare();

            User user = userDao.queryForFirst(preparedQuery);
            //endregion

            return user;
        }
        catch (SQLException e)
        {
            Logger.debug("UserRepository: SQLException on getUserByEmail()");
            e.printStackTrace();
            return null;
        }
    }

    public Boolean updateUser(User user)
    {
        Support.notifyBugsnag("UserRepository", "updateUser()");
        try
        {
            // delete if already exist
            QueryBuilder<User, Long> queryBuilder = this.userDao.queryBuilder();
            queryBuilder.where().eq("id", user.getId());

            // The stored server time wins over the one in the passed user, so saving a profile
            // does not reset the sync marker. Without a stored row, the passed time is kept.
            User userToDelete = queryBuilder.queryForFirst();

            //region Preserve the time of the last synchronization
            if (userToDelete != null)
                user.setServerTime(userToDelete.getServerTime());
            //endregion

            this.userDao.delete(userToDelete);

            // add the object to the userDao Dao
            this.userDao.create(user);
            return true;
        }
        catch (SQLException e)
        {
            Logger.debug("UserRepository: SQLException while updating the user record.");
            e.printStackTrace();
            return false;
        }
    }

    public void setLastSyncTime(int userId, String time)
    {
        Support.notifyBugsnag("UserRepository", "setLastSyncTime()");
        try
        {
            // The whole row is rewritten, deleted and then re-created with the new server time.
            // Without a stored row (the guest) there is nothing to keep the time in.
            QueryBuilder<User, Long> queryBuilder = this.userDao.queryBuilder();
            queryBuilder.where().eq("id", userId);

            User user = queryBuilder.queryForFirst();
            if (user == null)
                return;

            //region Set the time of the last synchronization
            user.setServerTime(time);
            //endregion

            this.userDao.delete(user);

            // add the object to the userDao Dao
            this.userDao.create(user);
        }
        catch (SQLException e)
        {
            Logger.debug("UserRepository: SQLException while updating the user record.");
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored server time, or null when no row has the id or the query fails.
     */
    public String getLastSyncTime(int userId)
    {
        Support.notifyBugsnag("UserRepository", "getLastSyncTime()");
        try
        {
            QueryBuilder<User, Long> queryBuilder = this.userDao.queryBuilder();
            queryBuilder.where().eq("id", userId);

            User user = queryBuilder.queryForFirst();

            //region Read the time of the last synchronization
            return user == null ? null : user.getServerTime();
            //endregion
        }
        catch (SQLException e)
        {
            Logger.debug("UserRepository: SQLException while updating the user record.");
            e.printStackTrace();
            return null;
        }
    }

    public void resetLastSyncTime(int userId)
    {
        Support.notifyBugsnag("UserRepository", "resetLastSyncTime()");
        try
        {
            QueryBuilder<User, Long> queryBuilder = this.userDao.queryBuilder();
            queryBuilder.where().eq("id", userId);

            // Sets the server time to an empty string and updates the row in place instead of
            // re-creating it. Without a stored row there is no time to reset.
            User user = queryBuilder.queryForFirst();
            if (user == null)
                return;

            //region Reset the time of the last synchronization
            user.setServerTime("");
            //endregion

            this.userDao.update(user);
        }
        catch (SQLException e)
        {
            Logger.debug("UserRepository: SQLException while resetting last sync time.");
            e.printStackTrace();
        }
    }
}
