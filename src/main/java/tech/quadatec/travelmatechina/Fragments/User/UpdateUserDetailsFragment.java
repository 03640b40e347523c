/*
 * Shows a profile form prefilled from the stored user, with paired radio buttons for gender and
 * distance unit, and on submit sends the trimmed names, unit, current app language and gender to
 * UserNetworkManager. The outcome comes back as an UpdateUserWasCompletedEvent over EventBus,
 * which this fragment receives only while registered between onStart and onStop. On success the
 * returned user is saved to preferences and the repository and the name fields are refreshed; on
 * failure a toast shows the reason. The two selection fields are shared state: onCreateView seeds
 * them, the radio handlers overwrite them, and validateFields and the submit handler read them.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.RadioButton;

import mehdi.sakout.fancybuttons.FancyButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tech.quadatec.travelmatechina.Activities.MainActivity;
import tech.quadatec.travelmatechina.Events.User.UpdateUserWasCompletedEvent;
import tech.quadatec.travelmatechina.Libraries.Boast;
import tech.quadatec.travelmatechina.Models.User;
import tech.quadatec.travelmatechina.R;
import tech.quadatec.travelmatechina.Repositories.UserRepository;
import tech.quadatec.travelmatechina.Utils.Application.MainApplication;
import tech.quadatec.travelmatechina.Utils.Application.PreferencesManager;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;
import tech.quadatec.travelmatechina.Utils.Localization.LocaleHelper;
import tech.quadatec.travelmatechina.Utils.Network.UserNetworkManager;

public class UpdateUserDetailsFragment extends Fragment {

    private MaterialEditText txtFirstName, txtLastName;
    private TextView lblGender, lblUnit;
    private RadioButton radioMale, radioFemale, radioKm, radioMi;
    private FancyButton btnSubmit;
    private AppCompatButton btnChangePassword;

    /**
     * Both start at -1, but onCreateView assigns a real constant to each in every branch, so
     * validateFields normally sees one of the two allowed values.
     */
    private int currentlySelectedGender = -1;
    private int currentlySelectedUnit = -1;

    public static UpdateUserDetailsFragment newInstance() {
        return new UpdateUserDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View updateUserDetailsFragmentView = inflater.inflate(R.layout.fragment_update_user_details, container, false);
        Support.notifyBugsnag("UpdateUserDetailsFragment", "UpdateUserDetailsFragment loaded");

        txtFirstName = updateUserDetailsFragmentView.findViewById(R.id.txtFirstName);
        txtLastName = updateUserDetailsFragmentView.findViewById(R.id.txtLastName);
        lblGender = updateUserDetailsFragmentView.findViewById(R.id.lblGender);
        lblUnit = updateUserDetailsFragmentView.findViewById(R.id.lblUnit);
        radioMale = updateUserDetailsFragmentView.findViewById(R.id.radioMale);
        radioFemale = updateUserDetailsFragmentView.findViewById(R.id.radioFemale);
        radioKm = updateUserDetailsFragmentView.findViewById(R.id.radioKm);
        radioMi = updateUserDetailsFragmentView.findViewById(R.id.radioMi);
        btnSubmit = updateUserDetailsFragmentView.findViewById(R.id.btnSubmit);
        btnChangePassword = updateUserDetailsFragmentView.findViewById(R.id.btnChangePassword);
        AppCompatButton btnClearCaches = updateUserDetailsFragmentView.findViewById(R.id.btnClearCaches);
        AppCompatButton btnChangeLanguage = updateUserDetailsFragmentView.findViewById(R.id.btnChangeLanguage);

        String firstName, lastName;
        // A stored name starting with "guest_" is shown as empty, so a first name like
        // "guest_ab12" leaves the field blank and validateFields will demand a real name before
        // any submit.
        if (PreferencesManager.getInstance().getUser().getFirstName().startsWith("guest_"))
            firstName = "";
        else
            firstName = PreferencesManager.getInstance().getUser().getFirstName();
        if (PreferencesManager.getInstance().getUser().getLastName().startsWith("guest_"))
            lastName = "";
        else
            lastName = PreferencesManager.getInstance().getUser().getLastName();

        txtFirstName.setText(firstName);
        txtLastName.setText(lastName);

        // Only "M" selects male; any other stored value, including an empty one, checks the female
        // button.
        if (PreferencesManager.getInstance().getUser().getGender().equals("M")) {
            currentlySelectedGender = Settings.GENDER_MALE;
            radioMale.setCheckedImmediately(true);
        } else {
            currentlySelectedGender = Settings.GENDER_FEMALE;
            radioFemale.setCheckedImmediately(true);
        }

        // Only "mi" selects miles; "km" or any other stored value falls back to kilometres.
        if (PreferencesManager.getInstance().getUser().getUnit().equals("mi")) {
            currentlySelectedUnit = Settings.UNIT_MI;
            radioMi.setCheckedImmediately(true);
        } else {
            currentlySelectedUnit = Settings.UNIT_KM;
            radioKm.setCheckedImmediately(true);
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before validation, so an offline tap shows only the
                // network toast and never shakes a field.
                if (!Support.isConnected()){
                    Support.notifyBugsnag("User", "tap on submit button - connection missing");
                    Toast.makeText(MainActivity.mainActivity, getString(R.string.missing_network_connectivity), Toast.LENGTH_LONG).show();
                    return;
                }
                // Because validateFields has already limited both selections to two constants,
                // each else branch below covers exactly the other choice: female maps to "F" and
                // anything else to "M", miles to "mi" and anything else to "km".
                if (validateFields()) {
                    String gender;
                    if (currentlySelectedGender == Settings.GENDER_FEMALE)
                        gender = "F";
                    else
                        gender = "M";

                    String unit;
                    if (currentlySelectedUnit == Settings.UNIT_MI)
                        unit = "mi";
                    else
                        unit = "km";

                    Support.notifyBugsnag("User", "tap on submit button - submitting data");

                    // No result is read here; the outcome is handled in onUpdateUserWasCompleted
                    // when the completion event arrives.
                    new UserNetworkManager().updateUser(txtFirstName.getText().toString().trim(),
                            txtLastName.getText().toString().trim(), unit, LocaleHelper.getLanguage(MainActivity.mainActivity), gender);
                }
            }
        });

        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh ChangePasswordFragment and hands it to the activity to
                // display.
                Fragment changePasswordFragment = new ChangePasswordFragment();
                MainActivity.mainActivity.loadFragment(changePasswordFragment, true, "ChangePasswordFragment");
            }
        });

        /**
         * Cache clearing in Glide Image Library
         */
        btnClearCaches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This method must be called on the main thread.
                Glide.get(MainApplication.getContext()).clearMemory();

                // Glide's disk cache clearing must not run on the main thread, so it runs on a new
                // thread and only the toast is posted back through runOnUiThread.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        Glide.get(MainApplication.getContext()).clearDiskCache();
                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The activity's string: the fragment may have left by now.
                                Boast.makeText(MainActivity.mainActivity, MainActivity.mainActivity.getString(R.string.clear_caches_success), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).start();
            }
        });

        btnChangeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment applicationSetupFragment = new ApplicationSetupFragment();
                MainActivity.mainActivity.loadFragment(applicationSetupFragment, true, "ApplicationSetupFragment");
            }
        });

        // Any non-empty stored login provider hides the password button, so only accounts with an
        // empty provider value can reach ChangePasswordFragment from here.
        if (!PreferencesManager.getInstance().getSocialLoginProvider().equals("")) {
            btnChangePassword.setVisibility(View.GONE);
        }

        // Filters are attached only after the names were set with setText, because TextView runs
        // InputFilters on setText too; a stored name with a hyphen or digit therefore still
        // appears unchanged.
        setupRadioButtonsHandlers();
        setupUI(updateUserDetailsFragmentView.findViewById(R.id.updateUserDetailsFragmentMainLayout));
        setFilters();

        return updateUserDetailsFragmentView;
    }

    private void setFilters() {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Accepts an inserted chunk only when it is made entirely of \p{Alpha} characters,
                // which Java matches as ASCII letters by default, or is exactly one space. Typing
                // "a" is kept and "3" is replaced with "", and pasting "Ann Lee" is dropped whole
                // because it mixes letters with a space. Deletions pass, since an empty source
                // matches the starred pattern.
                if (source.toString().matches("[\\p{Alpha}]*"))
                    return source;

                if (source.toString().equals(" ")) {
                    return source;
                }
                return "";
            }
        };
        txtFirstName.setFilters(new InputFilter[]{filter});
        txtLastName.setFilters(new InputFilter[]{filter});
    }

    /**
     * Checks run in a fixed order and stop at the first failure, shaking the offending view and
     * showing a Boast message. For example, a first name of " A " trims to "A" with length 1 and
     * fails the minimum check, while "  Al " trims to "Al" and passes.
     */
    private Boolean validateFields() {
        Support.notifyBugsnag("UpdateUserDetailsFragment", "validateFields()");

        // One shake animation is loaded per call and reused by whichever check fails.
        Animation shake = AnimationUtils.loadAnimation(MainActivity.mainActivity, R.anim.shake);
        // Length is measured on the trimmed text, which is what gets sent.
        if (txtFirstName.getText().toString().trim().equals("")) {
            txtFirstName.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.first_name_validation_failure_empty), Toast.LENGTH_LONG).show();
            return false;
        } else if (txtFirstName.getText().toString().trim().length() < 2) {
            txtFirstName.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.first_name_validation_failure_min), Toast.LENGTH_LONG).show();
            return false;
        }

        if (txtLastName.getText().toString().trim().equals("")) {
            txtLastName.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.last_name_validation_failure_empty), Toast.LENGTH_LONG).show();
            return false;
        } else if (txtLastName.getText().toString().trim().length() < 2) {
            txtLastName.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.last_name_validation_failure_min), Toast.LENGTH_LONG).show();
            return false;
        }

        // This rejects only values that are neither constant; with onCreateView seeding both
        // fields, it matters only if a field still holds its initial -1.
        if (currentlySelectedGender != Settings.GENDER_MALE && currentlySelectedGender != Settings.GENDER_FEMALE) {
            lblGender.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.gender_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        if (currentlySelectedUnit != Settings.UNIT_KM && currentlySelectedUnit != Settings.UNIT_MI) {
            lblUnit.startAnimation(shake);
            Boast.makeText(MainActivity.mainActivity, getString(R.string.unit_validation_failure), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Each click unchecks the partner button if it is checked and then records its own choice, so
     * the stored selection follows the last tap even if the partner was already clear.
     */
    private void setupRadioButtonsHandlers() {
        radioMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.notifyBugsnag("User", "tap on male radio");

                if (radioFemale.isChecked())
                    radioFemale.setChecked(false);
                currentlySelectedGender = Settings.GENDER_MALE;
            }
        });

        radioFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.notifyBugsnag("User", "tap on female radio");

                if (radioMale.isChecked())
                    radioMale.setChecked(false);
                currentlySelectedGender = Settings.GENDER_FEMALE;
            }
        });

        radioKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.notifyBugsnag("User", "tap on km radio");

                if (radioMi.isChecked())
                    radioMi.setChecked(false);
                currentlySelectedUnit = Settings.UNIT_KM;
            }
        });

        radioMi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.notifyBugsnag("User", "tap on mi radio");

                if (radioKm.isChecked())
                    radioKm.setChecked(false);
                currentlySelectedUnit = Settings.UNIT_MI;
            }
        });
    }


    /**
     * Walks the whole view tree recursively, giving every view except MaterialEditText a touch
     * listener that hides the keyboard. The listener returns false so the touch still reaches the
     * view's own handling, and ViewGroups both get a listener and have their children visited.
     */
    public void setupUI(View view) {
        if (!(view instanceof MaterialEditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(MainActivity.mainActivity);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * getCurrentFocus returns null when no view has focus; the resulting NullPointerException is
     * caught, so the call then does nothing.
     */
    private void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException npe) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        // Because onStop unregisters, events posted while the fragment is stopped never reach it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // The keyboard is hidden before the fragment goes off screen.
        hideSoftKeyboard(MainActivity.mainActivity);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * With the default thread mode the handler runs on the posting thread, so all UI work is
     * wrapped in runOnUiThread. On failure a null reason shows nothing, "server_error" or an empty
     * reason shows the generic server error string, and any other reason is shown verbatim.
     */
    @Subscribe
    public void onUpdateUserWasCompleted(final UpdateUserWasCompletedEvent updateUserWasCompletedEvent) {
        if (!updateUserWasCompletedEvent.getSuccess()) {
            Support.notifyBugsnag("UpdateUserDetailsFragment", "onUpdateUserWasCompleted() - error");
            if (updateUserWasCompletedEvent.getReason() != null) {
                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (updateUserWasCompletedEvent.getReason().equals("server_error") || updateUserWasCompletedEvent.getReason().length() == 0) {
                            Toast.makeText(MainActivity.mainActivity, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MainActivity.mainActivity, updateUserWasCompletedEvent.getReason(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } else {
            Support.notifyBugsnag("UpdateUserDetailsFragment", "onUpdateUserWasCompleted() - success");

            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The returned user is saved to preferences and the repository before any view
                    // work, so the stored copy is updated even if the field refresh below throws.
                    User user = updateUserWasCompletedEvent.getUser();
                    PreferencesManager.getInstance().storeUser(user);
                    new UserRepository().updateUser(user);

                    try {
                        // Filters are removed so setText can show the returned names as-is, then
                        // setFilters puts them back for further typing.
                        txtFirstName.setFilters(new InputFilter[]{});
                        txtLastName.setFilters(new InputFilter[]{});

                        String firstName, lastName;
                        // The same "guest_" rule as in onCreateView keeps placeholder names out of
                        // the fields after a refresh.
                        if (user.getFirstName().startsWith("guest_")) {
                            firstName = "";
                        } else {
                            firstName = user.getFirstName();
                        }
                        if (user.getLastName().startsWith("guest_")) {
                            lastName = "";
                        } else {
                            lastName = user.getLastName();
                        }

                        txtFirstName.setText(firstName);
                        txtLastName.setText(lastName);

                        setFilters();

                        // Clearing focus takes the cursor out of both fields once the saved values
                        // are shown.
                        txtFirstName.clearFocus();
                        txtLastName.clearFocus();
                    } catch (Exception ex) {

                    }

                    // A non-empty reason on success replaces the default success message.
                    if (updateUserWasCompletedEvent.getReason().length() > 0)
                        Toast.makeText(MainActivity.mainActivity, updateUserWasCompletedEvent.getReason(), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.update_user_details_success), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
