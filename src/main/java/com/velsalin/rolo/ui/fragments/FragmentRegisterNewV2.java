/*
 * Runs one onboarding screen where the user picks an email from a spinner and submits it for
 * registration. The spinner is filled from a JSON list kept in preferences, falling back to the
 * device's Google accounts, and a permission intro dialog is shown on each resume until the
 * permission set for request code 96 is granted. Network work goes through the host
 * ActivityOnboardingV2's startRequest with code 156 (refresh the email list) or 166 (submit), and
 * handleCallback is written to take results keyed by those codes plus 153/154. The host must be an
 * ActivityOnboardingV2, because the fragment casts getActivity() to it. After a 200 or 201 submit
 * result, the screen fades out and, if the fragment is still resumed, the host is asked for the
 * next onboarding step.
 */
package com.velsalin.rolo.ui.fragments;

import android.accounts.Account;
import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.animation.ViewAnimations;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.ComponentToggler;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.PermissionOnboardDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.themes.dialogs.listeners.TextListener;
import com.velsalin.rolo.ui.activities.ActivityOnboardingV2;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegisterNewV2 extends Fragment {
    private Spinner emailSpinner;
    private RelativeLayout submitButton, mainContainer;
    private TextView registerButtonText;
    private View rootView;
    private Snackbar snackbar;
    /**
     * Keeps a second PermissionOnboardDialog from stacking on the first: it is set when the dialog
     * is shown and cleared once the user taps a choice in it.
     */
    private boolean permissionDialogShown = false;
    private RelativeLayout progressContainer;
    private ProgressBar progressBar, mailProgressBar;
    /**
     * paused is set by onPause and consumed by the spinner's touch listener, so the first tap
     * after returning to the screen refetches the registered emails once; resumed gates the step
     * change at the end of the fade-out animation.
     */
    private boolean paused = false, resumed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return  inflater.inflate(R.layout.fragment_register_new_v2, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        paused = true;
    }

    /**
     * Chains the permission requests: a grant for 96 schedules the contact cache, refills the
     * spinner and may go on to request 97; a denial reopens the intro dialog. Each outcome is
     * tracked as an analytics event.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (getActivity()==null) {
            Utilities.log(Log.WARN,"getActivity() is null");
            return;
        }
        switch (requestCode) {
            case 96: {
                if (PermissionManager.getInstance().hasPermissionsFor(96)){
                    AnalyticsTracker.getInstance().trackEvent("perms_contact_allow");
                    RoloWorkScheduler.scheduleContactCache();
                    populateEmailSpinner();
                    // 97 is requested only when shouldShowRationaleFor reports true for it, so a
                    // grant of 96 does not always lead to a second prompt.
                    if (PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 97)) {
                        PermissionManager.getInstance().requestPermissions(this, 97);
                    }
                } else {
                    // The same value picks the analytics event (deny or dnd) and is handed to
                    // showPermissionIntro, which passes it on to PermissionOnboardDialog.
                    boolean canAskAgain = PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 96);
                    if (canAskAgain) {
                        AnalyticsTracker.getInstance().trackEvent("perms_contact_deny");
                    }else {
                        AnalyticsTracker.getInstance().trackEvent("perms_contact_dnd");
                    }

                    showPermissionIntro(canAskAgain);
                }
                break;
            }

            // After any result for 97, 110 is requested under the same rationale check before the
            // grant or denial of 97 is tracked; neither outcome stops the flow.
            case 97: {
                if (PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 110)) {
                    PermissionManager.getInstance().requestPermissions(this, 110);
                }
                if(PermissionManager.getInstance().hasPermissionsFor(97)){
                    AnalyticsTracker.getInstance().trackEvent("perms_call_allow");
                }else{
                    AnalyticsTracker.getInstance().trackEvent("perms_call_deny");
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (getActivity() == null) {
            Utilities.log(Log.WARN, "getActivity() is null");
            return;
        }
        // Runs on every resume; showPermissionIntro itself returns early if 96 is already granted
        // or its dialog is already up.
        showPermissionIntro(PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), 96));
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        this.rootView = view;
        emailSpinner =  view.findViewById(R.id.email_spinner);
        submitButton =  view.findViewById(R.id.submit_button);
        mainContainer = view.findViewById(R.id.main_container);
        registerButtonText =  view.findViewById(R.id.register_button_text);
        progressContainer =  view.findViewById(R.id.progress_container);
        progressBar = view.findViewById(R.id.progressBar);
        mailProgressBar = view.findViewById(R.id.progressBarMail);
        // Acts only on ACTION_UP and returns false, so the spinner still opens its dropdown as
        // usual. For example, the screen is paused and resumed, the first tap fetches the
        // registered emails and clears paused, and later taps fetch nothing until the next pause.
        emailSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    if(paused){
                        requestRegisteredEmails();
                        paused = false;
                    }
                }


                return false;
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegistration();
            }
        });
        // Fills the spinner right away from stored data, before any network refresh.
        populateEmailSpinner();
        AppPreferences.remove("ONBOARD_ANIMATION");
    }

    /**
     * Message 10 arrives one second after a successful submit and starts the fade-out. The
     * no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10){
                //Next onBoarding goes here
                finishOnboardingAfterAnimation();
            }
        }
    };
    /**
     * Does nothing without permission 96. When online, it shows the small mail progress bar and
     * starts request 156; case 156 in handleCallback hides the bar again. When offline, it refills
     * the spinner from stored data and shows a snackbar.
     */
    private void requestRegisteredEmails() {
        if (!PermissionManager.getInstance().hasPermissionsFor(96)) {
            return;
        }
        if (Utilities.isConnectedForSync() && getActivity()!=null) {
            mailProgressBar.setVisibility(View.VISIBLE);
            ((ActivityOnboardingV2)getActivity()).startRequest(null, 156);
        } else {
            //Put already saved emails in spinner instead of disabling it
            populateEmailSpinner();
            Utilities.log(Log.WARN, "No internet while get is_register");
            showSnackbar(ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
        }
    }

    /**
     * Skipped silently when the view is gone, the fragment is not visible or the layout has no
     * coordinatorLayout. The snackbar is indefinite, so it stays until OK is tapped, and its text
     * is parsed as HTML.
     */
    private void showSnackbar(String errorText) {
        if (rootView==null || !isVisible()) {
            return;
        }
        View coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);
        if (coordinatorLayout == null)
            return;
        snackbar = Snackbar.make(coordinatorLayout, Html.fromHtml(errorText), Snackbar.LENGTH_INDEFINITE);
        View sbView = snackbar.getView();
        TextView sbTextView = sbView.findViewById(R.id.snackbar_text);
        sbTextView.setTextColor(Utilities.getColor2(R.color.snackbar_text_color));
        sbView.setBackgroundColor(Utilities.getColor2(R.color.snackbar_background));
        snackbar.setActionTextColor(Utilities.getColor2(R.color.snackbar_button_text_color));
        snackbar.setAction(getResources().getString(R.string.ok_button), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
        // Submit cannot be clicked while the snackbar is up; the dismissal callback makes it
        // clickable again however the snackbar is dismissed.
        submitButton.setClickable(false);
       snackbar.addCallback(new Snackbar.Callback(){
            @Override
            public void onDismissed(Snackbar sb, int event){
                super.onDismissed(sb, event);
                submitButton.setClickable(true);
            }
        });
    }

    /**
     * Shows the intro only while 96 is missing and no intro is already showing. The dialog can't
     * be cancelled by back or an outside touch, so the user has to pick an option, and that
     * option's text goes to handlePermissionChoice.
     */
    private void showPermissionIntro(boolean canAskAgain){
        if (getActivity() == null) {
            Utilities.log(Log.WARN,"getActivity() is null");
            return;
        }
        if(!PermissionManager.getInstance().hasPermissionsFor(96) && !permissionDialogShown) {
            PermissionOnboardDialog dialog = new PermissionOnboardDialog(getActivity(), canAskAgain, new TextListener() {
                @Override
                public void onText(String text) {
                    AnalyticsTracker.getInstance().trackEvent("perms_intro_click");
                    handlePermissionChoice(text);
                    permissionDialogShown = false;
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            permissionDialogShown = true;
        }
    }

    /**
     * Builds the spinner list. The "isRegistered" preference is parsed as a JSON array of objects
     * and each object's mail_id is taken, so [{"mail_id":"a@x"},{"mail_id":"b@x"}] gives two
     * entries. If parsing throws JSONException, the stack trace is printed and the list stays as
     * it was.
     */
    private void populateEmailSpinner(){
        List<String> accountNames = new ArrayList<>();

        String registeredEmails = AppPreferences.getString("isRegistered");
        if(!Utilities.isEmpty2(registeredEmails)) {
            try {
                JSONArray emailsJsonArray = new JSONArray(registeredEmails);
                for (int i = 0; i < emailsJsonArray.length(); i++) {
                    JSONObject emailObject = (JSONObject) emailsJsonArray.opt(i);
                    accountNames.add(emailObject.optString("mail_id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Fall back to the Google accounts on the device
        if(accountNames.isEmpty()) {
            Account[] accounts = ContactSyncer.getGoogleAccounts();
            for (Account account : accounts) {
                accountNames.add(account.name);
            }
        }
        ArrayAdapter adapter = new ArrayAdapter<>(
                ApplicationNekt.getAppContext(), R.layout.nekt_spinner_item, accountNames);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_layout_type1);
        emailSpinner.setAdapter(adapter);

        // The add-account dialog appears only when both sources are empty and permission 96 is
        // granted.
        if(accountNames.isEmpty() && PermissionManager.getInstance().hasPermissionsFor(96)){
            showAddAccountDialog();
        }
    }

    /**
     * Compares the tapped text, ignoring case, with the localized allow string; any other text
     * opens the app settings screen instead of the system prompt.
     */
    private void handlePermissionChoice(String choice){
        if(choice.equalsIgnoreCase(getString(R.string.allow))){
            PermissionManager.getInstance().requestPermissions(this, 96);
        }else{
            Utilities.openAppSettings();
        }
    }
    /**
     * Picks the email, returns silently if none is found, and starts request 166 when a network is
     * connected.
     */
    private void submitRegistration(){
        if (getActivity()==null){
            Utilities.log(Log.WARN,"getActivity() is null");
            return;
        }
        String selectedEmail = null;
        Object selectedItem = emailSpinner.getSelectedItem();
        if(selectedItem!=null){
            selectedEmail = selectedItem.toString();
        }
        // A non-empty stored registerApiRequested value overrides the spinner: with "b@x" selected
        // and "a@x" stored, "a@x" is submitted.
        if(!Utilities.isEmpty2(AppPreferences.getString("registerApiRequested"))){
            selectedEmail = AppPreferences.getString("registerApiRequested");
        }
        if(Utilities.isEmpty2(selectedEmail)){
            return;
        }
        if (Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
            // Submit is disabled before the request starts; each 166 result other than 200/201
            // re-enables it through handleCallback.
            disableSubmit();
            AppPreferences.putString("userEmail", selectedEmail);
            ((ActivityOnboardingV2)getActivity()).startRequest(selectedEmail, 166);
        } else {
            Utilities.log(Log.WARN, ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
            showSnackbar(ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
        }
    }

    /**
     * Receivers are enabled before the activity check, so they are enabled even when there is no
     * activity to leave. Finishing the onboarding activity after starting home keeps back from
     * returning to it.
     */
    private void openHome(){
        ComponentToggler.getInstance().enableReceivers();
        if(getActivity()==null){
            Utilities.log(Log.WARN,"getActivity() is null");
            return;
        }
        Intent intent = new Intent(getActivity(), HomeActivityNew.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Takes an Integer result for the request code it belongs to. A result of -1 is dropped before
     * anything else runs, including the preference removal at the end.
     */
    public void handleCallback(Object object, int requestCode) {
        // -1 carries no result
        if (object instanceof Integer && (Integer)object==-1)
            return;

        switch (requestCode) {
            case 153:
            case 154:
                // For 153/154, result 10 opens home, and result 2 clears the pending
                // registerApiRequested email, shows a service error and re-enables submit. Other
                // values do nothing.
                int callBackCodeRegEmails = (int) object;
                    switch (callBackCodeRegEmails){
                        case 10:
                            if(getActivity()!=null){
                                openHome();
                            }else{
                                Utilities.log(Log.WARN,"getActivity() is null");
                            }
                            break;

                        case 2:
                            AppPreferences.remove("registerApiRequested");
                            Utilities.log(Log.WARN, ApplicationNekt.getAppContext().getString(R.string.service_not_available));
                            showSnackbar(ApplicationNekt.getAppContext().getString(R.string.service_not_available));
                            enableSubmit();
                            break;
                        default:
                            break;
                    }
                    break;

            case 156:
                // For 156, the mail progress bar is hidden and submit re-enabled before the result
                // is looked at; only result 10 refills the spinner.
                mailProgressBar.setVisibility(View.GONE);
                enableSubmit();
                int callBackCodeGetExtra = (int) object;
                switch (callBackCodeGetExtra){
                    case 10:
                        Utilities.log(Log.WARN,"registered emails call back received");
                        populateEmailSpinner();
                        break;
                    case 2:
                        Utilities.log(Log.WARN, ApplicationNekt.getAppContext().getString(R.string.service_not_available));
                        showSnackbar(ApplicationNekt.getAppContext().getString(R.string.service_not_available));
                        break;
                    default:
                        break;
                }
                break;

            case 166:
                // For 166, the value is treated as an HTTP-style status. 200 or 201 shows the
                // sent-verification text and posts message 10 to uiHandler after 1000 ms, which
                // starts finishOnboardingAfterAnimation. 406 shows the finish dialog, and any
                // other status shows a service error.
                int statusCode = (int) object;
                switch (statusCode){
                    case 200:
                    case 201:
                        if (getActivity()!=null) {
                            Utilities.log(Log.WARN,"ROLO_SERVER_SEND_OTP success");
                            TextView msgView = mainContainer.findViewById(R.id.phone_verify_message);
                            msgView.setText(getString(R.string.sent_verification_email));
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    uiHandler.sendEmptyMessage(10);
                                }
                            }, 1000);
                        }else{
                            Utilities.log(Log.WARN,"getActivity() is null");
                        }
                        break;
                    case 406://VC Max Limit reached
                        Utilities.log(Log.WARN, "Failed to verify OTP. Maximum verify limit exceeded.");
                        showFinishDialog();
                        enableSubmit();
                        break;
                    default:
                        Utilities.log(Log.WARN, ApplicationNekt.getAppContext().getString(R.string.service_not_available));
                        showSnackbar(ApplicationNekt.getAppContext().getString(R.string.service_not_available));
                        enableSubmit();
                        break;
                }
                break;
        }
        // Reached for every result except -1, whichever request code it belongs to.
        AppPreferences.remove("ONBOARDING_SERVER_STATUS");
    }

    /**
     * Dims the label and shows the full progress overlay; enableSubmit reverses this and also
     * re-enables the spinner.
     */
    private void disableSubmit(){
        submitButton.setEnabled(false);
        registerButtonText.setTextColor(Utilities.getColor2(R.color.myTextPrimaryColor_18));
        showProgress();
    }

    private void enableSubmit(){
        submitButton.setEnabled(true);
        registerButtonText.setTextColor(Utilities.getColor2(R.color.myTextPrimaryColor));
        emailSpinner.setEnabled(true);
        hideProgress();
    }

    private void showProgress() {
        progressContainer.setVisibility(View.VISIBLE);
        // A null listener means the fade-in has no end hook.
        Animator.AnimatorListener listener = null;
        ViewAnimations.fadeInSlow(listener, progressContainer);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * The dialog's onCancel callback opens the Google account picker. A DialogInterface cancel,
     * such as back, dismisses the dialog and finishes the host activity, and onAccept does
     * nothing.
     */
    private void showAddAccountDialog(){
        if (getActivity() == null) {
            return;
        }
        AnalyticsTracker.getInstance().trackEvent("gmail_accounts_not_connected");
        MessageDialog addAccountDialog = new MessageDialog(getActivity(), 19, null, getString(R.string.add_account_message) ,new DialogCallback() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onCancel() {
                launchAccountPicker();
            }
        });

        addAccountDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface currentDialog) {
                currentDialog.dismiss();
                getActivity().finish();
            }
        });


        addAccountDialog.show();
    }

    /**
     * Follows the same pattern as showAddAccountDialog, but its callback opens the system
     * add-account settings.
     */
    private void showAddAccountErrorDialog(){
        if (getActivity() == null) {
            return;
        }

        MessageDialog addAccountErrorDialog = new MessageDialog(getActivity(), 20, null, getString(R.string.add_account_error_message) ,new DialogCallback() {
            @Override
            public void onAccept() {

            }

            @Override
            public void onCancel() {
                openAccountSettings();
            }
        });

        addAccountErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface currentDialog) {
                currentDialog.dismiss();
                getActivity().finish();
            }
        });

        addAccountErrorDialog.show();
    }

    /**
     * Offers only "com.google" accounts with no account preselected, and the true flag always
     * shows the chooser. If starting the picker throws any exception, the error dialog is shown
     * instead.
     */
    private void launchAccountPicker(){
        String [] accountTypes = new String[]  {"com.google"};
        Intent googlePicker =
                AccountPicker.newChooseAccountIntent(
                        null,
                        new ArrayList<Account>(),
                        accountTypes,
                        true,
                        null,
                        null,
                        null,
                        null);
        try {
            startActivity(googlePicker);
        } catch (Exception e) {
            Utilities.log(Log.WARN,"Failed to redirect add account- "+e.getLocalizedMessage());
            showAddAccountErrorDialog();
        }
    }

    /**
     * A failure here is only logged; no dialog follows.
     */
    private void openAccountSettings(){
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
            startActivity(intent);
            } catch (Exception e) {
                Utilities.log(Log.WARN,"Failed to redirect settings- "+e.getLocalizedMessage());
            }

    }

    /**
     * Fades mainContainer out. At the end of the animation the host shows the next step only if
     * the activity exists and the fragment is still resumed; otherwise the screen stays as it is
     * and only a log line is written.
     */
    private void finishOnboardingAfterAnimation(){
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivity()!=null && resumed){
                    Utilities.log(Log.WARN, "FragmentRegisterNewV2 can change fragment - AND-3428");
                    ((ActivityOnboardingV2) getActivity()).showOnboardingStep();
                    AppPreferences.remove("ONBOARDING_SERVER_STATUS");
                }
                else{
                    Utilities.log(Log.WARN, "FragmentRegisterNewV2 Can't change fragment - AND-3428");
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
        ViewAnimations.fadeOutStaggered(listener,mainContainer);
    }

    /**
     * Both choices finish the host activity. The dialog is made non-cancelable right after show,
     * so back cannot close it.
     */
    private void showFinishDialog() {
        if (getActivity() == null) {
            return;
        }
        MessageDialog msgDialog = new MessageDialog(getActivity(), 30 , null, null ,new DialogCallback() {
                @Override
                public void onAccept() {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onCancel() {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        msgDialog.show();
        msgDialog.setCancelable(false);
    }
}
