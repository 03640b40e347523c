/*
 * Lets the user switch the app language. On submit, after connectivity and validation checks, it
 * resets the user's sync times, saves the new language in the user settings and truncates the
 * city, location, podcast and user-download tables. It then starts DatabaseSyncronizerService.
 * That sync's completion event starts CustomerDatabaseSyncronizerService, and that service's
 * completion event clears the configuring flag and marks the button done. The operationInProgress
 * and shouldRedirectToDashboard flags decide what a button tap does. The first keeps the EventBus
 * registration alive through onStop while the sync chain runs.
 */
package tech.quadatec.travelmatechina.Fragments.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Events.Application.CustomerSyncWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.Application.SyncWasCompletedEvent;
import tech.quadatec.travelmatechina.Libraries.Boast;
import tech.quadatec.travelmatechina.Libraries.LoadingButton;
import tech.quadatec.travelmatechina.Models.LanguageEntry;
import tech.quadatec.travelmatechina.Models.UserSettings;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.CityRepository;
import tech.quadatec.travelmatechina.Repositories.LocationRepository;
import tech.quadatec.travelmatechina.Repositories.PodcastRepository;
import tech.quadatec.travelmatechina.Repositories.UserDownloadRepository;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Repositories.UserSettingsRepository;
import tech.quadatec.travelmatechina.Services.CustomerDatabaseSyncronizerService;
import tech.quadatec.travelmatechina.Services.DatabaseSyncronizerService;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;

/**
 * A simple {@link Fragment} subclass.
 */
public class ApplicationSetupFragment extends Fragment {

    private TextView txtHint;
    private MaterialSpinner spinnerLanguage;
    private LoadingButton btnSubmit;
    /**
     * The list order gives the spinner positions, and currentlySelectedLanguage indexes into it
     * directly.
     */
    private List<LanguageEntry> languages;

    /**
     * -1 means no choice yet, which validateFields rejects before the list is indexed.
     */
    private int currentlySelectedLanguage = -1;

    /**
     * True from submit until the customer sync completes; while true, taps are ignored and onStop
     * keeps the subscription.
     */
    private Boolean operationInProgress = false;
    /**
     * Set only after the whole sync chain has finished, so the next tap leaves this screen.
     */
    private Boolean shouldRedirectToDashboard = false;

    public static ApplicationSetupFragment newInstance() {
        return new ApplicationSetupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_application_setup, container, false);
        Support.notifyBugsnag("LocationsFragment", "applicationSetupFragment loaded");

        txtHint = view.findViewById(R.id.txtHint);
        spinnerLanguage = view.findViewById(R.id.spinnerLanguage);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        languages = new ArrayList<>();
        // Codes are compared with LocaleHelper.getLanguage in validateFields, so they must use the
        // same form as that helper.
        languages.add(new LanguageEntry("it", "Italiano"));
        languages.add(new LanguageEntry("en", "English"));
        languages.add(new LanguageEntry("de", "Deutsch"));
        languages.add(new LanguageEntry("zh", "中国"));
        languages.add(new LanguageEntry("fr", "Français"));
        languages.add(new LanguageEntry("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439"));
        languages.add(new LanguageEntry("es", "Español"));

        // ArrayAdapter shows each entry's toString() in the spinner.
        ArrayAdapter<LanguageEntry> languagesAdapter = new ArrayAdapter<LanguageEntry>(MainActivity.mainActivity, android.R.layout.simple_spinner_item, languages);
        languagesAdapter.setDropDownViewResource(R.layout.quadatec_custom_spinner_dropdown_item);
        spinnerLanguage.setAdapter(languagesAdapter);
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position of -1 does not overwrite an earlier valid choice.
                if (position != -1) {
                    currentlySelectedLanguage = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stops a second sync from starting while the first is still running.
                if (operationInProgress) return;

                if (shouldRedirectToDashboard) {
                    // A tap after completion clears the fragment stack instead of starting another
                    // change.
                    MainActivity.mainActivity.clearFragmentsStack();
                    return;
                }

                // Connectivity is checked before validation, so an offline tap gives no shake or
                // same-language message.
                if (!Support.isConnected()) {
                    Toast.makeText(MainActivity.mainActivity, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }

                if (validateFields()) {
                    // Marked before any data is reset; it is cleared only in
                    // onCustomerSyncWasCompletedEvent.
                    PreferencesManager.getInstance().setAppIsConfiguring(true);
                    // Start button progress bar animation
                    btnSubmit.startLoading();
                    hideStuffWhileDisplayingProgress();

                    // Set before the change starts, so the guard above covers the whole run,
                    // including onStop.
                    operationInProgress = true;

                    // The index is valid here, because validateFields returned true only when it
                    // is not -1.
                    performLanguageChange(languages.get(currentlySelectedLanguage).getCode());
                }
            }
        });

        return view;
    }

    /**
     * Needs a logged-in user, because it reads getUser().getId() twice. Sync times are reset first
     * so that the sync started at the end fetches everything again in the new language.
     */
    private void performLanguageChange(String languageCode) {
        UserRepository userRepository = new UserRepository();
        UserSettingsRepository userSettingsRepository = new UserSettingsRepository();

        // First of all reset the last sync time for all the models
        userRepository.resetLastSyncTime(PreferencesManager.getInstance().getUser().getId());
        // Update the current user settings with the new language code
        userSettingsRepository.createOrUpdateUserSettings(new UserSettings(PreferencesManager.getInstance().getUser().getId(), languageCode));

        // Truncate some tables
        CityRepository cityRepository = new CityRepository();
        LocationRepository locationRepository = new LocationRepository();
        PodcastRepository podcastRepository = new PodcastRepository();
        UserDownloadRepository userDownloadRepository = new UserDownloadRepository();

        // These four tables are emptied so that rows in the old language do not remain after the
        // new data arrives.
        cityRepository.truncateTable();
        locationRepository.truncateTable();
        podcastRepository.truncateTable();
        userDownloadRepository.truncateTable();

        // Launch again the database sync
        parseFeed();
    }

    /**
     * Uses the static activity as the context; the end of this sync arrives as
     * SyncWasCompletedEvent.
     */
    private void parseFeed() {
        Intent intent = new Intent(MainActivity.mainActivity, DatabaseSyncronizerService.class);
        MainActivity.mainActivity.startService(intent);
    }

    /**
     * Shakes the spinner and returns false when nothing is chosen or the choice equals the current
     * language. For example, with the current language "en", choosing English (position 1) shows
     * the same-language message and blocks submit.
     */
    private Boolean validateFields() {
        Animation shake = AnimationUtils.loadAnimation(MainActivity.mainActivity, R.anim.shake);

        // Check selected language
        if (currentlySelectedLanguage == -1) {
            spinnerLanguage.startAnimation(shake);
            return false;
        }

        String currentLanguage = LocaleHelper.getLanguage(MainApplication.getContext());
        if (languages.get(currentlySelectedLanguage).getCode().equals(currentLanguage)) {
            Boast.makeText(MainActivity.mainActivity, getString(R.string.app_configuration_still_same_language), Toast.LENGTH_LONG).show();
            spinnerLanguage.startAnimation(shake);
            return false;
        }

        return true;
    }

    private void hideStuffWhileDisplayingProgress() {
        spinnerLanguage.setVisibility(View.GONE);
        txtHint.setText(getString(R.string.initial_setup_configuration_message));
    }

    private void displayStuffAgain() {
        spinnerLanguage.setVisibility(View.VISIBLE);
        txtHint.setText(getString(R.string.app_configuration_hint));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guarded because onStop may have left the fragment registered during a running sync.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Completion events posted while the fragment is stopped are not delivered to it, unless
        // the language change is still running; onDestroy unregisters then.
        if (!operationInProgress) EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters here when onStop skipped it, so the subscription ends with the fragment.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Second step of the chain: the general sync finishing starts the customer sync.
     */
    @Subscribe
    public void onSyncWasCompletedEvent(SyncWasCompletedEvent event) {
        // Launch the customer synchroniser service
        Intent intent = new Intent(MainActivity.mainActivity, CustomerDatabaseSyncronizerService.class);
        MainActivity.mainActivity.startService(intent);
    }

    @Subscribe
    public void onCustomerSyncWasCompletedEvent(CustomerSyncWasCompletedEvent event) {
        // Cleared off the UI thread; only the field and view updates below are posted.
        PreferencesManager.getInstance().setAppIsConfiguring(false);

        // Default @Subscribe delivery runs on the posting thread, which may not be the main
        // thread, so view changes are posted to the UI thread.
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                operationInProgress = false;
                btnSubmit.loadingSuccessful();
                // From now on a tap clears the fragment stack instead of starting a new change.
                shouldRedirectToDashboard = true;
            }
        });
    }

}
