/*
 * Reads and writes service rows through an ORMLite DAO that the constructor takes from the shared
 * database helper. The other methods all depend on that DAO being set. Queries are built, prepared
 * and then executed. Each SQLException is logged and turned into a fallback return value (false,
 * null) instead of being thrown.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.Service;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class ServiceRepository
{
    /**
     * Assigned only in the constructor and stays null if the helper throws.
     */
    private Dao<Service, Long> serviceDao;

    public ServiceRepository()
    {
        // Calls Support.notifyBugsnag with the class and method name before touching the database.
        Support.notifyBugsnag("ServiceRepository", "ServiceRepository()");
        try
        {
            // instantiate the DAO to handle Service with ID
            this.serviceDao = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).getServiceDao();
        }
        catch (SQLException e)
        {
            Logger.debug("ServiceRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Truncates the services table by name through the helper. Errors are only logged, with no
     * return value to report them.
     */
    public void truncateTable()
    {
        Support.notifyBugsnag("ServiceRepository", "truncateTable()");
        try
        {
            OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).truncateTable("services");
        }
        catch (SQLException e)
        {
            Logger.debug("ServiceRepository: CRITICAL - SQLException while truncating services table.");
            e.printStackTrace();
        }
    }

    /**
     * Returns true after Dao.create inserts the row, false when it throws SQLException.
     */
    public Boolean createService(Service service)
    {
        try
        {
            this.serviceDao.create(service);
            return true;
        }
        catch (SQLException e)
        {
            Logger.debug("ServiceRepository: SQLException while creating a service record.");
            e.printStackTrace();
            return false;
        }
    }

    public List<Service> getServices(int locationId)
    {
        try
        {
            // No where clause is added, so every service row is returned, ordered by sort.
            QueryBuilder<Service, Long> queryBuilder = this.serviceDao.queryBuilder();

            // order by ascending sort number, so 1 is first, always
            queryBuilder.orderBy("sort", true);

            // prepare SQL query to be executed
            PreparedQuery<Service> preparedQuery = queryBuilder.prepare();

            // execute the prepared query to get the services
            return this.serviceDao.query(preparedQuery);
        }
        catch (SQLException e)
        {
            Logger.debug("ServiceRepository: SQLException while fetching services from DB.");
            e.printStackTrace();
            // Returns null, not an empty list, when the query fails.
            return null;
        }
    }

    /**
     * Finds one service by the id column and gives null when none matches or the query throws.
     */
    public Service findServiceById(int loadedServiceId)
    {
        try
        {
            //region get a service from the table with the specified service ID
            QueryBuilder<Service, Long> queryBuilder = this.serviceDao.queryBuilder();

            Where<Service, Long> where = queryBuilder.where();
            where.eq("id", loadedServiceId);

            PreparedQuery<Service> preparedQuery = queryBuilder.prepare();

            // queryForFirst yields the first matching row or null.
            Service service = this.serviceDao.queryForFirst(preparedQuery);
            //endregion

            return service;
        }
        catch (SQLException e)
        {
            Logger.debug("ServiceRepository: SQLException while finding a service by its ID from DB.");
            e.printStackTrace();
            return null;
        }
    }
}
