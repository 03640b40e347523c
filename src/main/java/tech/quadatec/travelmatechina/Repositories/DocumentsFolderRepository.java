/*
 * Keeps the local documents_folders table in step with incoming folder data through an ORMLite DAO
 * taken from the shared helper. createDocumentsFolder acts as an upsert keyed on the folder's pin:
 * it inserts an unknown pin, and for a known pin it overwrites the stored row's pin, title and
 * code. The table can be truncated by name, listed newest first, or searched for a single folder
 * by id.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.DocumentsFolder;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class DocumentsFolderRepository {

    /**
     * Left null if the helper throws during construction.
     */
    private Dao<DocumentsFolder, Long> documentsFolderDao;

    public DocumentsFolderRepository() {
        Support.notifyBugsnag("DocumentsFolderRepository", "DocumentsFolderRepository()");

        try {
            QuadaTecOpenDatabaseHelper databaseHelper = OpenHelperManager.
                    getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);

            documentsFolderDao = databaseHelper.getDocumentsFolderDao();
        } catch (SQLException e) {
            Logger.debug("DocumentsFolderRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Clears all entries stored in table.
     */
    public void truncateTable() {

        Support.notifyBugsnag("DocumentsFolderRepository", "truncateTable()");

        try {
            QuadaTecOpenDatabaseHelper databaseHelper = OpenHelperManager.
                    getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);
            databaseHelper.truncateTable("documents_folders");
        } catch (SQLException e) {

            Logger.debug("DocumentsFolderRepository: CRITICAL - SQLException while truncating documents_folders table.");
            e.printStackTrace();
        }
    }

    /**
     * Returns true both for an insert and for an update; false only after a SQLException.
     */
    public Boolean createDocumentsFolder(DocumentsFolder objToSave) {
        try {

            // Check if record exists.
            QueryBuilder<DocumentsFolder, Long> queryBuilder = documentsFolderDao.queryBuilder();
            // The pin is the match key. If several rows share a pin, queryForFirst returns just
            // one of them, and only that row is updated.
            queryBuilder.where().eq("pin", objToSave.getPin());

            PreparedQuery<DocumentsFolder> preparedQuery = queryBuilder.prepare();
            DocumentsFolder documentsFolder = documentsFolderDao.queryForFirst(preparedQuery);

            // An unknown pin inserts objToSave itself, including its own id and other fields.
            if(documentsFolder == null) {
                documentsFolderDao.create(objToSave);
            } else {
                // Only pin, title and code are copied onto the stored row. Its other columns keep
                // their stored values, and objToSave is not written. The pin is already equal,
                // because the row was found by it.
                documentsFolder.setPin(objToSave.getPin());
                documentsFolder.setTitle(objToSave.getTitle());
                documentsFolder.setCode(objToSave.getCode());

                documentsFolderDao.update(documentsFolder);
            }

            return true;
        }
        catch (SQLException e) {
            Logger.debug("DocumentsFolderRepository: SQLException while creating a documents folder record.");
            e.printStackTrace();
            return false;
        }
    }

    public List<DocumentsFolder> getAllDocumentsFolders() {
        try {

            QueryBuilder<DocumentsFolder, Long> queryBuilder = documentsFolderDao.queryBuilder();
            // Returns all folders with no filter, most recently updated first.
            queryBuilder.orderBy("updated_at", false);

            PreparedQuery<DocumentsFolder> preparedQuery = queryBuilder.prepare();
            return documentsFolderDao.query(preparedQuery);

        } catch (SQLException e) {
            Logger.debug("DocumentsFolderRepository: SQLException while fetching documents folders from DB.");
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public DocumentsFolder getDocumentsFolder(int documentsFolderId) {
        try {

            QueryBuilder<DocumentsFolder, Long> queryBuilder = documentsFolderDao.queryBuilder();
            // Matches the id column; queryForFirst returns null when no row matches, so a null
            // result means either not found or a logged SQLException.
            queryBuilder.where().eq("id", documentsFolderId);

            PreparedQuery<DocumentsFolder> preparedQuery = queryBuilder.prepare();
            return documentsFolderDao.queryForFirst(preparedQuery);

        } catch (SQLException e) {
            Logger.debug("DocumentsFolderRepository: SQLException while fetching documents folders from DB.");
            e.printStackTrace();
        }

        return null;
    }

}
