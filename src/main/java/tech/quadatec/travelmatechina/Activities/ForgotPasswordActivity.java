/*
 * A click validates the trimmed email, puts the button into its waiting state and sends the reset
 * request with the configuration's language and shop id. The reply is awaited as a
 * ForgotPasswordWasCompletedEvent, which this screen hears on the main thread only between onStart
 * and onStop. Its handler turns known reason keys into texts, toasts the message and then settles
 * the button as success or failure.
 */
package tech.quadatec.travelmatechina.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tech.quadatec.travelmatechina.Events.User.ForgotPasswordWasCompletedEvent;
import tech.quadatec.travelmatechina.Libraries.LoadingButton;
import tech.quadatec.travelmatechina.Models.ApplicationConfiguration;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Network.UserNetworkManager;

/**
 * Asks the server to send a password reset to an email address and shows its answer. After a
 * success the screen closes, back to the login.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    private ApplicationConfiguration applicationConfiguration;

    private MaterialEditText txtEmail;
    private LoadingButton btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Handed over under this key; its language and shop id go with the request.
        applicationConfiguration = getIntent().getParcelableExtra("APPLICATION_CONFIGURATION");

        txtEmail = findViewById(R.id.txtEmail);
        btnSubmit = findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = txtEmail.getText().toString().trim();

                // An invalid address stops here with a toast, before the button changes, so the
                // user can correct it and click again.
                if (!Support.validateEmail(email)) {
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.email_validation_failure), Toast.LENGTH_LONG).show();
                    return;
                }

                // startLoading disables the button until the reply comes, so repeated clicks can't
                // send more requests.
                btnSubmit.startLoading();
                new UserNetworkManager().forgotPassword(email, applicationConfiguration.getLang(), applicationConfiguration.getShopId());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws on a second register of the same subscriber; the check avoids that.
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
     * "server_error" and "reset_successful" are keys for the app's own texts; any other reason is
     * the server's message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForgotPasswordWasCompletedEvent(ForgotPasswordWasCompletedEvent event) {
        String message = event.getReason();
        if (message.equals("server_error")) {
            message = getString(R.string.server_error);
        } else if (message.equals("reset_successful")) {
            message = getString(R.string.reset_successful);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        // finish() runs at once after a success, while loadingFailed re-enables the button after
        // 400 ms so the user can retry.
        if (event.getSuccess()) {
            btnSubmit.loadingSuccessful();
            finish();
        } else {
            btnSubmit.loadingFailed();
        }
    }
}
