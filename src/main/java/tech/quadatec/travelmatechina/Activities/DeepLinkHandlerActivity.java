/*
 * Configures the app for a shop and tour reached through a PIN taken from the launching intent,
 * letting the user pick a language and a distance unit. When online, the PIN is checked at
 * start-up and the result arrives as an EventBus event that fills in the shop name. On submit, a
 * user who is not logged in is forwarded to the terms screen with an ApplicationConfiguration. For
 * a logged-in user, a chain runs instead: assign to tour, then login-completed, then update the
 * user, then user-updated, which stores the user and settings and opens the sync screen. A
 * sync-completed event leads to the main screen. The flags configurationInProgress and
 * shouldValidatePINAgain, plus the fields lang, unit and currentUser, carry state between these
 * asynchronous steps. Events reach this instance only between onStart and onStop.
 */
package tech.quadatec.travelmatechina.Activities;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rey.material.widget.RadioButton;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.Events.Application.PinWasValidatedEvent;
import tech.quadatec.travelmatechina.Events.Application.SyncWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.Authentication.LoginWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.User.UpdateUserWasCompletedEvent;
import tech.quadatec.travelmatechina.Libraries.Boast;
import tech.quadatec.travelmatechina.Libraries.LoadingButton;
import tech.quadatec.travelmatechina.Models.ApplicationConfiguration;
import tech.quadatec.travelmatechina.Models.LanguageEntry;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Models.UserSettings;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Repositories.UserSettingsRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.ApplicationNetworkManager;
import tech.quadatec.travelmatechina.Utils.Network.AuthenticationNetworkManager;
import tech.quadatec.travelmatechina.Utils.Network.SyncronizerNetworkManager;
import tech.quadatec.travelmatechina.Utils.Network.UserNetworkManager;

/**
 * Deep Link Handler activity
 */

public class DeepLinkHandlerActivity extends AppCompatActivity {

    /**
     * Its item positions match the order of the languages list, which is how a selected position
     * becomes a language code.
     */
    private MaterialSpinner spinnerLanguage;

    /**
     * Holds -1 until the spinner reports a selection, and validateFields rejects submission while
     * it stays -1.
     */
    private int currentlySelectedLanguage = -1;
    /**
     * Starts at -1, but onCreate always sets it to kilometres or miles, so the unit check in
     * validateFields normally passes.
     */
    private int currentlySelectedUnit = -1;
    /**
     * Both ids default to 0 when the intent lacks them. They go into ApplicationConfiguration, and
     * on success they are saved to preferences; the tour id is also sent to assignUserToShop.
     */
    private int shopId ;
    private int tourId ;
    private String pin;
    /**
     * Passed through unchanged into ApplicationConfiguration for the not-logged-in path.
     */
    private int is_guest_allowed;

    /**
     * Overwritten from the current selections in startAppConfigurationProcess, then read later by
     * performPostLoginSetup and onUpdateUserWasCompleted.
     */
    private String lang = "en";
    private String unit = "km";

    /**
     * Starts as the stored user, is replaced by the user from the login event, and is replaced
     * again by the user returned from the update.
     */
    private User currentUser = null;

    private TextView txtDeepLinkConfigurationDescription;
    private TextView txtShopName ;
    private TextView txtCode ;
    private TextView lblUnit ;
    private TextView txtProgressCaption;
    private ProgressBar shopInfoProgressBar;
    private RadioButton radioKm;
    private RadioButton radioMi;
    private LinearLayout measurementUnitsLayout;

    //Submission button
    private LoadingButton btnSubmit;

    /**
     * Set only on the logged-in path and cleared only by notifyErrorToTheUser. While it is true,
     * submit clicks are ignored.
     */
    private Boolean configurationInProgress = false;

    private View animateView;

    /**
     * Set when a PIN check fails. The next submit re-checks the PIN instead of configuring, and a
     * successful check then clears the flag and configures automatically.
     */
    private Boolean shouldValidatePINAgain = false;

    //List of languages we support.
    private List<LanguageEntry> languages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link_handler);

        txtDeepLinkConfigurationDescription = findViewById(R.id.txtDeepLinkConfigurationDescription);
        shopInfoProgressBar = findViewById(R.id.shopInfoProgressBar);
        txtShopName = findViewById(R.id.txtShopName);
        txtCode = findViewById(R.id.txtCode);
        spinnerLanguage = findViewById(R.id.spinnerLanguage);
        lblUnit = findViewById(R.id.lblUnit);
        radioKm = findViewById(R.id.radioKm);
        radioMi = findViewById(R.id.radioMi);
        measurementUnitsLayout = findViewById(R.id.measurementUnitsLayout);
        txtProgressCaption = findViewById(R.id.txtProgressCaption);
        btnSubmit = findViewById(R.id.btnSubmit);
        animateView = findViewById((R.id.animate_view));

        // Receive the PIN and the shop data from the intent
        pin = getIntent().getStringExtra("PIN");
        // Missing extras fall back to 0.
        shopId = getIntent().getIntExtra("SHOP_ID", 0);
        tourId = getIntent().getIntExtra("TOUR_ID", 0);
        is_guest_allowed = getIntent().getIntExtra("IS_GUEST_ALLOWED", 0);

        // Stop any ongoing sync
        SyncronizerNetworkManager.shouldKeepSyncing = false;
        txtCode.setText(getString(R.string.deep_link_code_hint, pin));


        // If we have a network connection, validate the PIN
        if(Support.isConnected()) {
            ApplicationNetworkManager mApplicationNetworkManager = new ApplicationNetworkManager();
            mApplicationNetworkManager.validatePin(pin);
        }
        // We don't have an internet connection, so the PIN can't be validated
        else {
            // Show the shop section without the shop name
            txtShopName.setText("");
            displayShopInfoSection();
        }
        //Prepare languages
        languages = new ArrayList<>();
        // The order here defines spinner positions; for example, position 2 resolves to code "it"
        // in startAppConfigurationProcess.
        languages.add(new LanguageEntry("zh", "中国"));
        languages.add(new LanguageEntry("en", "English"));
        languages.add(new LanguageEntry("it", "Italiano"));
        languages.add(new LanguageEntry("es", "Español"));
        languages.add(new LanguageEntry("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439"));
        languages.add(new LanguageEntry("de", "Deutsch"));
        languages.add(new LanguageEntry("fr", "Français"));

        ArrayAdapter<LanguageEntry> langAdapter = new ArrayAdapter<LanguageEntry>(this, R.layout.simple_spinner_item_white, languages);
        langAdapter.setDropDownViewResource(R.layout.quadatec_custom_spinner_dropdown_item);
        spinnerLanguage.setAdapter(langAdapter);

        // Do we have a user already? then default the language no matter what.
        try {
            currentUser = PreferencesManager.getInstance().getUser();
            if (currentUser != null) {
                UserSettingsRepository userSettingsRepository = new UserSettingsRepository();
                UserSettings userSettings = userSettingsRepository.getUserSettings(currentUser.getId());

                // The loop does not break early, so if several entries matched, the last match
                // would win.
                for (int i = 0; i < languages.size(); i++) {
                    if (languages.get(i).getCode().equals(userSettings.getLang())) spinnerLanguage.setSelection(i);
                }
            }
        } catch (Exception e) {
        }

        User storedUser = PreferencesManager.getInstance().getUser();
        // Only a stored unit of "mi" selects miles; no stored user, or any other value, falls back
        // to kilometres.
        if(storedUser != null && storedUser.getUnit().equals("mi")){
            currentlySelectedUnit = Settings.UNIT_MI;
            radioMi.setCheckedImmediately(true);
        }else{
            currentlySelectedUnit = Settings.UNIT_KM;
            radioKm.setCheckedImmediately(true);
        }


        // The listener ignores position -1, so an empty selection never overwrites a valid
        // language index.
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position != -1)
                    currentlySelectedLanguage = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Prevent double loading
                if(configurationInProgress) return;
                if(!Support.isConnected()){
                    Toast.makeText(DeepLinkHandlerActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                }else{
                    // Checks run in order: connectivity, then the field checks, then either a PIN
                    // re-check or configuration.
                    if(validateFields()){
                        if(shouldValidatePINAgain){
                            // In this case we need to check back for errors with the PIN.
                            // If the validation will return success we proceed with the config
                            ApplicationNetworkManager mApplicationNetworkManager = new ApplicationNetworkManager();
                            mApplicationNetworkManager.validatePin(pin);
                        }else{
                            //If it's all ok we can safely configure the app
                            configureApp();
                        }
                    }
                }
            }
        });


        setupRadioButtonsHandlers();
    }

    /**
     * The two buttons act as one exclusive group: each click unchecks the other button and records
     * its own unit.
     */
    private void setupRadioButtonsHandlers(){
        radioKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(radioMi.isChecked())
                    radioMi.setChecked(false);
               currentlySelectedUnit = Settings.UNIT_KM;
            }
        });

        radioMi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(radioKm.isChecked())
                    radioKm.setChecked(false);
                currentlySelectedUnit = Settings.UNIT_MI;
            }
        });
    }

    /**
     * Runs through runOnUiThread, so event handlers can call it from any thread. The code label
     * and the submit button stay visible while the form is hidden.
     */
    private void hideStuffWhileDisplayingProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtDeepLinkConfigurationDescription.setVisibility(View.GONE);
                txtShopName.setVisibility(View.GONE);
                txtProgressCaption.setVisibility(View.VISIBLE);
                spinnerLanguage.setVisibility(View.GONE);
                measurementUnitsLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Undoes hideStuffWhileDisplayingProgress after a failure and puts the button in its failed
     * state. It also shows the code label and hides the shop progress bar.
     */
    private void displayStuffAgain(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSubmit.loadingFailed();
                txtProgressCaption.setVisibility(View.GONE);
                txtDeepLinkConfigurationDescription.setVisibility(View.VISIBLE);
                txtShopName.setVisibility(View.VISIBLE);
                txtCode.setVisibility(View.VISIBLE);
                spinnerLanguage.setVisibility(View.VISIBLE);
                measurementUnitsLayout.setVisibility(View.VISIBLE);

                shopInfoProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Ends the shop-loading state. It is reached both after a successful PIN check and offline,
     * when the name is blank.
     */
    private void displayShopInfoSection(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shopInfoProgressBar.setVisibility(View.GONE);
                txtDeepLinkConfigurationDescription.setVisibility(View.VISIBLE);
                txtShopName.setVisibility(View.VISIBLE);
                txtCode.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The unit is checked before the language. Both failures shake the matching control, but only
     * a unit failure shows a message.
     */
    private Boolean validateFields() {
        Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        if(currentlySelectedUnit != Settings.UNIT_KM && currentlySelectedUnit != Settings.UNIT_MI){
            lblUnit.startAnimation(shakeAnimation);
            Boast.makeText(this, getString(R.string.unit_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        if(currentlySelectedLanguage == -1){
            spinnerLanguage.startAnimation(shakeAnimation);
            return false;
        }

        return true;
    }
    
    private void configureApp() {
        startAppConfigurationProcess();
    }

    /**
     * A unit of UNIT_MI gives "mi", and anything else gives "km". The language code comes from the
     * selected position.
     */
    private void startAppConfigurationProcess(){

        unit = "km";
        if(currentlySelectedUnit == Settings.UNIT_MI)
            unit = "mi";

        lang = languages.get(currentlySelectedLanguage).getCode();

        //Are we currently logged in? then we assign the user to the shop in the background
        if(PreferencesManager.getInstance().isLoggedIn()){
            // The button loads and the in-progress flag is set before the network call, so a
            // second click is ignored until notifyErrorToTheUser clears the flag.
            btnSubmit.startLoading();
            hideStuffWhileDisplayingProgress();
            configurationInProgress = true;
            AuthenticationNetworkManager mAuthenticationNetworkManager = new AuthenticationNetworkManager();
            mAuthenticationNetworkManager.assignUserToShop(tourId);
        }else{ //Not logged in: continue to the terms and conditions
            // This path leaves the button and the flag untouched, so the user can submit again
            // after returning from the terms screen.
            ApplicationConfiguration mApplicationConfiguration = new ApplicationConfiguration(pin,shopId,tourId, unit, lang, is_guest_allowed);
            Intent mIntent = new Intent(this, TermsAndConditionsActivity.class);
            mIntent.putExtra("APPLICATION_CONFIGURATION", mApplicationConfiguration);
            startActivity(mIntent);
        }
    }

    // At this point we are logged in
    private void performPostLoginSetup(){
        // Empty first or last names are replaced with "guest_user" before they are sent with the
        // chosen unit and language.
        String firstName = currentUser.getFirstName();
        if(firstName.equals("")) firstName = "guest_user";
        String lasName = currentUser.getLastName();
        if(lasName.equals("")) lasName = "guest_user";
        currentUser.getEmail();

        UserNetworkManager mUserNetworkManager = new UserNetworkManager();
        mUserNetworkManager.updateUser(firstName, lasName, unit, lang, "M");
    }

    /**
     * Sets the prevent-sync preference, then marks the button successful. Navigation waits for the
     * button's success animation to end.
     */
    private void commitApplicationConfiguration(){
        //Update the internal registry & go
        PreferencesManager.getInstance().setPreventSync(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSubmit.loadingSuccessful();

                //Go to main
                btnSubmit.setAnimationEndListener(new LoadingButton.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(LoadingButton.AnimationType type) {
                        // Vintage mode skips the circular reveal and starts the main screen
                        // directly.
                        if(!Support.needsVintageMode()){
                            fireActivityWithAnimation();
                        }else{
                            Intent mIntent = new Intent(DeepLinkHandlerActivity.this, MainActivity.class);
                            // Finishing the affinity first clears this task's activities, so Back
                            // from the main screen does not return here.
                            finishAffinity();
                            startActivity(mIntent);
                        }
                    }
                });
            }
        });
    }

    private void fireActivityWithAnimation(){
        // The reveal is centred on the middle of the submit button, in its parent's coordinates.
        int cx = (btnSubmit.getLeft() + btnSubmit.getRight()) / 2;
        int cy = (btnSubmit.getTop() + btnSubmit.getBottom()) / 2;

        // get the final radius for the clipping circle
        float finalRadius = getResources().getDisplayMetrics().heightPixels * 1.2F;

        // create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(animateView, cx, cy, 0, finalRadius);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());

        // make the view visible and start the animation
        animateView.setVisibility(View.VISIBLE);
        anim.start();

        // The listener is attached right after start(), which is before the 500 ms reveal ends, so
        // its end callback still opens the main screen.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Intent mIntent = new Intent(DeepLinkHandlerActivity.this, MainActivity.class);
                btnSubmit.reset();
                finishAffinity();
                startActivity(mIntent);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Re-enables submission and clears the in-progress flag. The reason "server_error" maps to a
     * localized message; any other reason is shown as given.
     */
    private void notifyErrorToTheUser(final String reason){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSubmit.setEnabled(true);
                btnSubmit.loadingFailed();
                configurationInProgress = false;
                //Not good
                if(reason.equals("server_error")){
                    Toast.makeText(DeepLinkHandlerActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(DeepLinkHandlerActivity.this, reason, Toast.LENGTH_LONG).show();
                }
                displayStuffAgain();
            }
        });
    }

    /**
     * EventBus
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // After this, events such as a PIN result or a sync completion are no longer delivered to
        // this instance.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onPinWasValidatedEvent(final PinWasValidatedEvent event){
        // The handler posts to the UI thread because the event may arrive on whatever thread
        // posted it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!event.getStatus()) {
                    //Indicate we need to ask the server again if we want to proceed
                    shouldValidatePINAgain = true;
                    //Not good
                    notifyErrorToTheUser(event.getError());
                }else{
                    //All good, display our stuff
                    txtShopName.setText(event.getShopData().getShopName());
                    txtCode.setText(getString(R.string.deep_link_code_hint, event.getShopData().getPin()));
                    displayShopInfoSection();
                    // The flag is set only after an earlier failure, so this success comes from a
                    // submit-triggered re-check and configuration continues without another click.
                    if(shouldValidatePINAgain){
                        shouldValidatePINAgain = false;
                        configureApp();
                    }

                }
            }
        });
    }

    /** The login flow is not guaranteed to be instantaneous so we subscribe to the event */
    @Subscribe
    public void onLoginWasCompletedEvent(LoginWasCompletedEvent event) {
        // A failure with a null reason produces no message and leaves the loading state and the
        // in-progress flag unchanged.
        if(!event.getSuccess()){
            if(event.getReason() != null){
                //Not good
                notifyErrorToTheUser(event.getReason());

            }
        }else{

            // Local data is cleaned up before the logged-in user from the event is used for the
            // profile update.
            Support.cleanupDatabase();
            currentUser = event.getUser();
            // Proceed with the setup
            performPostLoginSetup();
        }
    }
    @Subscribe
    public void onUpdateUserWasCompleted(UpdateUserWasCompletedEvent event){
        if(!event.getSuccess()){
            if(event.getReason() != null){
                //Not good
                notifyErrorToTheUser(event.getReason());
            }
        }else{
            //back-end is working as expected, update internal state
            currentUser = event.getUser();

            // Persistence runs in this order: the user record, then settings with the chosen
            // language, then preferences (user, logged-in flag, shop and tour ids), and finally
            // the move to the sync screen.
            UserRepository mUserRepository = new UserRepository();
            mUserRepository.updateUser(currentUser);

            UserSettingsRepository userSettingsRepository = new UserSettingsRepository();
            userSettingsRepository.createOrUpdateUserSettings(new UserSettings(currentUser.getId(), lang));

            //Store the user and mark the app as logged in
            PreferencesManager.getInstance().storeUser(currentUser);
            PreferencesManager.getInstance().setIsLoggedIn(true);

            PreferencesManager.getInstance().setAppCurrentShopId(shopId);
            PreferencesManager.getInstance().setAppCurrentTourId(tourId);

            // Download the customer data
            Intent mIntent = new Intent(this, SyncApplicationActivity.class);
            // Finishing the affinity unregisters this instance in onStop, so the sync handler
            // below runs only if this instance is still started.
            finishAffinity();
            startActivity(mIntent);
        }
    }

    @Subscribe
    public void onSyncWasCompletedEvent(SyncWasCompletedEvent event) {
        // Ignores the event's contents; any sync completion commits the configuration.
        commitApplicationConfiguration();
    }
}
