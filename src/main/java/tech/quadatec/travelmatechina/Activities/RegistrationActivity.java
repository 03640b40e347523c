/*
 * A click checks the fields, clears the social login provider and sends the new user with the
 * configuration's shop and tour ids. A successful RegistrationWasCompletedEvent clears the local
 * database and asks for a user update with the entered names and gender and the configuration's
 * unit and language. A successful UpdateUserWasCompletedEvent then stores the user and opens the
 * sync screen. A failure of either event that carries a reason turns the button back and toasts
 * the reason. Both events are heard only between onStart and onStop, and the fields are read again
 * at update time, so they still supply what was registered.
 */
package tech.quadatec.travelmatechina.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tech.quadatec.travelmatechina.Events.Authentication.RegistrationWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.User.UpdateUserWasCompletedEvent;
import tech.quadatec.travelmatechina.Libraries.LoadingButton;
import tech.quadatec.travelmatechina.Models.ApplicationConfiguration;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.Models.UserSettings;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Repositories.UserSettingsRepository;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.AuthenticationNetworkManager;
import tech.quadatec.travelmatechina.Utils.Network.UserNetworkManager;

/**
 * Creates an account for the shop and tour of the configuration LoginActivity hands over. A
 * registered user goes on as after a login: the details are updated on the server, stored, and
 * the sync screen opens.
 */
public class RegistrationActivity extends AppCompatActivity {

    private ApplicationConfiguration applicationConfiguration;

    private MaterialEditText txtFirstName;
    private MaterialEditText txtLastName;
    private MaterialEditText txtEmail;
    private MaterialEditText txtPassword;
    private RadioGroup genderGroup;
    private LoadingButton btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        applicationConfiguration = getIntent().getParcelableExtra("APPLICATION_CONFIGURATION");

        txtFirstName = findViewById(R.id.txtFirstName);
        txtLastName = findViewById(R.id.txtLastName);
        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        genderGroup = findViewById(R.id.genderGroup);
        btnRegister = findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateFields()) {
                    return;
                }

                btnRegister.startLoading();
                // An email account has no social provider, so one stored earlier is cleared before
                // the request.
                PreferencesManager.getInstance().setSocialLoginProvider("");

                new AuthenticationNetworkManager().register(
                        new User(text(txtFirstName), text(txtLastName), text(txtEmail), text(txtPassword),
                                getGender(), applicationConfiguration.getLang()),
                        applicationConfiguration.getShopId(),
                        applicationConfiguration.getTourId());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Every check and request reads fields through this, so a name of only spaces counts as empty
     * and a password is measured after trimming.
     */
    private static String text(MaterialEditText field) {
        return field.getText().toString().trim();
    }

    private String getGender() {
        // Anything but radioFemale, no choice included, gives "M"; validateFields refuses no
        // choice before any request is sent.
        return genderGroup.getCheckedRadioButtonId() == R.id.radioFemale ? "F" : "M";
    }

    /**
     * Checks run in order and only the first failure is shown, held as a string resource id with 0
     * meaning none. Example: first name "Ann", an empty last name and a 4-character password toast
     * only the last-name message.
     */
    private Boolean validateFields() {
        int error = 0;

        if (text(txtFirstName).equals("")) {
            error = R.string.first_name_validation_failure_empty;
        } else if (text(txtLastName).equals("")) {
            error = R.string.last_name_validation_failure_empty;
        } else if (!Support.validateEmail(text(txtEmail))) {
            error = R.string.email_validation_failure;
        } else if (text(txtPassword).length() < 6) {
            error = R.string.password_validation_failure_min;
        } else if (text(txtPassword).length() > 20) {
            error = R.string.password_validation_failure_max;
        } else if (genderGroup.getCheckedRadioButtonId() == View.NO_ID) {
            error = R.string.gender_validation_failure;
        }

        if (error != 0) {
            Toast.makeText(this, getString(error), Toast.LENGTH_LONG).show();
        }
        return error == 0;
    }

    /**
     * Used by both events: "server_error" becomes the app's own text, any other reason is shown as
     * sent.
     */
    private void notifyErrorToTheUser(String reason) {
        btnRegister.loadingFailed();
        Toast.makeText(this, reason.equals("server_error") ? getString(R.string.server_error) : reason,
                Toast.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegistrationWasCompletedEvent(RegistrationWasCompletedEvent event) {
        if (event.getSuccess()) {
            // The local database is cleared before anything of the new account is stored.
            Support.cleanupDatabase();
            // The unit comes only from the configuration; the registration request sent none.
            new UserNetworkManager().updateUser(text(txtFirstName), text(txtLastName),
                    applicationConfiguration.getUnit(), applicationConfiguration.getLang(), getGender());
        } else if (event.getReason() != null) {
            notifyErrorToTheUser(event.getReason());
        }
    }

    /**
     * Stores the user as LoginActivity does after a login, then opens the sync screen alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUserWasCompleted(UpdateUserWasCompletedEvent event) {
        if (!event.getSuccess()) {
            if (event.getReason() != null) {
                notifyErrorToTheUser(event.getReason());
            }
            return;
        }

        // Stored locally and in the preferences, token included, so the app starts logged in with
        // this shop and tour.
        User user = event.getUser();
        new UserRepository().updateUser(user);
        new UserSettingsRepository().createOrUpdateUserSettings(
                new UserSettings(user.getId(), applicationConfiguration.getLang()));

        PreferencesManager.getInstance().storeUser(user);
        PreferencesManager.getInstance().setIsLoggedIn(true);
        PreferencesManager.getInstance().storeToken(user.getJWT());
        PreferencesManager.getInstance().setAppCurrentShopId(applicationConfiguration.getShopId());
        PreferencesManager.getInstance().setAppCurrentTourId(applicationConfiguration.getTourId());

        Intent intent = new Intent(this, SyncApplicationActivity.class);
        // finishAffinity() closes this screen and those beneath it in the task, so Back from the
        // sync screen leads out rather than to them.
        finishAffinity();
        startActivity(intent);
    }
}
