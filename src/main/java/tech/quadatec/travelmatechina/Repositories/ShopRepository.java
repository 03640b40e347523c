/*
 * Inserts, clears and looks up shop rows through an ORMLite DAO that the constructor takes from
 * the shared database helper. The methods rely on that DAO being set first. SQL errors are logged
 * and become a false or null return instead of an exception.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.Shop;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class ShopRepository
{
    /**
     * Stays null if the constructor could not get the DAO.
     */
    private Dao<Shop, Long> shopDao;

    public ShopRepository()
    {
        // Calls Support.notifyBugsnag with the class and method name before the database work.
        Support.notifyBugsnag("ShopRepository", "ShopRepository()");
        try
        {
            // instantiate the DAO to handle Shop with ID
            this.shopDao = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).getShopDao();
        }
        catch (SQLException e)
        {
            Logger.debug("ShopRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    public void truncateTable()
    {
        Support.notifyBugsnag("ShopRepository", "truncateTable()");
        try
        {
            // Clears the shops table by name. A failure is only logged.
            OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).truncateTable("shops");
        }
        catch (SQLException e)
        {
            Logger.debug("ShopRepository: CRITICAL - SQLException while truncating shops table.");
            e.printStackTrace();
        }
    }

    /**
     * True after a successful insert, false after a logged SQLException.
     */
    public Boolean createShop(Shop shop)
    {
        try
        {
            this.shopDao.create(shop);
            return true;
        }
        catch (SQLException e)
        {
            Logger.debug("ShopRepository: SQLException while creating a shop record.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the shop whose id equals shopId, or null when none matches or the query fails.
     */
    public Shop findShopById(int shopId)
    {
        try
        {
            //region get a shop from the table with the specified shop ID
            QueryBuilder<Shop, Long> queryBuilder = this.shopDao.queryBuilder();

            Where<Shop, Long> where = queryBuilder.where();
            where.eq("id", shopId);

            PreparedQuery<Shop> preparedQuery = queryBuilder.prepare();

            // queryForFirst gives null rather than throwing when no row matches.
            Shop shop = shopDao.queryForFirst(preparedQuery);
            //endregion

            return shop;
        }
        catch (SQLException e)
        {
            Logger.debug("CityRepository: SQLException while fetching a shop record.");
            e.printStackTrace();
            return null;
        }
    }
}
