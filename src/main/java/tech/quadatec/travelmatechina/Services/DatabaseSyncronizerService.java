package tech.quadatec.travelmatechina.Services;

import android.app.IntentService;
import android.content.Intent;

import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;
import tech.quadatec.travelmatechina.Utils.Network.SyncronizerNetworkManager;

/**
 * Syncs the feed (cities, locations, podcasts) on its worker thread, then stops. The sync posts
 * SyncWasCompletedEvent itself.
 */
public class DatabaseSyncronizerService extends IntentService {

    public DatabaseSyncronizerService() {
        super("DatabaseSyncronizerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Support.notifyBugsnag("DatabaseSyncronizerService", "onHandleIntent()");

        // Logout and the deep link handler stop a running sync by clearing this flag; a sync
        // started afterwards runs in full.
        SyncronizerNetworkManager.shouldKeepSyncing = true;

        new SyncronizerNetworkManager().sync(LocaleHelper.getLanguage(this));
    }
}
