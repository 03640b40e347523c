/*
 * Stores and lists Document rows through an ORMLite DAO taken from the shared database helper at
 * construction. Documents are inserted one at a time, and the whole documents table can be cleared
 * through the helper by its table name. The list query returns the active documents attached to
 * one documents folder, newest first, and yields an empty list instead of null when the query
 * fails.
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
import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class DocumentRepository {

    /**
     * Left null when the constructor's SQLException branch runs.
     */
    private Dao<Document, Long> documentDao;

    public DocumentRepository() {
        Support.notifyBugsnag("DocumentRepository", "DocumentRepository()");

        try {
            QuadaTecOpenDatabaseHelper databaseHelper = OpenHelperManager.
                    getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);

            documentDao = databaseHelper.getDocumentDao();
        } catch (SQLException e) {
            Logger.debug("DocumentRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Clears all entries stored in table.
     */
    public void truncateTable() {

        Support.notifyBugsnag("DocumentRepository", "truncateTable()");

        try {
            // Truncation goes through the helper by table name rather than through the DAO, so
            // "documents" must match the table the DAO maps.
            QuadaTecOpenDatabaseHelper databaseHelper = OpenHelperManager.
                    getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);
            databaseHelper.truncateTable("documents");
        } catch (SQLException e) {

            Logger.debug("DocumentRepository: CRITICAL - SQLException while truncating documents table.");
            e.printStackTrace();
        }
    }

    /**
     * Plain insert with no duplicate check, unlike createDocumentsFolder; returns false after
     * logging a SQLException.
     */
    public Boolean createDocument(Document objToSave) {
        try {
            documentDao.create(objToSave);
            return true;
        }
        catch (SQLException e) {
            Logger.debug("DocumentRepository: SQLException while creating a document record.");
            e.printStackTrace();
            return false;
        }
    }

    public List<Document> getDocuments(int documentsFolderId) {
        try {

            QueryBuilder<Document, Long> queryBuilder = documentDao.queryBuilder();
            // Keeps rows whose model is "Document", model_id equals the folder id, collection is
            // "docs" and is_active is 1, ordered by updated_at descending so the newest comes
            // first.
            queryBuilder.orderBy("updated_at", false).where().eq("model", "Document").and().eq("model_id", documentsFolderId).and().eq("collection", "docs").and().eq("is_active", 1);

            PreparedQuery<Document> preparedQuery = queryBuilder.prepare();
            return documentDao.query(preparedQuery);

        } catch (SQLException e) {
            Logger.debug("DocumentRepository: SQLException while fetching documents from DB.");
            e.printStackTrace();
        }

        // Returns an empty list, not null, on error, so callers can iterate the result without a
        // null check.
        return new ArrayList<>();
    }

}
