/*
 * Reads and writes promotion rows through an ORMLite DAO that the constructor takes from the
 * shared database helper. Every other method uses that DAO, so the constructor must succeed first.
 * Lookups build a query, prepare it and run it. Each SQLException is caught and logged, and the
 * caller sees a fallback value instead of an exception.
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
import tech.quadatec.travelmatechina.Models.Promotion;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class PromotionRepository
{
    /**
     * Set once in the constructor and stays null if getting the DAO failed.
     */
    private Dao<Promotion, Long> promotionDao;

    public PromotionRepository()
    {
        // Calls Support.notifyBugsnag with the class and method name before any database work.
        Support.notifyBugsnag("PromotionRepository", "PromotionRepository()");
        try
        {
            // instantiate the DAO to handle Promotion with ID
            this.promotionDao = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).getPromotionDao();
        }
        catch (SQLException e)
        {
            Logger.debug("PromotionRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Clears the promotions table through the helper's truncateTable by table name. A failure is
     * only logged, so the caller cannot tell whether rows remain.
     */
    public void truncateTable()
    {
        Support.notifyBugsnag("PromotionRepository", "truncateTable()");
        try
        {
            OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).truncateTable("promotions");
        }
        catch (SQLException e)
        {
            Logger.debug("PromotionRepository: CRITICAL - SQLException while truncating promotions table.");
            e.printStackTrace();
        }
    }

    /**
     * Inserts one row through Dao.create and returns true, or false after logging when the insert
     * throws SQLException.
     */
    public Boolean createPromotion(Promotion promotion)
    {
        try
        {
            this.promotionDao.create(promotion);
            return true;
        }
        catch (SQLException e)
        {
            Logger.debug("PromotionRepository: SQLException while creating a promotion record.");
            e.printStackTrace();
            return false;
        }
    }

    public List<Promotion> getPromotions(int locationId)
    {
        try
        {
            // The builder gets no where clause, so the query returns every promotion row in sort
            // order.
            QueryBuilder<Promotion, Long> queryBuilder = this.promotionDao.queryBuilder();

            // order by ascending sort number, so 1 is first, always
            queryBuilder.orderBy("sort", true);

            // prepare SQL query to be executed
            PreparedQuery<Promotion> preparedQuery = queryBuilder.prepare();

            // execute the prepared query to get the promotions
            return this.promotionDao.query(preparedQuery);
        }
        catch (SQLException e)
        {
            Logger.debug("PromotionRepository: SQLException while fetching promotions from DB.");
            e.printStackTrace();
            // Null rather than an empty list on failure, so callers must check for null before
            // iterating.
            return null;
        }
    }

    /**
     * Looks up one promotion by its id column and returns null when no row matches or the query
     * fails.
     */
    public Promotion findPromotionById(int promotionId)
    {
        try
        {
            //region get a promotion from the table with the specified ID
            QueryBuilder<Promotion, Long> queryBuilder = this.promotionDao.queryBuilder();

            Where<Promotion, Long> where = queryBuilder.where();
            where.eq("id", promotionId);

            PreparedQuery<Promotion> preparedQuery = queryBuilder.prepare();

            // queryForFirst returns the first match or null, so an unknown id such as 999 gives
            // null, not an exception.
            Promotion promotion = this.promotionDao.queryForFirst(preparedQuery);
            //endregion

            return promotion;
        }
        catch (SQLException e)
        {
            Logger.debug("PromotionRepository: SQLException while finding a promotion by its ID from DB.");
            e.printStackTrace();
            return null;
        }
    }
}
