/*
 * Runs the sign-in screen, which offers email and password login, WeChat login and, when the
 * configuration allows it, guest registration. Each path only fires a network request; results
 * come back as EventBus events handled at the bottom of the class. A successful login or
 * registration clears the local database and sends a user update. When that update succeeds, the
 * user, token and shop and tour ids are stored and the sync screen opens in a fresh task. The
 * loginInProgress flag and the progress HUD block repeated taps, keep the event subscription alive
 * across onStop, and are reset together by notifyErrorToTheUser on any failure.
 */
package tech.quadatec.travelmatechina.Activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.Events.Application.SyncWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.Authentication.LoginWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.Authentication.RegistrationWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.User.UpdateUserWasCompletedEvent;
import tech.quadatec.travelmatechina.Events.WeChat.UserInfoWasFetchedEvent;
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
import tech.quadatec.travelmatechina.Utils.Network.WeChatNetworkManager;
import tech.quadatec.travelmatechina.wxapi.WXEntryActivity;
import tech.quadatec.travelmatechina.wxapi.WeChatResponseStatus;

public class LoginActivity extends AppCompatActivity {

    //----------------------------------------------
    // region Variables
    //----------------------------------------------

    private KProgressHUD networkHUD;


    /**
     * WeChat SDK handle, created in onCreate and used to check the WeChat app, register and send
     * the auth request.
     */
    private IWXAPI api;

    /**
     * Configuration passed in by the caller; it supplies the language, unit, shop id and tour id
     * sent with every request and stored after login.
     */
    private ApplicationConfiguration applicationConfiguration;
    /**
     * User returned by the last successful login or registration, then replaced by the user from
     * the update response.
     */
    private User currentUser;

    /**
     * Set only by the email login path; it makes taps on the login, guest and WeChat buttons
     * return early.
     */
    private Boolean loginInProgress = false;

    private MaterialEditText txtEmail;
    private MaterialEditText txtPassword;
    private AppCompatButton btnForgotPassword;
    private Button btnLoginWrapper;
    /**
     * Loading button that is visible only while an email login runs; btnLoginWrapper stands in for
     * it when idle.
     */
    private LoadingButton btnLogin;
    /**
     * View grown by the circular reveal before the main screen opens.
     */
    private View animateView;

    private RelativeLayout guestRegistrationButton;
    private TextView txtRegistrationHint;
    private LinearLayout btnRegister;
    private LinearLayout btnWeChatSignIn;
    private LinearLayout guestRegistrationSection;

    /**
     * The only mode that requestTermsAndConditionsApproval handles.
     */
    private final int LOGIN_MODE_EMAIL = 1;

    // endregion

    //----------------------------------------------
    // region Override methods
    //----------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Without a configuration the screen cannot build any request, so it clears the task and
        // restarts at MainActivity.
        applicationConfiguration = getIntent().getParcelableExtra("APPLICATION_CONFIGURATION");

        if (applicationConfiguration == null) {
            Intent intent = new Intent(this, MainActivity.class);
            finishAffinity();
            startActivity(intent);
            return;
        }

        api = WXAPIFactory.createWXAPI(this, WXEntryActivity.APP_ID, false);

        // Only the value 1 enables the guest option; any other value hides it.
        boolean isGuestRegistrationAllowed = applicationConfiguration.getIsGuestAllowed() == 1;

        // region view handlers

        guestRegistrationSection = findViewById(R.id.guestRegistrationSection);
        guestRegistrationButton = findViewById(R.id.guestRegistrationButton);
        txtRegistrationHint = findViewById(R.id.txtRegistrationHint);

        btnRegister = findViewById(R.id.btnRegister);
        btnWeChatSignIn = findViewById(R.id.btnWeChatSignIn);

        btnLogin = findViewById(R.id.btnLogin);
        animateView = findViewById(R.id.animate_view);

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        btnForgotPassword = findViewById(R.id.btnForgotPassword);

        btnLoginWrapper = findViewById(R.id.btnLoginWrapper);

        Button fakeLoginButton = findViewById(R.id.fakeButton);

        // endregion

        // region guest registration section

        /**
         * Everything about the guest registration
         */

        guestRegistrationSection.setVisibility(!isGuestRegistrationAllowed ? View.GONE : View.VISIBLE);
        // When guests are not allowed the placeholder button is INVISIBLE, so it still takes up
        // layout space; when they are allowed it is GONE and takes none.
        fakeLoginButton.setVisibility(!isGuestRegistrationAllowed ? View.INVISIBLE : View.GONE);

        guestRegistrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (loginInProgress) {
                    return;
                }

                if (!Support.isConnected()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }

                // The HUD cannot be cancelled, so it stays up until a response or an error
                // dismisses it.
                networkHUD = KProgressHUD.create(LoginActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.generic_waiting_message))
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                // The provider is recorded before the request; the email path clears it to an
                // empty string instead.
                PreferencesManager.getInstance().setSocialLoginProvider("guest");

                // Nothing is returned here; the outcome reaches this screen only through its
                // subscribed event handlers.
                new AuthenticationNetworkManager().guestRegister(
                        applicationConfiguration.getLang(),
                        applicationConfiguration.getUnit(),
                        applicationConfiguration.getShopId(),
                        applicationConfiguration.getTourId()
                );
            }
        });

        txtRegistrationHint.setText(isGuestRegistrationAllowed ? R.string.login_with_guest_registration_hint_standard_option : R.string.login_registration_hint);

        // endregion

        txtEmail.setFocusFraction(1.0f);
        txtPassword.setFocusFraction(1.0f);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                intent.putExtra("APPLICATION_CONFIGURATION", applicationConfiguration);
                startActivity(intent);
            }
        });

        btnWeChatSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (loginInProgress) {
                    return;
                }

                if (!Support.isConnected()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }

                // Checked before the HUD is shown, so a missing WeChat app needs no cleanup.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.weixin_app_not_installed), Toast.LENGTH_LONG).show();
                    return;
                }

                networkHUD = KProgressHUD.create(LoginActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.generic_waiting_message))
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();

                // The app is registered with WeChat before every request; on failure
                // notifyErrorToTheUser also dismisses the HUD shown just above.
                boolean success = api.registerApp(WXEntryActivity.APP_ID);

                if (!success) {
                    notifyErrorToTheUser(getString(R.string.social_login_failed));
                    return;
                }

                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                // This hands control to the WeChat app. When the user returns, onResume reads the
                // status and code that WXEntryActivity left in its static fields.
                api.sendReq(req);
            }
        });

        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                intent.putExtra("APPLICATION_CONFIGURATION", applicationConfiguration);
                startActivity(intent);
            }
        });

        btnLoginWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The wrapper is what the user sees while idle, so forwarding its tap makes the
                // email login pass through the same guards as btnLogin.
                btnLogin.callOnClick();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (loginInProgress) {
                    return;
                }

                if (!Support.isConnected()) {
                    Toast.makeText(LoginActivity.this, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!validateFields()) {
                    return;
                }

                // The key arguments are passed empty; the email and password are read from the
                // text fields inside the call.
                requestTermsAndConditionsApproval(LOGIN_MODE_EMAIL, "", "", "", "", "");
            }
        });

        setFilters();
        setupUI(findViewById(R.id.loginActivityMainLayout));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the WeChat app. A null or OK status with
        // a non-empty code fetches user info once and clears the code; a cancel only resets the
        // status and dismisses the HUD; any other status shows an error and resets it.
        if (WXEntryActivity.status == null || WXEntryActivity.status == WeChatResponseStatus.OK) {
            if (!WXEntryActivity.code.equals("")) {
                new WeChatNetworkManager().getUserInfo(WXEntryActivity.code);
                WXEntryActivity.code = "";
            }
        } else if (WXEntryActivity.status == WeChatResponseStatus.USER_CANCELED) {

            WXEntryActivity.status = null;

            if (networkHUD != null && networkHUD.isShowing()) {
                networkHUD.dismiss();
            }

        } else {

            notifyErrorToTheUser(getString(R.string.social_login_failed));
            WXEntryActivity.status = null;
        }
    }

    // endregion

    //----------------------------------------------
    // region Private methods
    //----------------------------------------------

    private void setFilters() {

        InputFilter noSpacesFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // If any character in the inserted range is a space character, the whole insertion
                // is dropped. Pasting "a b" therefore adds nothing. Returning null accepts the
                // text unchanged.
                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        /**
         * Email and password should not contain spaces
         */

        txtEmail.setFilters(new InputFilter[]{noSpacesFilter});
        // setFilters replaces any filters the field already had, so the layout's own filters no
        // longer apply.
        txtPassword.setFilters(new InputFilter[]{noSpacesFilter});
    }

    /**
     * Hides the soft keyboard when anything other than a text field is touched
     */

    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof MaterialEditText)) {
            // The listener returns false, so the touch is not consumed and buttons still receive
            // their clicks.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(LoginActivity.this);
                    return false;
                }
            });
        }

        //If a layout container, iterate over children
        if (view instanceof ViewGroup) {
            // The method recurses into every child, so views nested at any depth get the listener,
            // except text fields.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the catch turns that case into
            // a silent no-op.
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException exception) {
        }
    }

    /**
     * Validates input in all login fields
     * @return the result of the validation
     */

    private Boolean validateFields() {

        // One animation is loaded and played on whichever field fails first. Email is checked
        // first, so only one error is shown per tap.
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        
        if (!Support.validateEmail(txtEmail.getText().toString())) {

            txtEmail.startAnimation(shake);
            Toast.makeText(LoginActivity.this, getString(R.string.email_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        // Only emptiness is checked; the no-spaces filter already keeps spaces out of the
        // password.
        if (txtPassword.getText().toString().equals("")) {

            txtPassword.startAnimation(shake);
            Toast.makeText(LoginActivity.this, getString(R.string.password_validation_failure_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }


    /**
     * Lots of use cases involve removing or displaying some views. This is where it happens
     */

    private void hideStuffWhileDisplayingProgress() {

        // Callers include event handlers. EventBus calls those on the posting thread by default,
        // so view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                btnLoginWrapper.setVisibility(View.GONE);
                btnLogin.setVisibility(View.VISIBLE);

                btnRegister.setEnabled(false);
            }
        });
    }

    private void displayStuffAgain() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                btnLoginWrapper.setVisibility(View.VISIBLE);
                btnLogin.setVisibility(View.GONE);

                btnRegister.setEnabled(true);

                // The flag is cleared on the UI thread, after the views are restored, so taps are
                // accepted again only once the idle layout is back.
                loginInProgress = false;
            }
        });
    }

    /**
     * Reveals the animated view in a circle from the login button, then opens the main screen
     */

    private void fireActivityWithAnimation() {

        // Centre of the login button from its layout bounds; for example, left 100 and right 500
        // give cx 300.
        int cx = (btnLogin.getLeft() + btnLogin.getRight()) / 2;
        int cy = (btnLogin.getTop() + btnLogin.getBottom()) / 2;

        // The end radius is 1.2 times the screen height, so with a 1920 px screen the circle grows
        // to 2304 px.
        float finalRadius = getResources().getDisplayMetrics().heightPixels * 1.2f;

        Animator anim = ViewAnimationUtils.createCircularReveal(animateView, cx, cy, 0f, finalRadius);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());

        animateView.setVisibility(View.VISIBLE);
        anim.start();
        // The listener is attached just after start, but the end callback only arrives once the
        // 500 ms run has finished.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                btnLogin.reset();
                // The task is cleared before MainActivity starts, so pressing back cannot return
                // to the login screen.
                finishAffinity();
                startActivity(intent);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void requestTermsAndConditionsApproval(int loginMode,
                                                   String loginKey1,
                                                   String loginKey2,
                                                   String loginKey3,
                                                   String loginKey4,
                                                   String loginKey5) {

        AuthenticationNetworkManager authenticationNetworkManager = new AuthenticationNetworkManager();

        // Any mode other than email does nothing.
        switch (loginMode) {

            case LOGIN_MODE_EMAIL:

                // The loading state, view swap, busy flag and disabled forgot-password button are
                // all set before the request goes out. This means a fast response cannot arrive
                // before the UI is marked busy.
                btnLogin.startLoading();
                hideStuffWhileDisplayingProgress();

                loginInProgress = true;
                btnForgotPassword.setEnabled(false);
                PreferencesManager.getInstance().setSocialLoginProvider("");

                authenticationNetworkManager.login(
                        txtEmail.getText().toString(),
                        txtPassword.getText().toString(),
                        applicationConfiguration.getLang(),
                        applicationConfiguration.getShopId(),
                        applicationConfiguration.getTourId()
                );

                break;
        }
    }

    private void performPostLoginSetup() {

        String firstName = currentUser.getFirstName();
        // An empty name is replaced by the literal "guest_user", so the update always sends both
        // names filled in.
        firstName = firstName.equals("") ? "guest_user" : firstName;

        String lastName = currentUser.getLastName();
        lastName = lastName.equals("") ? "guest_user" : lastName;

        String unitOfMeasurement = applicationConfiguration.getUnit();
        String email = currentUser.getEmail();

        // The response arrives as UpdateUserWasCompletedEvent.
        new UserNetworkManager().updateUser(firstName, lastName, unitOfMeasurement, applicationConfiguration.getLang(), "M");
    }

    /**
     * We will call this once the app was fully provided with the application configuration data
     */

    private void commitApplicationConfiguration() {

        PreferencesManager.getInstance().setPreventSync(true);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // First the button plays its success animation. When that ends, devices that need
                // vintage mode jump straight to MainActivity, and the rest play the circular
                // reveal first.
                btnLogin.loadingSuccessful();
                btnLogin.setAnimationEndListener(new LoadingButton.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(LoadingButton.AnimationType type) {

                        if (Support.needsVintageMode()) {
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            finishAffinity();
                            startActivity(intent);
                        } else {
                            fireActivityWithAnimation();
                        }
                    }
                });
            }
        });
    }

    private void notifyErrorToTheUser(final String reason) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loginInProgress = false;
                btnRegister.setEnabled(true);
                btnForgotPassword.setEnabled(true);
                btnLogin.loadingFailed();

                // "server_error" is a sentinel that is mapped to a localized message; any other
                // reason is shown to the user verbatim.
                if (reason.equals("server_error")) {
                    Toast.makeText(LoginActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, reason, Toast.LENGTH_LONG).show();
                }

                // The views are restored after the toast, and the HUD is dismissed last, for the
                // guest and WeChat paths.
                displayStuffAgain();

                if (networkHUD != null && networkHUD.isShowing()) {
                    networkHUD.dismiss();
                }
            }
        });
    }

    // endregion

    //----------------------------------------------
    // region Subscribed events
    //----------------------------------------------

    @Override
    protected void onStart() {

        super.onStart();

        // onStop may have kept the subscription. EventBus throws if a subscriber registers twice,
        // hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {

        // Events posted while the activity is stopped are not delivered here, unless a login or
        // guest registration is still waiting for its answer; then onDestroy unregisters.
        if (!loginInProgress && (networkHUD == null || !networkHUD.isShowing())) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // onStop may already have unregistered, so this only covers the case where a request was
        // still pending.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void onRegistrationWasCompletedEvent(RegistrationWasCompletedEvent event) {

        // A failure without a reason changes nothing here, so the screen keeps its loading state.
        if (event.getSuccess()) {

            // The local database is cleared before the new user is kept, the same as in the login
            // handler.
            Support.cleanupDatabase();
            currentUser = event.getUser();

            performPostLoginSetup();

        } else if (event.getReason() != null) {

            notifyErrorToTheUser(event.getReason());
        }
    }

    @Subscribe
    public void onLoginWasCompletedEvent(LoginWasCompletedEvent event) {

        if (event.getSuccess()) {

            Support.cleanupDatabase();
            currentUser = event.getUser();

            performPostLoginSetup();

        } else if (event.getReason() != null) {

            notifyErrorToTheUser(event.getReason());
        }
    }

    @Subscribe
    public void onUpdateUserWasCompleted(UpdateUserWasCompletedEvent event) {

        if (event.getSuccess()) {

            // store the updated user and proceed with sync

            currentUser = event.getUser();
            // The user is saved to the repository, and settings are created with the configured
            // language before the preferences are written.
            new UserRepository().updateUser(currentUser);

            UserSettingsRepository userSettingsRepository = new UserSettingsRepository();
            userSettingsRepository.createOrUpdateUserSettings(
                    new UserSettings(currentUser.getId(),
                            applicationConfiguration.getLang()));

            PreferencesManager.getInstance().storeUser(currentUser);
            PreferencesManager.getInstance().setIsLoggedIn(true);
            // The token and the shop and tour ids are stored before the sync screen starts, so
            // they are already in place when it runs.
            PreferencesManager.getInstance().storeToken(currentUser.getJWT());
            PreferencesManager.getInstance().setAppCurrentShopId(applicationConfiguration.getShopId());
            PreferencesManager.getInstance().setAppCurrentTourId(applicationConfiguration.getTourId());

            if (networkHUD != null && networkHUD.isShowing()) {
                networkHUD.dismiss();
            }

            Intent intent = new Intent(this, SyncApplicationActivity.class);
            // The task is cleared and replaced by the sync screen, which ends this activity.
            finishAffinity();
            startActivity(intent);

        } else if (event.getReason() != null) {

            notifyErrorToTheUser(event.getReason());
        }
    }

    @Subscribe
    public void onSyncWasCompletedEvent(SyncWasCompletedEvent event) {

        // Sync completion starts the success animation, which then opens the main screen.
        commitApplicationConfiguration();
    }

    @Subscribe
    public void onUserInfoWasFetchedEvent(UserInfoWasFetchedEvent event) {

        // Only the provider "wechat" and the openid from the fetched user info are filled in; the
        // first three values are empty. The response is not returned here.
        new AuthenticationNetworkManager().socialLogin("",
                "",
                "",
                "wechat",
                event.getOpenid(),
                applicationConfiguration.getShopId(),
                applicationConfiguration.getTourId()
        );
    }

    // endregion
}
