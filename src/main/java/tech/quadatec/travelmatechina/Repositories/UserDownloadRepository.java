/*
 * Keeps track of downloaded podcasts as rows in the podcast_user table, keyed by user, podcast id,
 * file name (podcast_name), language and is_social. Insert checks for an existing row first,
 * lookups filter by user and language, and podcast objects are resolved through PodcastRepository.
 * Deletion removes one matching row per call, and the clear methods loop over podcasts and
 * delegate to deleteDownloadedPodcast. Several methods read the current user from
 * PreferencesManager and the language from LocaleHelper through MainActivity.mainActivity, so both
 * must be available when they run.
 */
package tech.quadatec.travelmatechina.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Database.QuadaTecOpenDatabaseHelper;
import tech.quadatec.travelmatechina.Models.Podcast;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Models.UserDownload;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

public class UserDownloadRepository
{
    /**
     * Set in the constructor and stays null if the helper throws. Every method below uses it.
     */
    private Dao<UserDownload, Long> userDownloadDao;

    public UserDownloadRepository()
    {
        Support.notifyBugsnag("UserDownloadRepository", "UserDownloadRepository()");
        try
        {
            // instantiate the DAO to handle UserDownload with ID
            this.userDownloadDao = OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).getUserDownloadDao();
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    public void truncateTable()
    {
        Support.notifyBugsnag("UserDownloadRepository", "truncateTable()");
        try
        {
            // This repository's table is named podcast_user. Truncating it drops every user's
            // download records at once.
            OpenHelperManager.getHelper(MainApplication.getContext(), QuadaTecOpenDatabaseHelper.class).truncateTable("podcast_user");
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: CRITICAL - SQLException while truncating podcast_user table.");
            e.printStackTrace();
        }
    }

    /**
     * Inserts only when no row has the same user_id, podcast_id and podcast_name. It returns true
     * both when it inserts and when a match already exists, and false only on SQLException.
     */
    public Boolean createUserDownload(UserDownload userDownload)
    {
        Support.notifyBugsnag("UserDownloadRepository", "createUserDownload()");
        try
        {
            //region check if this object already exists in the database
            QueryBuilder<UserDownload, Long> queryBuilder = this.userDownloadDao.queryBuilder();
            // The file name is bound through a SelectArg, so ORMLite passes it as a query argument
            // instead of writing it into the SQL text.
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(userDownload.getPodcastName());
            queryBuilder.where().eq("user_id", userDownload.getUserId()).and().eq("podcast_id", userDownload.getPodcastId()).and().eq("podcast_name", selectArg);
            PreparedQuery<UserDownload> preparedQuery = queryBuilder.prepare();
            // For example, a second call with user 3, podcast 12 and the same file name finds the
            // first row here and skips the insert.
            UserDownload existingUserDownload = this.userDownloadDao.queryForFirst(preparedQuery);
            //endregion

            // add the object to the this.userDownloadDao Dao
            if(existingUserDownload == null)
            {
                this.userDownloadDao.create(userDownload);
            }
            return true;
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: SQLException while creating an userDownload record.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Matches on podcast id and user only, with no language filter, so a download in any language
     * counts. True when at least one row matches, false when none match or the query fails.
     */
    public Boolean checkExistence(int userId, Podcast podcast)
    {
        Support.notifyBugsnag("UserDownloadRepository", "checkExistence()");
        try
        {
            QueryBuilder<UserDownload, Long> queryBuilder = userDownloadDao.queryBuilder();
            queryBuilder.where().eq("podcast_id", podcast.getId()).and().eq("user_id", userId);
            PreparedQuery<UserDownload> preparedQuery = queryBuilder.prepare();
            List<UserDownload> userDownloadList = this.userDownloadDao.query(preparedQuery);
            return userDownloadList.size() > 0;
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: SQLException while creating an UserDownload record.");
            e.printStackTrace();
            return false;
        }
    }

    public Boolean hasDownloadedPodcasts(int userId)
    {
        Support.notifyBugsnag("UserDownloadRepository", "hasDownloadedPodcasts()");
        try
        {
            // Any language outside the seven handled codes falls back to "en". For example, "pt"
            // is queried as "en".
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh"))
                lang = "en";

            QueryBuilder<UserDownload, Long> queryBuilder = this.userDownloadDao.queryBuilder();
            // True when the user has at least one row in the resolved language, whatever its
            // is_social value.
            queryBuilder.where().eq("user_id", userId).and().eq("lang", lang);
            PreparedQuery<UserDownload> preparedQuery = queryBuilder.prepare();
            List<UserDownload> userDownloads = userDownloadDao.query(preparedQuery);
            return userDownloads.size() > 0;
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: SQLException on hasDownloadedPodcasts()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collects the podcast ids of the user's rows in the resolved language, optionally narrowed by
     * is_social, and hands them to PodcastRepository.getAllPodcastsFromSet. Returns null when the
     * query throws.
     */
    public List<Podcast> getDownloadedPodcasts(int userId, Boolean isSocial, Boolean should_get_all)
    {
        Support.notifyBugsnag("UserDownloadRepository", "getDownloadedPodcasts()");
        try
        {
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);

            if (!lang.equals("de") && !lang.equals("en") && !lang.equals("es") && !lang.equals("fr") && !lang.equals("it") && !lang.equals("ru") && !lang.equals("zh"))
                lang = "en";

            QueryBuilder<UserDownload, Long> queryBuilder = this.userDownloadDao.queryBuilder();
            if(!should_get_all)
            {
                // Example: should_get_all false with isSocial true selects rows with
                // is_social 1; isSocial false selects is_social 0.
                int is_social = isSocial ? 1 : 0;
                queryBuilder.where().eq("user_id", userId).and().eq("lang", lang).and().eq("is_social", is_social);
            }
            else
            {
                // When should_get_all is true, isSocial is ignored and rows with either
                // is_social value are returned.
                queryBuilder.where().eq("user_id", userId).and().eq("lang", lang);
            }
            PreparedQuery<UserDownload> preparedQuery = queryBuilder.prepare();
            List<UserDownload> userDownloads = userDownloadDao.query(preparedQuery);

            List<Integer> downloadedPodcastIds = new ArrayList<>();
            // Ids are added in query order without removing duplicates, so two rows for podcast 5
            // put 5 in the list twice.
            for (UserDownload userDownload : userDownloads)
            {
                downloadedPodcastIds.add(userDownload.getPodcastId());
            }

            PodcastRepository podcastRepository = new PodcastRepository();
            return podcastRepository.getAllPodcastsFromSet(downloadedPodcastIds);
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: SQLException on getDownloadedPodcasts()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists podcast_name from every row in the table, across all users and languages. Returns null
     * on SQLException.
     */
    public List<String> getDownloadedFileNames()
    {
        Support.notifyBugsnag("UserDownloadRepository", "getDownloadedFileNames()");
        try
        {
            List<UserDownload> userDownloads = this.userDownloadDao.queryForAll();

            List<String> fileNames = new ArrayList<>();
            for (UserDownload userDownload : userDownloads)
            {
                fileNames.add(userDownload.getPodcastName());
            }
            return fileNames;
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: SQLException on getDownloadedFileNames()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the current user's row for this podcast in the language LocaleHelper reports. It
     * needs a logged-in User from PreferencesManager, because user.getId() is read without a null
     * check.
     */
    public Boolean deleteDownloadedPodcast(int podcastId)
    {
        Support.notifyBugsnag("UserDownloadRepository", "deleteDownloadedPodcast()");
        try
        {
            User user = PreferencesManager.getInstance().getUser();
            QueryBuilder<UserDownload, Long> queryBuilder = this.userDownloadDao.queryBuilder();
            queryBuilder.where().eq("podcast_id", podcastId).and().eq("user_id", user.getId()).and().eq("lang", LocaleHelper.getLanguage(MainActivity.mainActivity));
            // Only the first matching row in the current language is removed. Further rows for the
            // same podcast and user stay.
            UserDownload userDownload = queryBuilder.queryForFirst();
            this.userDownloadDao.delete(userDownload);
            return true;
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: SQLException on deleteDownloadedPodcast()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the first row whose podcast_name equals fileName, whatever its user or language.
     * Rows with the same name after it remain.
     */
    public Boolean deleteByFileName(String fileName)
    {
        Support.notifyBugsnag("UserDownloadRepository", "deleteByFileName()");
        try
        {
            QueryBuilder<UserDownload, Long> queryBuilder = this.userDownloadDao.queryBuilder();
            queryBuilder.where().eq("podcast_name", fileName);
            UserDownload userDownload = queryBuilder.queryForFirst();
            this.userDownloadDao.delete(userDownload);
            return true;
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: SQLException on deleteByFileName()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the stored podcast_name of the current user's first row for the podcast in any
     * language, or "" when none exists or the query fails. Callers can test for an empty string
     * instead of null.
     */
    public String getPodcastPath(int podcastId)
    {
        Support.notifyBugsnag("UserDownloadRepository", "getPodcastPath()");
        try
        {
            User user = PreferencesManager.getInstance().getUser();
            QueryBuilder<UserDownload, Long> queryBuilder = this.userDownloadDao.queryBuilder();
            queryBuilder.where().eq("podcast_id", podcastId).and().eq("user_id", user.getId());
            UserDownload userDownload = queryBuilder.queryForFirst();

            if (userDownload != null)
            {
                // The file name is what serves as the podcast path here.
                return userDownload.getPodcastName();
            }

            return "";
        }
        catch (SQLException e)
        {
            Logger.debug("UserDownloadRepository: SQLException on getPodcastPath()");
            e.printStackTrace();
            return "";
        }
    }

    //region Clear

    public void removePodcasts(List<Podcast> podcasts)
    {
        // Each removal goes through deleteDownloadedPodcast, so only the current user's rows in
        // the current language are touched. The per-podcast results are ignored.
        Support.notifyBugsnag("UserDownloadRepository", "removePodcasts()");
        for (Podcast podcast : podcasts)
        {
            deleteDownloadedPodcast(podcast.getId());
        }
    }

    public void removeAllUserPodcasts(Boolean isSocial)
    {
        // Calls Support.notifyBugsnag before reading the user and the downloaded podcasts.
        Support.notifyBugsnag("UserDownloadRepository", "removeAllUserPodcasts()");
        //region get downloaded podcasts
        User user = PreferencesManager.getInstance().getUser();
        // Passes should_get_all false, so only rows in the current language with the is_social
        // value chosen by isSocial are cleared.
        List<Podcast> podcasts = getDownloadedPodcasts(user.getId(), isSocial, false);
        //endregion

        for (Podcast podcast : podcasts)
        {
            // One delete per podcast returned, each removing a single row.
            deleteDownloadedPodcast(podcast.getId());
        }
    }

    /**
     * Takes the location's podcasts from PodcastRepository and deletes only those that
     * checkExistence reports for the current user. checkExistence ignores language, while the
     * delete is limited to the current language.
     */
    public void removePodcastsForLocation(int locationId, Boolean isSocial, Boolean allTypes)
    {
        Support.notifyBugsnag("UserDownloadRepository", "removePodcastsForLocation()");
        PodcastRepository podcastRepository = new PodcastRepository();
        List<Podcast> podcasts = podcastRepository.getAllPodcastsByLocation(locationId, isSocial, allTypes);
        for (Podcast podcast : podcasts)
        {
            // The user is read from PreferencesManager again on each pass through the loop.
            if (checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast))
                deleteDownloadedPodcast(podcast.getId());
        }
    }

    /**
     * Same flow as removePodcastsForLocation, with isSocial fixed to false and allTypes fixed to
     * true.
     */
    public void removePodcastsForLocationBlind(int locationId)
    {
        Support.notifyBugsnag("UserDownloadRepository", "removePodcastsForLocationBlind()");
        PodcastRepository podcastRepository = new PodcastRepository();
        List<Podcast> podcasts = podcastRepository.getAllPodcastsByLocation(locationId, false, true);
        for (Podcast podcast : podcasts)
        {
            if (checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast))
                deleteDownloadedPodcast(podcast.getId());
        }
    }
    //endregion
}
