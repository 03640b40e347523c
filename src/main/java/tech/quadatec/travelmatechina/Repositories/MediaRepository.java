package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.Media;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

/**
 * MediaRepository
 *
 * MediaRepository handles media attached to a specific parent
 */
public class MediaRepository {

    /**
     * Stays null if the DAO lookup in the constructor throws. The methods below catch only
     * SQLException.
     */
    private Dao<Media, Long> mediaDao;

    /**
     * MediaRepository constructor
     *
     * Connects to data source in order to create media objects.
     */
    public MediaRepository() {

        Support.notifyBugsnag("MediaRepository", "MediaRepository()");

        try {

            // get a DAO for the media object
            mediaDao = OpenHelperManager.getHelper( MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class ).getMediaDao();

        } catch (SQLException exception) {

            Logger.debug( "MediaRepository: CRITICAL - SQLException while creating objects." );
            exception.printStackTrace();

        }

    }

    /**
     * Truncate media table
     */
    public void truncateTable() {

        Support.notifyBugsnag("MediaRepository", "truncateTable()");

        try {

            // The table name must match the table the Media DAO maps to.
            OpenHelperManager.getHelper(
                MainApplication.getContext(),
                QuadaTecOpenDatabaseHelper.class
            ).truncateTable("media");

        } catch (SQLException exception) {

            Logger.debug( "MediaRepository: CRITICAL - SQLException while truncating media table." );
            exception.printStackTrace();

        }

    }

    /**
     * createMedia
     *
     * Create the media in the database.
     *
     * @param media Media
     */
    public Boolean createMedia(Media media) {

        try {

            // There is no lookup before the insert, unlike createLocation. Each successful call
            // adds a row, and a rejected insert returns false.
            mediaDao.create( media );
            return true;

        } catch (SQLException exception) {

            Logger.debug( "MediaRepository: SQLException while creating a media record." );
            exception.printStackTrace();

        }

        return false;

    }

    /**
     * getMediaForModel
     *
     * Get all active images related to a specific model (i.e. location)
     *
     * @param model String
     * @param modelId int
     */
    public List<Media> getMediaForModel(String model, int modelId) {

        // try to fetch the media of the model
        try {

            // create new QueryBuilder, set WHERE clause to find only active images of the given
            // model and sort by sort
            QueryBuilder<Media, Long> mediaQueryBuilder = mediaDao.queryBuilder();
            // Only active rows of the "images" collection are returned, in ascending sort order.
            // model is compared as an exact string, case included.
            mediaQueryBuilder
                .orderBy("sort", true)
                .where()
                .eq("model", model)
                .and()
                .eq("model_id", modelId)
                .and()
                .eq("collection", "images")
                .and()
                .eq("is_active", 1);

            PreparedQuery<Media> preparedQuery = mediaQueryBuilder.prepare();
            return mediaDao.query( preparedQuery );

        } catch (SQLException exception) {

            // Callers get null on failure and an empty list when nothing matches.
            Logger.debug( "MediaRepository: SQLException while fetching media for model from DB." );
            exception.printStackTrace();

        }

        // default state - return nothing
        return null;

    }

}
