package tech.quadatec.travelmatechina.Services;

import android.app.IntentService;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.Events.Application.CustomerSyncWasCompletedEvent;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;
import tech.quadatec.travelmatechina.Utils.Network.SyncronizerNetworkManager;

/**
 * Syncs the current shop's data (shop, services, promotions, partners, events, ACL) on its worker
 * thread, posts CustomerSyncWasCompletedEvent whether or not the sync succeeded, then stops.
 */
public class CustomerDatabaseSyncronizerService extends IntentService {

    public CustomerDatabaseSyncronizerService() {
        super("CustomerDatabaseSyncronizerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Support.notifyBugsnag("CustomerDatabaseSyncronizerService", "onHandleIntent()");

        new SyncronizerNetworkManager().syncCustomerData(LocaleHelper.getLanguage(this));

        EventBus.getDefault().post(new CustomerSyncWasCompletedEvent());
    }
}
