/*
 * Runs the first-run data sync screen. It checks connectivity, starts
 * CustomerDatabaseSyncronizerService, and then follows progress through EventBus events. An
 * ApplicationSyncStepPerformedEvent with INSTALLED_CUSTOMER_DATA starts DatabaseSyncronizerService
 * and a timer that slowly fills the ring up to SHOP_CONFIGURATION_STEP_PERCENTAGE. Later
 * PROGRESS_STEP events stop that timer and map their fraction onto the rest of the ring. A
 * SyncWasCompletedEvent clears the pending-sync preference and replaces the task's activities with
 * MainActivity.
 */
package tech.quadatec.travelmatechina.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.ApplicationSyncStatus;
import tech.quadatec.travelmatechina.Events.Application.ApplicationSyncStepPerformedEvent;
import tech.quadatec.travelmatechina.Events.Application.SyncWasCompletedEvent;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Services.CustomerDatabaseSyncronizerService;
import tech.quadatec.travelmatechina.Services.DatabaseSyncronizerService;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;

public class SyncApplicationActivity extends AppCompatActivity {

    // UI Variables
    private LinearLayout configurationProgressLayout;
    private LinearLayout errorLayout;
    private CircularProgressIndicator circularProgressIndicator;
    private TextView txtProgressHint;

    // Local variables
    private Boolean pendingSetup = false;

    // Private constants
    private static final CircularProgressIndicator.ProgressTextAdapter percentageCircularProgressIndicatorTextAdapter;
    static {
        // Shows progress as a whole percent by truncating rather than rounding, so 30.69 is drawn
        // as "30%".
        percentageCircularProgressIndicatorTextAdapter = new CircularProgressIndicator.ProgressTextAdapter() {
            @Override
            public String formatText(double progress) {
                return ((int) progress) + "%";
            }
        };
    }

    // Configuration steps
    public static int SHOP_CONFIGURATION_STEP_PERCENTAGE = 31;

    // Progress bar timer and completition step
    private Timer progressBarInitialConfigurationTimer;
    private TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_application);

        // Bind UI
        configurationProgressLayout = findViewById(R.id.configurationProgressLayout);
        errorLayout = findViewById(R.id.errorLayout);
        circularProgressIndicator = findViewById(R.id.circularProgressIndicator);
        txtProgressHint = findViewById(R.id.txtProgressHint);
        TextView txtErrorHint = findViewById(R.id.txtErrorHint);

        // Set right synchronization preference
        PreferencesManager.getInstance().setAppPendingApplicationSync(true);

        // Reset progress bar
        circularProgressIndicator.setProgressTextAdapter(percentageCircularProgressIndicatorTextAdapter);
        circularProgressIndicator.setMaxProgress(100);
        circularProgressIndicator.setProgress(0,100);

        // Event listeners
        txtErrorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error hint is the retry path: it runs the same connectivity check
                // again.
                startSetupProcess();
            }
        });

        // Be sure about internet connection and start the setup process
        startSetupProcess();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Kill current timer
        if (progressBarInitialConfigurationTimer != null) {
            progressBarInitialConfigurationTimer.cancel();
        }
    }

    private void startSetupProcess() {
        // Avoid double setup intent
        if (pendingSetup) {
            return;
        }

        if (Support.isConnected()) {
            // Hide error layout, show progress layout and pass to the customer data sync
            errorLayout.setVisibility(View.GONE);
            configurationProgressLayout.setVisibility(View.VISIBLE);
            // Only the customer-data service is started here; the second service waits for the
            // INSTALLED_CUSTOMER_DATA step event.
            startService(new Intent(this, CustomerDatabaseSyncronizerService.class));

            // Enable pending lock
            pendingSetup = true;
        }
        else {
            // Show error layout
            displayErrorLayout();
        }
    }

    private void displayErrorLayout() {
        configurationProgressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void setHintTextForStatus(ApplicationSyncStatus status) {
        switch (status) {
            case INSTALLED_CUSTOMER_DATA:
                break;

            default:
                break;
        }
    }

    private void updateCircularProgressIndicatorForStatus(ApplicationSyncStatus applicationSyncStatus, double percentage) {
        switch (applicationSyncStatus) {
            case INSTALLED_CUSTOMER_DATA:
                {
                    // A daemon timer adds 0.33 per 50 ms tick. From 0 it reaches 30.69 after 93
                    // ticks (about 4.65 s); the next value, 31.02, exceeds the cap, so the ring
                    // stays at 30.69.
                    progressBarInitialConfigurationTimer = new Timer(true);
                    timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        double newProgress = (circularProgressIndicator.getProgress()) + 0.33;

                        if (newProgress <= SHOP_CONFIGURATION_STEP_PERCENTAGE) {
                            // setProgress is posted to the UI thread because TimerTask.run
                            // executes on the timer's own thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    circularProgressIndicator.setProgress(newProgress, 100);
                                }
                            });
                        }
                    }
                    };

                    // There is no initial delay, so the first 0.33 step is taken at once.
                    progressBarInitialConfigurationTimer.scheduleAtFixedRate(timerTask, 0, 50);
                }
                break;

            case PROGRESS_STEP:
                {
                    // Stopping the timed fill keeps it from moving the ring once real progress
                    // values start arriving.
                    if (progressBarInitialConfigurationTimer != null) {
                        progressBarInitialConfigurationTimer.cancel();
                    }

                    // The event fraction is mapped onto 31..100. A fraction of 0.5 gives 31 + 0.5
                    // × 69 = 65.5, and 1.0 gives the full 100.
                    double percentagePerStep = 100 - SHOP_CONFIGURATION_STEP_PERCENTAGE;
                    circularProgressIndicator.setProgress(
                            SHOP_CONFIGURATION_STEP_PERCENTAGE + (percentage * percentagePerStep),
                            circularProgressIndicator.getMaxProgress());
                }
                break;

            default:
                break;
        }
    }

    private void goToToDashboard() {
        PreferencesManager.getInstance().setAppPendingApplicationSync(false);

        Intent intent = new Intent(SyncApplicationActivity.this, MainActivity.class);
        // finishAffinity closes this activity and those below it with the same affinity, so the
        // sync screen is not left behind the dashboard.
        finishAffinity();
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The check avoids a second registration, which EventBus rejects, when the activity stayed
        // registered through onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // A running sync keeps reporting to this screen in the background, until onDestroy.
        if (!pendingSetup) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /** Event bus callbacks **/
    @Subscribe
    public void onApplicationSyncStepPerformedEvent(ApplicationSyncStepPerformedEvent event) {

        // The customer-data step triggers the second sync service; the progress update below still
        // runs for every step status.
        if (event.getStatus() == ApplicationSyncStatus.INSTALLED_CUSTOMER_DATA) {
            startService(new Intent(this, DatabaseSyncronizerService.class));
        }

        // By default EventBus delivers on the posting thread, which may be a service thread, so
        // view work is moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCircularProgressIndicatorForStatus(event.getStatus(), event.getDoubleData());
            }
        });
    }

    @Subscribe
    public void onSyncWasCompletedEvent(SyncWasCompletedEvent event) {
        // This is reached once completion is reported, and it leaves the sync screen for good.
        goToToDashboard();
    }
}
