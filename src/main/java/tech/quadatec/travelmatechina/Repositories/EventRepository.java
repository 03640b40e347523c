/*
 * Persists Event rows through an ORMLite DAO taken from the shared database helper when the
 * repository is built. Events are inserted one by one, the events table can be cleared through the
 * helper by name, and rows can be read back as a list sorted by the sort column or looked up
 * singly by id. Errors are logged, and the reads then return null.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.Event;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class EventRepository {

    /**
     * Null if obtaining the DAO threw in the constructor.
     */
    private Dao<Event, Long> eventDao;

    public EventRepository() {
        Support.notifyBugsnag("EventRepository", "EventRepository()");

        try {
            QuadaTecOpenDatabaseHelper databaseHelper = OpenHelperManager.
                    getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);

            eventDao = databaseHelper.getEventDao();
        } catch (SQLException e) {
            Logger.debug("EventRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Clears all entries stored in table.
     */
    public void truncateTable() {

        Support.notifyBugsnag("EventRepository", "truncateTable()");

        try {
            QuadaTecOpenDatabaseHelper databaseHelper = OpenHelperManager.
                    getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class);
            // Clears the table through the helper by name; "events" must be the table the Event
            // DAO maps.
            databaseHelper.truncateTable("events");
        } catch (SQLException e) {

            Logger.debug("EventRepository: CRITICAL - SQLException while truncating events table.");
            e.printStackTrace();
        }
    }

    /**
     * Insert only, with no existing-row check; a SQLException is logged and returned as false.
     */
    public Boolean createEvent(Event objToSave) {
        try {
            eventDao.create(objToSave);
            return true;
        }
        catch (SQLException e) {
            Logger.debug("EventRepository: SQLException while creating an event record.");
            e.printStackTrace();
            return false;
        }
    }

    public List<Event> getEvents(int cityId) {
        try {

            QueryBuilder<Event, Long> queryBuilder = eventDao.queryBuilder();
            // Returns rows ordered by the sort column, lowest value first.
            queryBuilder.orderBy("sort", true);

            PreparedQuery<Event> preparedQuery = queryBuilder.prepare();
            return eventDao.query(preparedQuery);

        } catch (SQLException e) {
            Logger.debug("EventRepository: SQLException while fetching events from DB.");
            e.printStackTrace();
        }

        // Returns null rather than an empty list on error, unlike DocumentRepository.getDocuments,
        // so callers need a null check.
        return null;
    }

    public Event findEventById(int eventId) {
        try {

            QueryBuilder<Event, Long> queryBuilder = eventDao.queryBuilder();
            queryBuilder.where().eq("id", eventId);

            PreparedQuery<Event> preparedQuery = queryBuilder.prepare();
            // Returns null when no event has this id, so null covers both a missing row and a
            // logged SQLException.
            return eventDao.queryForFirst(preparedQuery);

        } catch (SQLException e) {
            Logger.debug("EventRepository: SQLException while finding an event by its ID from DB.");
            e.printStackTrace();
        }

        return null;
    }

}
