/*
 * Stores and reads permission rows keyed by the pair of domain and action, through an ORMLite DAO
 * taken once from the shared database helper in the constructor. createPermission works as an
 * upsert: it looks up the pair and either inserts the given object or copies its fields onto the
 * stored row and updates that row. getPermission uses the same pair lookup to return the first
 * match. truncateTable empties the table through the helper. Each method catches SQLException and
 * logs it, and the value-returning ones then return false or null instead of throwing.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.Permission;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

/**
 * PermissionRepository
 *
 * PermissionRepository handles the permission object from and to the data source
 */
public class PermissionRepository {

    /**
     * DAO for the permission object
     */
    private Dao<Permission, Long> permissionDao;

    /**
     * PermissionRepository constructor
     */
    public PermissionRepository() {

        Support.notifyBugsnag("PermissionRepository", "PermissionRepository()");

        try {

            // get a DAO for the permission object
            permissionDao = OpenHelperManager.getHelper( MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class ).getPermissionDao();

        } catch (SQLException exception) {

            Logger.debug( "PermissionRepository: CRITICAL - SQLException while creating objects." );
            exception.printStackTrace();

        }

    }

    /**
     * createPermission
     *
     * @param permission     Permission object
     */
    public Boolean createPermission(Permission permission) {

        try {

            Permission existingPermission;

            // create new QueryBuilder, set WHERE
            QueryBuilder<Permission, Long> permissionsQueryBuilder = permissionDao.queryBuilder();
            // The match uses domain and action only, so value takes no part in identity. Saving
            // the same pair again replaces the stored value rather than adding a row, and
            // queryForFirst reads only one row even if several share the pair.
            permissionsQueryBuilder
                .where()
                .eq("domain", permission.getDomain())
                .and()
                .eq("action", permission.getAction());

            PreparedQuery<Permission> preparedQuery = permissionsQueryBuilder.prepare();

            // get existing permission
            existingPermission = permissionDao.queryForFirst(preparedQuery);

            // check if the permission exists in the database already or not
            if (existingPermission == null) {

                // permission does not exist in database. create...
                permissionDao.create( permission );

            } else {

                // permission exists in database. update...
                existingPermission.setDomain(permission.getDomain());
                // Domain and action are written back with the values they were just matched on, so
                // only value really changes. For example, a stored row with value 0 and an
                // incoming permission for the same pair with value 1 leaves the row at value 1.
                existingPermission.setAction(permission.getAction());
                existingPermission.setValue(permission.getValue());

                permissionDao.update(existingPermission);

            }

            // True means the create or the update ran without a SQLException; it does not tell
            // which of the two happened.
            return true;

        } catch (SQLException exception) {

            Logger.debug( "PermissionRepository: SQLException while creating a permission record." );
            exception.printStackTrace();

        }

        return false;

    }

    /**
     * Get a single permission item for the specified domain and action.
     */
    public Permission getPermission(String domain, String action) {

        try {

            Permission permission;

            // create new QueryBuilder, set WHERE
            QueryBuilder<Permission, Long> permissionsQueryBuilder = permissionDao.queryBuilder();
            // This is the same pair lookup as in createPermission, so it returns whatever
            // createPermission last stored for that domain and action.
            permissionsQueryBuilder
                .where()
                .eq("domain", domain)
                .and()
                .eq("action", action);

            PreparedQuery<Permission> preparedQuery = permissionsQueryBuilder.prepare();

            // get permission
            permission = permissionDao.queryForFirst(preparedQuery);

            // This is null when no row matches the pair, just as after a logged SQLException
            // below, so a caller cannot tell a missing permission from a failed query.
            return permission;

        } catch (SQLException exception) {

            Logger.debug( "PermissionRepository: SQLException while fetching a permission record." );
            exception.printStackTrace();

        }

        return null;

    }

    /**
     * Truncate permissions table
     */
    public void truncateTable() {

        Support.notifyBugsnag("PermissionRepository", "truncateTable()");

        try {

            // This clears every permission, so getPermission returns null for any pair until
            // createPermission stores them again.
            OpenHelperManager.getHelper(
                MainApplication.getContext(),
                QuadaTecOpenDatabaseHelper.class
            ).truncateTable("permissions");

        } catch (SQLException exception) {

            Logger.debug( "PermissionRepository: CRITICAL - SQLException while truncating permissions table." );
            exception.printStackTrace();

        }

    }

}
