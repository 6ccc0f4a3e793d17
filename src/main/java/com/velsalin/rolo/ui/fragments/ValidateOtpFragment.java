/*
 * Drives the one-time-code step of onboarding: the user types a six-character code, the host
 * ActivityOnboardingV2 sends it to the server, and the host reports the status back through
 * onServerResponse. Request code 153 verifies the typed code and 166 asks for a new code sent to
 * the stored "userEmail"; startRequest and endRequest bracket each call by disabling the submit
 * button and toggling the progress overlay. A resend timer keeps the resend link disabled for 30
 * seconds after the view appears and after each resend answer. Success opens HomeActivityNew,
 * while a 406 status shows a dialog that closes the activity.
 */
package com.velsalin.rolo.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.animation.ViewAnimations;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.ComponentToggler;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.activities.ActivityOnboardingV2;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;

public class ValidateOtpFragment extends Fragment {

    private EditText          otpInput;
    private RelativeLayout    mainContainer;
    private TextView          invalidOtpLabel, registerButtonText, resendButton, verifyMessage;
    private View              rootView, dividerLine;
    private RelativeLayout    submitButton, progressContainer;
    private LinearLayout      otpContainer;

    private Snackbar          snackbar;
    private ProgressBar       progressBar, progressBarMail;
    /**
     * Any edit clears the invalid-code message, so an old error does not stay on screen while the
     * user corrects the input.
     */
    private TextWatcher otpTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            invalidOtpLabel.setText(" ");
        }
    };
    /**
     * Message 10 is the only one handled: it re-enables the resend link and restores its active
     * color once the resend timer fires.
     */
    private Handler           resendHandler    = new Handler() {
                                                   @Override
                                                   public void handleMessage(Message msg) {
                                                       super.handleMessage(msg);
                                                       if (msg.what == 10) {
                                                           resendButton.setEnabled(true);
                                                           resendButton
                                                                   .setTextColor(Utilities.getColor2(R.color.blue_primary_color));
                                                       }
                                                   }


                                               };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Receivers are enabled before the host check, so they are switched on even if the fragment is
     * detached; with a host it opens HomeActivityNew and finishes the onboarding activity so it
     * leaves the back stack.
     */
    private void navigateToHome() {
        /**
         * Enable receivers
         */
        ComponentToggler.getInstance().enableReceivers();

        if (getActivity() == null) {
            Utilities.log(Log.WARN, "getActivity() is null");
            return;
        }

        /*
         * Otp success move to next screen
         */

        Intent i = new Intent(getActivity(), HomeActivityNew.class);
        getActivity().startActivity(i);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(com.velsalin.rolo.R.layout.fragment_validate_otp, container,
                false);

        return v;
    }

    /**
     * Logs and shows the message, then re-enables submit and hides the progress overlay so the
     * user can try again.
     */
    private void showError(String message) {
        Utilities.log(Log.WARN, message);
        showSnackbar(message);
        endRequest();
    }

    private void showSnackbar(String message) {
        // Returns without showing anything unless the view has been created and the fragment is
        // visible.
        if (rootView != null & isVisible()) {

        } else {
            return;
        }
        View coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);
        if (coordinatorLayout == null)
            return;
        // An indefinite snackbar stays up until its OK action or another dismissal removes it.
        int duration = Snackbar.LENGTH_INDEFINITE;
        // The message is parsed as HTML, so markup in the string resource is rendered rather than
        // shown as text.
        snackbar = Snackbar.make(coordinatorLayout, Html.fromHtml(message), duration);

        View sbView = snackbar.getView();
        TextView snackbarText = (TextView) sbView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Utilities.getColor2(R.color.snackbar_text_color));
        sbView.setBackgroundColor(Utilities.getColor2(R.color.snackbar_background));

        snackbar.setActionTextColor(Utilities.getColor2(R.color.snackbar_button_text_color));
        snackbar.setAction(getResources().getString(R.string.ok_button), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });

        snackbar.show();

        // Taps on submit are blocked while the snackbar is showing and restored by the dismiss
        // callback; this is separate from the enabled state that startRequest and endRequest
        // toggle.
        submitButton.setClickable(false);
        snackbar.setCallback(new Snackbar.Callback() {

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                submitButton.setClickable(true);
            }
        });

    }

    private void verifyOtp() {

        if (getActivity() == null) {
            Utilities.log(Log.WARN, "getActivity() is null");
            return;
        }

        Utilities.hideKeyboardFromActivity(getActivity());
        otpInput.clearFocus();
        // When offline, only a snackbar is shown and the request state is left untouched.
        if (!Utilities.isConnectedForSync()) {
            Utilities.log(Log.WARN,
                    ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
            showSnackbar(ApplicationNekt.getAppContext().getString(
                    R.string.internet_not_available));
            return;
        }
        invalidOtpLabel.setText(" ");
        // Only an input of exactly six characters is sent, with code 153; for example "123456" is
        // submitted while "12345" or "1234567" turns the divider to the error color and shows the
        // invalid label; the characters themselves are not checked here.
        if (otpInput.getText().toString().length() == 6) {
            dividerLine.setBackgroundColor(Utilities.getColor2(R.color.textcolorForuth));
            View mainContainer = this.mainContainer;
            TextView verifyMessage = (TextView) mainContainer
                    .findViewById(R.id.phone_verify_message);
            verifyMessage.setText(getString(R.string.verify_using_email_otp));
            // The button is disabled before the host call, so a response arriving quickly still
            // finds the request state already set.
            startRequest();
            ((ActivityOnboardingV2) getActivity()).startRequest(otpInput.getText().toString(), 153);
            Utilities.hideKeyboardFromActivity(getActivity());

        } else {
            dividerLine.setBackgroundColor(Utilities.getColor2(R.color.error_colorv3));
            invalidOtpLabel.setText(ApplicationNekt.getAppContext().getResources()
                    .getString(R.string.enter_valid_otp_label));
        }

    }

    private void showProgress() {
        progressContainer.setVisibility(View.VISIBLE);
        ViewAnimations.fadeInSlow(null, progressContainer);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    private void startRequest() {
        otpInput.clearFocus();
        dividerLine.setBackgroundColor(Utilities.getColor2(R.color.textcolorForuth));
        // Disabling submit while a request is pending keeps repeated taps from sending duplicate
        // requests.
        submitButton.setEnabled(false);
        registerButtonText.setTextColor(Utilities.getColor2(R.color.myTextPrimaryColor_18));
        showProgress();
    }

    private void endRequest() {
        submitButton.setEnabled(true);
        registerButtonText.setTextColor(Utilities.getColor2(R.color.myTextPrimaryColor));
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) {
            Utilities.log(Log.WARN, "getActivity() is null");
            return;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        submitButton = (RelativeLayout) view.findViewById(R.id.submit_button);
        mainContainer = (RelativeLayout) view.findViewById(R.id.main_container);
        otpInput = (EditText) view.findViewById(R.id.enterOTP);
        invalidOtpLabel = (TextView) view.findViewById(R.id.invalidOTPLabel);
        registerButtonText = (TextView) view.findViewById(R.id.register_button_text);
        resendButton = (TextView) view.findViewById(R.id.resendOtp);
        otpContainer = (LinearLayout) view.findViewById(R.id.manual_otp_container);
        progressContainer = (RelativeLayout) view.findViewById(R.id.progress_container);
        verifyMessage = (TextView) view.findViewById(R.id.phone_verify_message);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBarMail = (ProgressBar) view.findViewById(R.id.progressBarMail);
        dividerLine = (View) view.findViewById(R.id.dividerLine4);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verifyOtp();
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("login_phone_verify_otp_resend");
                resendOtp();
            }
        });
        otpInput.addTextChangedListener(otpTextWatcher);
        otpInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the hardware Enter key or the IME Done action triggers verification;
                // returning false leaves the event to the default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    verifyOtp();
                }
                return false;
            }
        });
        otpInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The divider shows the primary color while the input has focus and the neutral
                // color otherwise.
                if (hasFocus) {
                    dividerLine.setBackgroundColor(Utilities.getColor2(R.color.blue_primary_color));
                } else {
                    dividerLine
                            .setBackgroundColor(Utilities.getColor2(R.color.textcolorForuth));
                }
            }
        });
        // The resend link starts disabled when the view is created and unlocks after the timer.
        startResendTimer();

        Utilities.log(Log.WARN, "Re-Install: Mark Onboard feature popup as completed");
        // The onboarding feature screen is marked completed as soon as this view is created,
        // before any code is verified.
        AppPreferences.putBoolean("KEY_ONBOARD_FEATURE_SCREEN_COMPLETED", true);
    }

    /**
     * Posts a runnable delayed by 30 * 1000 ms, that is 30 seconds, which sends message 10 for
     * handleMessage to re-enable the link; each call posts a new runnable without removing earlier
     * ones.
     */
    private void startResendTimer() {
        resendButton.setEnabled(false);
        resendButton.setTextColor(Utilities.getColor2(R.color.blue_primary_color_diasabled));
        resendHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                resendHandler.sendEmptyMessage(10);
            }
        }, 30 * 1000);
    }

    /**
     * Swaps the message for the email-sending text and uses the same request bracket as
     * verification, with code 166 and the stored "userEmail".
     */
    private void resendOtp() {
        if (getActivity() == null) {
            return;
        }
        View mainContainer = this.mainContainer;
        TextView verifyMessage = (TextView) mainContainer.findViewById(R.id.phone_verify_message);
        verifyMessage.setText(getString(R.string.sending_verification_email));

        startRequest();

        ((ActivityOnboardingV2) getActivity()).startRequest(AppPreferences.getString2("userEmail"),
                166);
    }

    public void onServerResponse(Object response, int responseType) {
        // An Integer of -1 returns at once, before any UI change or the preference cleanup at the
        // end.
        if (response instanceof Integer && ((int) response) == -1) {

            return;
        }
        // For types 166, 153 and 154 the response must be an Integer status, since it is cast
        // without a check; other types only reach the preference cleanup below.
        switch (responseType) {
        case 166:
            endRequest();
            // After every resend answer, whatever the status, the link is locked again for another
            // 30 seconds.
            startResendTimer();

            // 406 means the attempt limit was reached and shows the blocking dialog; 200 or 201
            // confirm that a code was sent; any other status shows the service-unavailable
            // message.
            switch (((Integer) response).intValue()) {
            case 406:
                Utilities.log(Log.WARN, "Failed to verify OTP. Maximum verify limit exceeded.");
                showMaxAttemptsDialog();
                break;
            case 200:
            case 201:
                if (getActivity() == null) {
                    Utilities.log(Log.WARN, "getActivity() is null");
                    break;
                }
                Utilities.log(Log.WARN, "ROLO_SERVER_SEND_OTP success");
                showSnackbar(ApplicationNekt.getAppContext().getString(
                        R.string.verify_otp_success_message));
                break;
            default:
                Utilities.log(Log.WARN,
                        ApplicationNekt.getAppContext().getString(
                                R.string.service_not_available));
                showSnackbar(ApplicationNekt.getAppContext().getString(
                        R.string.service_not_available));
                break;
            }
            break;
        case 153:
        case 154:
            Utilities.log(Log.WARN, "SignIn status code - "
                    + ((Integer) response).intValue());
            // 200 to 202 go home without calling endRequest, since the activity is finished; 405
            // and 407 report a mismatch or an expired code and re-enable submit through showError.
            switch (((Integer) response).intValue()) {

            case 200:
            case 201:
            case 202:
                Utilities.log(Log.WARN, "Signin success");
                navigateToHome();
                break;
            case 405:
                showError(ApplicationNekt.getAppContext().getString(R.string.otp_not_match));
                break;
            case 406:
                endRequest();
                Utilities.log(Log.WARN,
                        "Failed to verify OTP. Maximum verify limit exceeded.");
                // Stores onboarding state 20 before the dialog closes the activity.
                AppPreferences.putInt("ONBOARDING_STATE", 20);
                showMaxAttemptsDialog();
                break;

            case 407:
                showError(ApplicationNekt.getAppContext().getString(R.string.otp_time_exceeded));
                break;
            default:
                showError(ApplicationNekt.getAppContext().getString(
                        R.string.service_not_available));
                // Unexpected statuses also clear the "registerApiRequested" flag.
                AppPreferences.remove("registerApiRequested");
                break;
            }

            break;
        }
        // Runs for every response except -1, including response types that no case above handles.
        AppPreferences.remove("ONBOARDING_SERVER_STATUS");

    }

    private void showMaxAttemptsDialog() {
        if (getActivity() == null) {
            return;
        }
        // Both dialog buttons finish the host activity, and setCancelable(false) stops back or an
        // outside touch from dismissing it, so the user cannot remain on this screen after
        // reaching the limit.
        MessageDialog md = new MessageDialog(getActivity(), 30, null, null,
                new DialogCallback() {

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
        md.show();
        md.setCancelable(false);
    }

}
