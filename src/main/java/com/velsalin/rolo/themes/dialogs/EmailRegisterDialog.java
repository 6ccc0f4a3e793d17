/*
 * Asks the user to pick a Google account email and registers it through a BackgroundTask, swapping
 * the form for a loading state while the task runs. setupViews fills the spinner, restores the
 * saved email and wires the confirm, spinner and push-settings controls. onCreate then creates the
 * callback that routes task results into handleRegisterResult. A failed first request (id 154)
 * triggers one retry with id 153, and a failed retry shows a server error instead. Once a cancel
 * listener has been set, cancelling also finishes the host activity.
 */
package com.velsalin.rolo.themes.dialogs;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class EmailRegisterDialog extends Dialog {

    private RelativeLayout okButton;
    /**
     * Assigned only in onCreate, after setupViews. It is read when the confirm button starts a
     * task, which can only happen once the dialog has been created.
     */
    public ValueCallback callback;
    private Spinner emailSpinner;
    private Activity activity;
    private ProgressBar progressBar;
    private TextView registerButtonText;


    public EmailRegisterDialog(Activity activity) {
        super(activity, ThemeHelper.getDialogTheme());
        this.activity = activity;
    }

    private void handleRegisterResult(Object data, int taskId) {

        // Only results from the register task (154) and its retry (153) are handled; any other id
        // returns before the form state is touched.
        switch (taskId) {

            case 153:
            case 154:
                break;

            default:
                return;
        }

        showForm();

        // data is cast to int, so it must be an Integer, and a null would throw on unboxing.
        // Values other than 2 and 10 only restore the form.
        switch (((int) data)) {

            case 2:

                AppPreferences.remove("registerApiRequested");
                Utilities.log(Log.WARN, ApplicationNekt.getAppContext().getString(R.string.service_not_available));

                // Example: the first request (154) returns 2, so retryRegister starts task 153
                // with no email. If that also returns 2, taskId is 153 and the server error
                // appears, so each confirm leads to at most one retry.
                if (taskId == 154) {

                    retryRegister();
                } else {
                    findViewById(R.id.server_error_message).setVisibility(View.VISIBLE);
                }

                break;

            case 10:

                AnalyticsTracker.getInstance().trackEvent("reg_email_success");
                dismiss();
                Utilities.log(Log.WARN, "Register success");
                break;
        }
    }

    private void register(String email) {

        // Uses the application context rather than the activity, and reports to the shared
        // callback with id 154.
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), callback, email,
                154);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * showForm and showLoading are exact opposites over the same four views: the label and
     * progress bar swap visibility, and the button and spinner are enabled or disabled.
     */
    private void showForm() {
        registerButtonText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        okButton.setEnabled(true);
        emailSpinner.setEnabled(true);
    }

    private void showLoading() {
        registerButtonText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
        emailSpinner.setEnabled(false);
    }

    private void retryRegister() {

        // Passes null where register passes the email, with id 153 so handleRegisterResult does
        // not retry again.
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), callback, null, 153);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setupViews() {

        emailSpinner = (Spinner) findViewById(R.id.email_spinner);
        Account[] accounts = ContactSyncer.getGoogleAccounts();
        ArrayList<String> spinnerArray = new ArrayList<String>();
        // The first entry is a placeholder prompt; the click handler rejects it by comparing the
        // selected text with this same string.
        spinnerArray.add(this.getContext().getString(R.string.onboard_register_dialog_default_mail).toString());
        for (Account accName : accounts) {
            spinnerArray.add(accName.name);
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.nekt_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_layout_type1);
        emailSpinner.setAdapter(spinnerArrayAdapter);
        String emailPref = AppPreferences.getString2("userEmail");
        if(!Utilities.isEmpty2(emailPref)) {
            // getPosition returns -1 when the saved email is not among the listed accounts, and
            // the placeholder then stays selected.
            int emailPosition = spinnerArrayAdapter.getPosition(emailPref);
            if (emailPosition >= 0) {
                emailSpinner.setSelection(emailPosition);
            }
        }
        okButton = (RelativeLayout) findViewById(R.id.ok_button);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        registerButtonText = (TextView) findViewById(R.id.register_button_text);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Network and server errors from an earlier attempt are cleared, so only this
                // attempt's result is shown.
                findViewById(R.id.network_error_message).setVisibility(View.GONE);
                findViewById(R.id.server_error_message).setVisibility(View.GONE);

                String emailAccount = null;
                if (null != emailSpinner.getSelectedItem()) {
                    emailAccount = emailSpinner.getSelectedItem().toString();
                }

                // The comparison ignores case. A null emailAccount does not match, so it passes
                // this check.
                if (getContext().getString(R.string.onboard_register_dialog_default_mail).equalsIgnoreCase(emailAccount)) {
                    findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                    return;
                } else if (!Utilities.isConnectedForSync()) {
                    findViewById(R.id.network_error_message).setVisibility(View.VISIBLE);
                    return;
                }
                showLoading();

                //Get user display name from pref
                String userName = AppPreferences.getString2("displayName");
                if (Utilities.isEmpty2(userName)) {
                    AnalyticsTracker.getInstance().trackEvent("register_name_missing");
                    if(RemoteConfigManager.getInstance().getBoolean("read_name_from_email")) {
                        userName = Utilities.getNameFromEmail(emailAccount);
                        Utilities.log(Log.WARN, "============ NAME MISSING, Added from email " + userName);
                    }
                    else {
                        Utilities.log(Log.WARN, "============ NAME MISSING, not Added from email ");
                    }
                    // Written even when the remote flag is off; the empty value read above is then
                    // stored back.
                    AppPreferences.putString("displayName", userName);
                }
                register(emailAccount);

                AnalyticsTracker.getInstance().trackEvent("reg_email_confirm");

            }
        });

        // Defaults to 2 when unset. Only the value 1 shows the first message alone; every other
        // value appends the second message.
        int pushDataSettingVar = AppPreferences.getInt3("PREF_PUSH_DATA_SETTINGS_VAR",
                2);
        Utilities.log(Log.WARN, "Push settings var@dialog: " + pushDataSettingVar);

        if (pushDataSettingVar == 1)
            ((TextView) findViewById(R.id.promot_dialog_content_text)).setText(R.string.onboard_register_dialog_message1);
        else {
            String contentText = ApplicationNekt.getAppContext().getString(R.string.onboard_register_dialog_message1);
            contentText += ApplicationNekt.getAppContext().getString(R.string.onboard_register_dialog_message2);
            ((TextView) findViewById(R.id.promot_dialog_content_text)).setText(contentText);
        }

        emailSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // On selecting a spinner item
                if (!getContext().getString(R.string.onboard_register_dialog_default_mail).equalsIgnoreCase(emailSpinner.getSelectedItem().toString())) {
                    // INVISIBLE rather than GONE keeps the error's space in the layout.
                    findViewById(R.id.error_message).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        View pushSettingsButton = findViewById(R.id.push_settings_button);
        pushSettingsButton.setVisibility(View.VISIBLE);
        pushSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.openPushSettings(activity, 100);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_email_register);
        ThemeHelper.applyDialogParams(this);
        setupViews();
        callback = new ValueCallback() {
            @Override
            public void onResult(Object data, int taskId) {
                handleRegisterResult(data, taskId);
            }
        };

    }

    /**
     * Wraps whatever listener is given, null included, so every cancel after this call runs that
     * listener first and then finishes the host activity.
     */
    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        final OnCancelListener cancelListener = listener;
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
                activity.finish();
            }
        });
    }


}
