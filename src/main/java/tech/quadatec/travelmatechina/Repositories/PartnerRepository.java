package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.Partner;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

/**
 * PartnerRepository
 *
 * PartnerRepository handles a partner in app
 */
public class PartnerRepository {

    /**
     * Stays null if the DAO lookup in the constructor throws. The methods below catch only
     * SQLException.
     */
    private Dao<Partner, Long> partnerDao;

    /**
     * PartnerRepository constructor
     *
     * Connects to data source in order to create partner objects.
     */
    public PartnerRepository() {

        Support.notifyBugsnag("PartnerRepository", "PartnerRepository()");

        try {

            // get a DAO for the partner object
            partnerDao = OpenHelperManager.getHelper( MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class ).getPartnerDao();

        } catch (SQLException exception) {

            Logger.debug( "PartnerRepository: CRITICAL - SQLException while creating objects." );
            exception.printStackTrace();

        }

    }

    /**
     * Truncate partners table
     */
    public void truncateTable() {

        Support.notifyBugsnag("PartnerRepository", "truncateTable()");

        try {

            // The table name must match the table the Partner DAO maps to.
            OpenHelperManager.getHelper(
                MainApplication.getContext(),
                QuadaTecOpenDatabaseHelper.class
            ).truncateTable("partners");

        } catch (SQLException exception) {

            Logger.debug( "PartnerRepository: CRITICAL - SQLException while truncating partners table." );
            exception.printStackTrace();

        }

    }

    /**
     * createPartner
     *
     * Create the partner in the database.
     *
     * @param partner Partner
     */
    public Boolean createPartner(Partner partner) {

        try {

            // Inserts without checking for an existing partner, so each successful call adds a
            // row.
            partnerDao.create(partner);
            return true;

        } catch (SQLException exception) {

            Logger.debug( "PromotionRepository: SQLException while creating a promotion record." );
            exception.printStackTrace();

        }

        return false;

    }

    /**
     * getPartners
     *
     * Get all partners
     *
     * @param mode int
     */
    public List<Partner> getPartners(int mode) {

        // try to fetch all available partners
        try {

            // create new QueryBuilder, sort all partners by sort
            QueryBuilder<Partner, Long> partnerQueryBuilder = partnerDao.queryBuilder();

            // There is no WHERE clause: every partner is returned, ordered by sort ascending.
            partnerQueryBuilder.orderBy("sort", true);

            PreparedQuery<Partner> preparedQuery = partnerQueryBuilder.prepare();

            return partnerDao.query( preparedQuery );

        } catch (SQLException exception) {

            // Null here means the query failed. An empty table gives an empty list.
            Logger.debug( "PartnerRepository: SQLException while fetching partners from DB." );
            exception.printStackTrace();

        }

        // default state - return nothing
        return null;

    }

    /**
     * findPartnerById
     *
     * Get a partner by its id
     *
     * @param id int
     */
    public Partner findPartnerById(int id) {

        // try to fetch the partner
        try {

            // create new QueryBuilder, set WHERE clause to find the partner with the given id
            QueryBuilder<Partner, Long> partnerQueryBuilder = partnerDao.queryBuilder();

            // The int id is compared with the id column, while the DAO itself is keyed by Long.
            partnerQueryBuilder.where().eq("id", id);

            PreparedQuery<Partner> preparedQuery = partnerQueryBuilder.prepare();

            // Null when no partner has this id, which looks the same to callers as a failed query.
            return partnerDao.queryForFirst(preparedQuery);

        } catch (SQLException exception) {

            Logger.debug( "PartnerRepository: SQLException while finding a partner by its ID from DB." );
            exception.printStackTrace();

        }

        // default state - return nothing
        return null;

    }

}
