/*
 * Shows terms and conditions fetched from the network and lets the user accept or decline them.
 * The text comes through a pin validation request. ApplicationNetworkManager.validatePin is fired
 * in onCreate while a spinner is shown. The answer arrives as a PinWasValidatedEvent, which hides
 * the spinner and fills in the text. When no ApplicationConfiguration arrives in the intent, a
 * fixed pin and the current locale are used, and Continue leads to MainActivity instead of
 * LoginActivity.
 */
package tech.quadatec.travelmatechina.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rey.material.widget.CheckBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.Events.Application.PinWasValidatedEvent;
import tech.quadatec.travelmatechina.Models.ApplicationConfiguration;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;
import tech.quadatec.travelmatechina.Utils.Network.ApplicationNetworkManager;

public class TermsAndConditionsActivity extends AppCompatActivity {

    // UI variables
    private TextView txtTermsAndConditions;
    private CheckBox cbTermsAndConditions;
    private Button btnContinue;
    private KProgressHUD networkHUD;

    // Local variables
    private ApplicationConfiguration applicationConfiguration;
    private boolean sendToDashboard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        // Get UI instances
        txtTermsAndConditions = findViewById(R.id.txtTermsAndConditions);
        cbTermsAndConditions = findViewById(R.id.cbTermsAndConditions);
        btnContinue = findViewById(R.id.btnContinue);
        Button btnDecline = findViewById(R.id.btnDecline);

        // Receive application configuration data
        applicationConfiguration = getIntent().getParcelableExtra("APPLICATION_CONFIGURATION");

        if (applicationConfiguration == null) {
            // A missing configuration selects both the dashboard route and the fixed-pin fetch
            // below.
            sendToDashboard = true;
        }

        // UI Event listeners
        cbTermsAndConditions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The half-transparent Continue button only hints at the disabled state; the click
                // handler still checks the box itself.
                btnContinue.setAlpha((isChecked ? 1.0f : 0.5f));
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!cbTermsAndConditions.isChecked()) {
                    return;
                }

                Intent intent = new Intent(TermsAndConditionsActivity.this, LoginActivity.class);
                intent.putExtra("APPLICATION_CONFIGURATION", applicationConfiguration);

                // The replacement intent carries no configuration extra, since the dashboard route
                // runs without one.
                if (sendToDashboard) {
                    intent = new Intent(TermsAndConditionsActivity.this, MainActivity.class);
                }

                startActivity(intent);
                finish();
            }
        });

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When Support.needsVintageMode() is true, only this activity finishes; otherwise
                // finishAndRemoveTask also removes the task from recents.
                if (Support.needsVintageMode()) {
                    finish();
                }
                else {
                    finishAndRemoveTask();
                }
            }
        });

        // Get terms and conditions
        toggleNetworkHUD(true);
        fetchTermsAndConditions();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // While the terms are still awaited the answer is taken in the background, until
        // onDestroy.
        if (!networkHUD.isShowing()) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private void fetchTermsAndConditions() {
        // Pin and language fall back together: no configuration means the fixed pin plus the
        // device language from LocaleHelper.
        String pin = (sendToDashboard ? "DEMO0001" : applicationConfiguration.getPin());
        String lang = (sendToDashboard ? LocaleHelper.getLanguage(this) : applicationConfiguration.getLang());

        new ApplicationNetworkManager().validatePin(pin, lang);
    }

    private void toggleNetworkHUD(boolean show) {
        if (show) {
            // The spinner is created once and reused; later calls only show it again when it is
            // hidden.
            if (networkHUD == null) {
                networkHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.generic_waiting_message))
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            }
            else {
                if (!networkHUD.isShowing()) {
                    networkHUD.show();
                }
            }
        }
        else {
            if (networkHUD.isShowing()) {
                networkHUD.dismiss();
            }
        }
    }

    /** Event bus subscription **/
    @Subscribe
    public void onPinWasValidatedEvent(PinWasValidatedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner is hidden on both outcomes, and a failed validation leaves the terms
                // text as it was.
                toggleNetworkHUD(false);

                if (event.getStatus()) {
                    // The HTML terms are parsed and then flattened with toString, so markup is
                    // dropped and only plain text is shown.
                    txtTermsAndConditions.setText(Support.fromHtml(event.getShopData().getTermsAndConditions()).toString());
                }
            }
        });
    }
}
