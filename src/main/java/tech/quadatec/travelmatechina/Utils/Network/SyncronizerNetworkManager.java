/*
 * Pulls data from the back end synchronously and imports it into the local database.
 * syncCustomerData fetches the current shop's data and its documents permission. sync fetches the
 * feed for the current shop and tour, sending the last stored sync time. Both methods block on
 * OkHttp's execute, report progress through EventBus, and catch every exception, so a failed call
 * never propagates to the caller. After a successful reply, sync stores the server time so that
 * the next call sends it as last_update.
 */
package tech.quadatec.travelmatechina.Utils.Network;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import tech.quadatec.travelmatechina.ApplicationSyncStatus;
import tech.quadatec.travelmatechina.Events.Application.ACLDidChangeEvent;
import tech.quadatec.travelmatechina.Events.Application.ApplicationSyncStepPerformedEvent;
import tech.quadatec.travelmatechina.Events.Application.SyncWasCompletedEvent;
import tech.quadatec.travelmatechina.Mappings.ACLData;
import tech.quadatec.travelmatechina.Mappings.CustomerFeedResponse;
import tech.quadatec.travelmatechina.Mappings.FeedResponse;
import tech.quadatec.travelmatechina.Models.Permission;
import tech.quadatec.travelmatechina.Repositories.PermissionRepository;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Database.FeedImporter;
import tech.quadatec.travelmatechina.Utils.Debugging.Logger;

public class SyncronizerNetworkManager extends NetworkManager  {
    /**
     * Public static flag marked volatile, so a change made on one thread is visible to other
     * threads without locking.
     */
    volatile public static boolean shouldKeepSyncing = true;


    /**
     * Blocks the calling thread until the reply has been read and imported. Errors are logged and
     * reported, but no event tells the caller that the call failed.
     */
    public void syncCustomerData(String lang) {
        Support.notifyBugsnag("SyncronizerNetworkManager", "syncCustomerData()");

        Logger.debug("SyncronizerNetworkManager: Attempting network call for DB sync customer data.");

        // The progress step is announced only while an application sync is pending.
        if (PreferencesManager.getInstance().getAppPendingApplicationSync()) {
            EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.DOWNLOADING_CUSTOMER_DATA));
        }

        Map<String, String> data = new HashMap<>();

        data.put("lang", lang);

        Response response = null;

        try {
            int shopId = PreferencesManager.getInstance().getCurrentShopId();

            response = client.newCall(getPostRequest(data, getDbSyncCustomerDataRoute(shopId)))
                    .execute();

            if (!response.isSuccessful()) {
                Support.notifyBugsnag("SyncronizerNetworkManager", "syncCustomerData() - got unexpected error");

                throw new IOException("SyncronizerNetworkManager: got unexpected error - (code) " + response);
            }

            CustomerFeedResponse customerFeedResponse = new Gson().fromJson(response.body().charStream(), CustomerFeedResponse.class);

            FeedImporter.importStuffFromCustomerFeedResponse(customerFeedResponse);

            // Only the first ACL entry is read. Its documents value is saved as the documents/view
            // permission, and ACLDidChangeEvent then tells subscribers that permissions have
            // changed.
            ACLData aclData = customerFeedResponse.getData().getACL().get(0);

            if(aclData != null){
                int documentsView = aclData.getDocuments();

                PermissionRepository permissionRepository = new PermissionRepository();
                permissionRepository.createPermission(new Permission("documents", "view", documentsView));

                EventBus.getDefault().post(new ACLDidChangeEvent());
            }

        } catch (Exception e) {
            Support.notifyBugsnag("SyncronizerNetworkManager", "syncCustomerData() - throwing exception");

            Logger.debug("SyncronizerNetworkManager: CRITICAL IOException on syncCustomerData()");
            e.printStackTrace();
        } finally {
            // Closing in finally releases the connection on success, on an error status and on
            // parse failures alike.
            if (response != null) response.close();
        }
    }

    /**
     * Unlike syncCustomerData, this announces the feed download step every time. It posts
     * SyncWasCompletedEvent at the end whether the call succeeded or failed, so that event does
     * not mean the data arrived.
     */
    public void sync(String lang) {
        Support.notifyBugsnag("SyncronizerNetworkManager", "sync()");

        Logger.debug("SyncronizerNetworkManager: Attempting network call for DB sync.");

        EventBus.getDefault().post(new ApplicationSyncStepPerformedEvent(ApplicationSyncStatus.DOWNLOADING_FEED));

        // Logged-out users sync against shop 1, the same default the terms URL uses.
        int shopId = 1;

        if (PreferencesManager.getInstance().isLoggedIn()) {
            shopId = PreferencesManager.getInstance().getCurrentShopId();
        }

        Map<String, String> data = new HashMap<>();

        data.put("lang", lang);
        data.put("shop_id", String.valueOf(shopId));

        int tourId = PreferencesManager.getInstance().getCurrentTourId();

        if(tourId != 0){
            data.put("tour_id", String.valueOf(tourId));
        }

        UserRepository ur = new UserRepository();
        
        // A missing user, a failed lookup or a null value all leave last_update empty, so the
        // field is sent with no value.
        String lastUpdateValue = "";

        try{
            Support.notifyBugsnag("SyncronizerNetworkManager", "sync() - obtaining the last sync from the server");

            lastUpdateValue = ur.getLastSyncTime(PreferencesManager.getInstance().getUser().getId());
            
            if(lastUpdateValue == null){
                lastUpdateValue = "";
            }
        } catch (Exception ex){}

        data.put("last_update", lastUpdateValue);

        try (Response response = client.newCall(getPostRequest(data, getDbSyncRoute()))
                    .execute()) {

            if (!response.isSuccessful()) {
                Support.notifyBugsnag("SyncronizerNetworkManager", "sync() - got unexpected error");

                throw new IOException("SyncronizerNetworkManager: got unexpected error - (code) " + response);
            }

            FeedResponse feedResponse = new Gson().fromJson(response.body().charStream(), FeedResponse.class);

            // The prioritized import is used while an application sync is pending or the app is
            // configuring; otherwise the regular import runs.
            if(!PreferencesManager.getInstance().getAppPendingApplicationSync() && !PreferencesManager.getInstance().getAppIsConfiguring()){
                FeedImporter.importStuffFromFeedResponse(feedResponse);
            }
            else{
                FeedImporter.prioritizedImportStuffFromFeedResponse(feedResponse);
            }

            Support.notifyBugsnag("SyncronizerNetworkManager", "sync() - saving the latest update timestamp");

            // Stored only after the import has finished. Any earlier exception skips this step, so
            // the next sync sends the previous time again.
            ur.setLastSyncTime(PreferencesManager.getInstance().getUser().getId(), feedResponse.getServerTime());
        } catch (Exception e) {
            Support.notifyBugsnag("SyncronizerNetworkManager", "sync() - throwing exception");

            Logger.debug("SyncronizerNetworkManager: CRITICAL IOException on sync()");
            e.printStackTrace();
        }

        EventBus.getDefault().post(new SyncWasCompletedEvent());
    }
}
