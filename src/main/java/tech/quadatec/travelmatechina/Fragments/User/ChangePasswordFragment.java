/*
 * Shows a password-change form with old, new and confirmation fields, checks them locally, and
 * sends the change through UserNetworkManager when the device is online and every check passes.
 * The outcome comes back as a ChangePasswordWasCompletedEvent on the default EventBus, which this
 * fragment listens to only between onStart and onStop. The result handler shows a toast on the UI
 * thread and, on success, leaves the screen through the activity's back action. Every field drops
 * typed or pasted text that holds a space character, and touching anything but a MaterialEditText
 * hides the soft keyboard.
 */
package tech.quadatec.travelmatechina.Fragments.User;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rengwuxian.materialedittext.MaterialEditText;

import mehdi.sakout.fancybuttons.FancyButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Events.User.ChangePasswordWasCompletedEvent;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;
import tech.quadatec.travelmatechina.Utils.Network.UserNetworkManager;


/**
 * A simple {@link Fragment} subclass.
 * Use the {@link #newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChangePasswordFragment extends Fragment {

    private MaterialEditText txtOldPassword, txtPassword, txtPasswordConfirmation;
    private FancyButton btnSubmit;
    /**
     * Each flag makes its field's 6 to 20 character counter get set only once, on the first focus
     * change of that field.
     */
    private Boolean didSetValidationFilterForOldPassword = false;
    private Boolean didSetValidationFilterForPassword = false;
    private Boolean didSetValidationFilterForPasswordConfirmation = false;

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ChangePasswordFragment.
     */
    public static ChangePasswordFragment newInstance() {

        return new ChangePasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        Support.notifyBugsnag("ChangePasswordFragment", "ChangePasswordFragment loaded");

        txtOldPassword = rootView.findViewById(R.id.txtOldPassword);
        txtPassword = rootView.findViewById(R.id.txtPassword);
        txtPasswordConfirmation = rootView.findViewById(R.id.txtPasswordConfirmation);
        btnSubmit = rootView.findViewById(R.id.btnSubmit);

        // onFocusChange fires both on gaining and on losing focus, and the boolean is not checked,
        // so whichever comes first sets the counter limits.
        txtOldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!didSetValidationFilterForOldPassword) {
                    txtOldPassword.setMinCharacters(6);
                    txtOldPassword.setMaxCharacters(20);
                    didSetValidationFilterForOldPassword = true;
                }
            }
        });

        txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!didSetValidationFilterForPassword) {
                    txtPassword.setMinCharacters(6);
                    txtPassword.setMaxCharacters(20);
                    didSetValidationFilterForPassword = true;
                }
            }
        });

        txtPasswordConfirmation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!didSetValidationFilterForPasswordConfirmation) {
                    txtPasswordConfirmation.setMinCharacters(6);
                    txtPasswordConfirmation.setMaxCharacters(20);
                    didSetValidationFilterForPasswordConfirmation = true;
                }
            }
        });

        // The connectivity check runs before validation, so when offline no field is shaken and
        // only the network toast appears.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Support.isConnected()) {
                    Support.notifyBugsnag("User", "tap submit button - connection missing");
                    Toast.makeText(MainActivity.mainActivity, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                } else {
                    if (validateFields()) {
                        Support.notifyBugsnag("User", "tap submit button - submitting data");
                        UserNetworkManager networkManager = new UserNetworkManager();
                        // Only the old and new passwords are sent; the confirmation field is used
                        // just for the local equality check in validateFields.
                        networkManager.changePassword(txtOldPassword.getText().toString(), txtPassword.getText().toString(), LocaleHelper.getLanguage(MainActivity.mainActivity));
                    }
                }
            }
        });

        setFilters();
        setupUI(rootView.findViewById(R.id.changePasswordFragmentMainLayout));
        return rootView;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shakes that field and shows
     * one toast: old password empty, over 20, under 6, then the same three for the new password,
     * then confirmation equality. For example, an old password "abc" passes the empty and over-20
     * checks and fails at length 3 < 6 with the min message. Because empty is tested first, a
     * blank field gets its own message rather than the min one. The confirmation needs no length
     * check of its own, since it must equal a new password that already passed 6 to 20.
     */
    private Boolean validateFields() {
        Support.notifyBugsnag("ChangePasswordFragment", "validateFields()");

        Animation shakeAnimation = AnimationUtils.loadAnimation(MainActivity.mainActivity, R.anim.shake);

        if (txtOldPassword.getText().toString().equals("")) {
            txtOldPassword.startAnimation(shakeAnimation);
            Toast.makeText(MainActivity.mainActivity, getString(R.string.old_password_validation_failure_empty), Toast.LENGTH_LONG).show();
            return false;
        } else if (txtOldPassword.getText().toString().length() > 20) {
            txtOldPassword.startAnimation(shakeAnimation);
            Toast.makeText(MainActivity.mainActivity, getString(R.string.old_password_validation_failure_max), Toast.LENGTH_LONG).show();
            return false;
        } else if (txtOldPassword.getText().length() < 6) {
            txtOldPassword.startAnimation(shakeAnimation);
            Toast.makeText(MainActivity.mainActivity, getString(R.string.old_password_validation_failure_min), Toast.LENGTH_LONG).show();
            return false;
        }
        else if (txtPassword.getText().toString().equals("")) {
            txtPassword.startAnimation(shakeAnimation);
            Toast.makeText(MainActivity.mainActivity, getString(R.string.password_validation_failure_empty), Toast.LENGTH_LONG).show();
            return false;
        } else if (txtPassword.getText().toString().length() > 20) {
            txtPassword.startAnimation(shakeAnimation);
            Toast.makeText(MainActivity.mainActivity, getString(R.string.password_validation_failure_max), Toast.LENGTH_LONG).show();
            return false;
        } else if (txtPassword.getText().length() < 6) {
            txtPassword.startAnimation(shakeAnimation);
            Toast.makeText(MainActivity.mainActivity, getString(R.string.password_validation_failure_min), Toast.LENGTH_LONG).show();
            return false;
        } else if (!txtPasswordConfirmation.getText().toString().equals(txtPassword.getText().toString())) {
            txtPasswordConfirmation.startAnimation(shakeAnimation);
            Toast.makeText(MainActivity.mainActivity, getString(R.string.password_validation_failure_confirmation), Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * One filter instance is shared by all three fields, and setFilters replaces any filter array
     * a field already had.
     */
    private void setFilters() {
        InputFilter filter = new InputFilter() {
            // If any character in the inserted range is a space separator by
            // Character.isSpaceChar, returning "" discards the whole insertion. Pasting "ab cd"
            // therefore inserts nothing, not "abcd". Returning null keeps the source text
            // unchanged.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        txtOldPassword.setFilters(new InputFilter[]{filter});
        txtPassword.setFilters(new InputFilter[]{filter});
        txtPasswordConfirmation.setFilters(new InputFilter[]{filter});
    }

    //  hide soft keyboard method
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof MaterialEditText)) {
            // Returning false leaves the touch unconsumed, so the view still gets its normal click
            // and scroll handling after the keyboard is hidden.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(MainActivity.mainActivity);
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recursing into every child means each non-MaterialEditText descendant of the main
            // layout gets the hide-keyboard listener, at any depth.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * The window token comes from the activity's currently focused view. When nothing is focused,
     * getCurrentFocus returns null and the catch below swallows the resulting exception, so the
     * call does nothing.
     */
    private void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException exception) {
            // sometimes the above code causes a null pointer exception. Just catch it and forget it.
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber is registered twice, so the guard keeps a
        // repeated onStart without a matching unregister from failing.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // After unregistering, completion events posted while the fragment is stopped are not
        // delivered here, so no toast or back navigation happens for them.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * With the default thread mode this runs on the thread that posted the event, which is why
     * each UI action is wrapped in runOnUiThread. On failure a null reason only records the error
     * and shows nothing, "server_error" maps to the localized server message, and any other reason
     * text is shown as is.
     */
    @Subscribe
    public void onChangePasswordWasCompleted(ChangePasswordWasCompletedEvent event) {
        if (!event.getSuccess()) {
            Support.notifyBugsnag("ChangePasswordFragment", "onChangePasswordWasCompleted() - error");
            if (event.getReason() != null) {
                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (event.getReason().equals("server_error")) {
                            Toast.makeText(MainActivity.mainActivity, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MainActivity.mainActivity, event.getReason(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } else {
            Support.notifyBugsnag("ChangePasswordFragment", "onChangePasswordWasCompleted() - success");
            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success a non-empty reason from the event replaces the default success
                    // message. Either way the screen is then closed through onBackPressed.
                    if (event.getReason().length() > 0)
                        Toast.makeText(MainActivity.mainActivity, event.getReason(), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.change_password_success), Toast.LENGTH_LONG).show();
                    MainActivity.mainActivity.onBackPressed();
                }
            });
        }

    }
}
