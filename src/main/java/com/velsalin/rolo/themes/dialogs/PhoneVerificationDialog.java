/*
 * Runs a modal phone-number verification flow on the Sinch verification SDK, either during
 * registration or later from inside the app. The user enters a number and picks a country.
 * submitPhoneNumber checks the number, stores it in AppPreferences as the primary or secondary
 * number, then starts a flash-call verification if permission group 97 is granted, or an SMS
 * verification if not. VerificationCallback handles the results: it falls back from flash call to
 * SMS and from automatic SMS to manual code entry, counts failed code attempts, or on success runs
 * a background task whose result switches the dialog to its success panel. Shared mode flags
 * decide both the panels shown and the analytics event names, and initViews must run from onCreate
 * after setContentView because it looks up every view.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloEditText;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.ui.activities.ActivityMessageSettings;
import com.sinch.verification.CodeInterceptionException;
import com.sinch.verification.Config;
import com.sinch.verification.IncorrectCodeException;
import com.sinch.verification.InitiationResult;
import com.sinch.verification.InvalidInputException;
import com.sinch.verification.ServiceErrorException;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;

import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Every clickable control registers this dialog as its listener, so all button handling goes
 * through onClick, which switches on the view id.
 */
public class PhoneVerificationDialog extends Dialog implements
		View.OnClickListener {

	private Activity activity;
	private TextView registerButtonText;
	private TextView verifyLaterText;
	private TextView progressingText;
	/**
	 * Created in onCreate and passed to both background tasks; it forwards each task result to
	 * onTaskResult.
	 */
	private ValueCallback resultCallback;
	private ProgressBar progressBar, progressBarLater;
	private RelativeLayout okButton, successButton, submitButtonOtp;
	private TextView dialogTitleText;
	/**
	 * These view fields stay null until initViews runs, so anything that touches them must check
	 * for null or run after onCreate.
	 */
	private RoloEditText nameField, registerNumberField, countryCodeField;
	private RoloTextView countryCodeLabel;
	private RoloEditText otpField;
	RoloButton retryButton;
	RoloButton laterButton;
	RoloButton laterButtonOtp;
	LinearLayout contentLayout;
	LinearLayout otpLayout;
	LinearLayout errorLayout;
	LinearLayout buttonLayout;
	LinearLayout skipButton;
	LinearLayout responseLayout;
	/**
	 * countryNames and isdCodes are parallel lists: the same index describes the same country, and
	 * the spinner position indexes both.
	 */
	ArrayList<String> countryNames;
	ArrayList<String> isdCodes;
	RoloButton resendButton;
    /**
     * Replaced by every startVerification call, including resends, so submitOtp always verifies
     * against the most recent request; it is null until the first start.
     */
    private Verification verification = null;
    /**
     * Rewritten on each start, so after a flash call falls back to SMS it reads false and later
     * failures follow the SMS branch.
     */
    boolean isFlashCall = false;
    boolean isRegistration = false;
    /**
     * Set true by showOtpEntry and false by resetToPhoneEntry; onClick uses it to choose between
     * submitting a code and submitting a number.
     */
    boolean isOtpMode = false;
    /**
     * True only for a verification started by the resend button; the next OTP-mode failure reads
     * it to suppress the error text, then clears it.
     */
    boolean isResend = false;
    boolean openSettingsOnSuccess = false;
    /**
     * Counts failures while in OTP mode; reaching maxAttempts sends the user to the failure panel,
     * and the retry button resets it to zero.
     */
    private int attemptCount = 0;
    private int maxAttempts = 6;
    private Spinner countrySpinner;
    private ArrayAdapter<String> countryAdapter;
    /**
     * Selects which preference key holds the number under verification, USER_PHONE_NUMBER when
     * true and USER_SEC_PHONE_NUMBER when false; initViews sets it to false once onboarding
     * verification has succeeded.
     */
    private boolean isPrimaryNumber = true;

	/**
	 * Leaves openSettingsOnSuccess false; the views are not built here but in onCreate.
	 */
	public PhoneVerificationDialog(Activity activity, boolean reg) {
		super(activity, ThemeHelper.getDialogTheme());
		this.activity = activity;
		this.isRegistration = reg;
	}
	
	/**
	 * With openSettingsOnSuccess true, the success button opens ActivityMessageSettings before the
	 * dialog is dismissed.
	 */
	public PhoneVerificationDialog(Activity activity, boolean reg, boolean openSettingsOnSuccess) {
		super(activity, ThemeHelper.getDialogTheme());
		this.activity = activity;
		this.isRegistration = reg;
		this.openSettingsOnSuccess = openSettingsOnSuccess;
	}

	/**
	 * Looks up every view, fills the country spinner, installs the watchers and listeners, then
	 * prefills the number and name from preferences; it needs the layout that onCreate has already
	 * set.
	 */
	private void initViews() {
		countrySpinner = (Spinner) findViewById(R.id.country_code_spinner);
		countryCodeField = (RoloEditText) findViewById(R.id.country_code);
		countryCodeLabel = (RoloTextView) findViewById(R.id.country_code_label);
		registerNumberField = (RoloEditText) findViewById(R.id.register_number);
		nameField = (RoloEditText) findViewById(R.id.reg_name);
		otpField = (RoloEditText) findViewById(R.id.otp_number);
		okButton = (RelativeLayout) findViewById(R.id.ok_button);
		successButton = (RelativeLayout) findViewById(R.id.success_button);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBarLater = (ProgressBar) findViewById(R.id.progressBarLater);
		registerButtonText = (TextView) findViewById(R.id.register_button_text);
		dialogTitleText = (TextView) findViewById(R.id.promot_dialog_title_text);
		verifyLaterText = (TextView) findViewById(R.id.verify_button_text_later);
		progressingText = (TextView) findViewById(R.id.progressing_text);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		errorLayout = (LinearLayout) findViewById(R.id.error_layout);
		skipButton = (LinearLayout) findViewById(R.id.skip_button);
		otpLayout = (LinearLayout) findViewById(R.id.otp_layout);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		responseLayout = (LinearLayout) findViewById(R.id.response_layout);
		retryButton = (RoloButton) findViewById(R.id.retry_button);
		laterButton = (RoloButton) findViewById(R.id.later_button);
		laterButtonOtp = (RoloButton) findViewById(R.id.later_button_otp);
		submitButtonOtp = (RelativeLayout) findViewById(R.id.submit_button_otp);
		resendButton = (RoloButton) findViewById(R.id.resend_button);
		countryNames = Utilities.getSupportedCountries("name");
		isdCodes = Utilities.getSupportedCountries("ISD");
		// The adapter shows only country names; the matching ISD code is read from isdCodes at the
		// same position wherever it is needed.
		countryAdapter = new ArrayAdapter<String>(activity, R.layout.nekt_spinner_item, countryNames);
		countryAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_layout_type1);
	    countrySpinner.setAdapter(countryAdapter);
		// clearing errors when user starts typing
	    registerNumberField.addTextChangedListener(clearErrorWatcher);
	    otpField.addTextChangedListener(clearOtpErrorWatcher);
	    // when user clicks done on the register phone number
        registerNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) 
            {
            	// For an IME action the key event is null, so the null check prevents a crash;
            	// either the Enter key or the Done action submits.
            	if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (id == EditorInfo.IME_ACTION_DONE)) 
            	{
            		submitPhoneNumber();
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs after the submit.
                return false;
            }
        });
    	// when user clicks done on the OTP
        otpField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) 
            {
            	// Same trigger rule as the number field, but this one submits the typed code.
            	if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (id == EditorInfo.IME_ACTION_DONE)) 
            	{
            		 submitOtp();
                }
                return false;
            }
        });
        // User selected the country code dropdown
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
        	 @Override
        	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        	    {
                 
        		 // Reads the spinner's own selected position into both parallel lists; for
        		 // example, selecting position 3 shows countryNames.get(3) in the field and
        		 // isdCodes.get(3) in the label.
        		 countryCodeField.setText(countryNames.get(countrySpinner.getSelectedItemPosition()));
        		 countryCodeLabel.setText(isdCodes.get(countrySpinner.getSelectedItemPosition()));
        	        
        	 }

        	    @Override
        	    public void onNothingSelected(AdapterView<?> arg0) 
        	    {
                 
        	    	
        	    } 

		});
		// The skip button appears only during registration; INVISIBLE hides it while keeping its
		// layout space.
		if (isRegistration) {
			skipButton.setVisibility(View.VISIBLE);
		} else {
			skipButton.setVisibility(View.INVISIBLE);
		}
		skipButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
		laterButton.setOnClickListener(this);
		laterButtonOtp.setOnClickListener(this);
		submitButtonOtp.setOnClickListener(this);
		resendButton.setOnClickListener(this);

		successButton.setOnClickListener(this);
		// An empty stored number is treated as null, so neither the country lookup nor the prefill
		// runs.
		String phoneNo = (!Utilities.isEmpty(AppPreferences
				.getString("USER_PHONE_NUMBER")) ? AppPreferences
				.getString("USER_PHONE_NUMBER") : null);
		// onVerified sets this flag after a registration verification, so every later dialog
		// treats the entry as an extra number, starts with an empty field, and saves under the
		// secondary key.
		if(AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus")){
			isPrimaryNumber = false;
			Utilities.log(android.util.Log.WARN, "User trying to add 2nd/3rd number");
			phoneNo = null;
		}
		if (phoneNo != null) {
			// The country is preselected only when the number's prefix is found in isdCodes;
			// indexOf returns -1 when it is missing, and the range check skips that case.
			String cc = Utilities.getCountryPrefix(phoneNo);
			if(!Utilities.isEmpty(cc)) {
				int index = isdCodes.indexOf(cc);
				if(index >=0 && index < isdCodes.size()) {
					countrySpinner.setSelection(index);
				}
			}
			// The normalized number goes into the field, and the cursor is moved to its end so
			// typing continues after the existing digits.
			String normalizedNumber = Utilities.normalizeNumber(phoneNo);
			registerNumberField.setText(normalizedNumber);
			registerNumberField.setSelection(registerNumberField.getText().toString().length());
		} else {
			Utilities.log(android.util.Log.WARN, " Cannot read phone number");
		}
		// Registration uses the single ok button; other uses show otp_button_layout, which holds
		// the later and submit buttons.
		if (!isRegistration) {
			okButton.setVisibility(View.GONE);
			dialogTitleText.setVisibility(View.GONE);
			findViewById(R.id.otp_button_layout).setVisibility(View.VISIBLE);
		} else {
			okButton.setVisibility(View.VISIBLE);
			dialogTitleText.setVisibility(View.VISIBLE);
			findViewById(R.id.otp_button_layout).setVisibility(View.GONE);
		}

		// The hint matches the method submitPhoneNumber will choose: a call message when
		// permission group 97 is granted, an SMS message otherwise.
		if(PermissionManager.getInstance().hasPermissionsFor(97)) {
			progressingText.setText(R.string.verify_call_default_message);
		}
		else {
			progressingText.setText(R.string.verify_sms_default_message);
		}
		String displayName = AppPreferences.getString("displayName");
		if(!Utilities.isEmpty(displayName)) {
			nameField.setText(displayName);
		}

	}

	/**
	 * Kept in a field rather than inline so that setOnCancelListener and setOnDismissListener can
	 * remove this same instance.
	 */
	private TextWatcher clearErrorWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any edit hides the number error, so a stale error disappears as soon as the user
			// corrects the input.
			findViewById(R.id.error_message).setVisibility(View.INVISIBLE);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher clearOtpErrorWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Same as above, for the code error under the OTP field.
			findViewById(R.id.error_message_otp).setVisibility(View.INVISIBLE);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Picks the failure event name in a fixed order: flash call first, then OTP mode, then
	 * automatic SMS, with a reg_ prefix during registration; reportFailure calls this with 0.
	 */
	private void reportVerificationFailure(int errCode) {
		String failurePostFix = (errCode > 0) ? "-" + "" : "";
		if(isFlashCall) {
			if(isRegistration) {
                AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_flashcall_fail"+failurePostFix);
            }
			else {
                AnalyticsTracker.getInstance().trackEvent("phone_verify_flashcall_fail"+failurePostFix);
            }
		}
		else {
			if(isOtpMode) {
				if(isRegistration) {
                    AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_otp_fail"+failurePostFix);
                }
				else {
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_otp_fail"+failurePostFix);
                }
			}
			else {
				if(isRegistration) {
                    AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_autosms_fail"+failurePostFix);
                }
				else {
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_autosms_fail"+failurePostFix);
                }
			}
		}
	}
	
	/**
	 * Builds a fresh config and listener on every call and records the mode flags, then creates a
	 * flash-call or SMS verification for the full number; results arrive later through
	 * VerificationCallback.
	 */
	private void startVerification(String phoneNumber, boolean isFlashCall, boolean isResending) {
		Config config = SinchVerification.config().applicationKey(getContext().getResources().getString(R.string.sinch_application_key))
									.context(ApplicationNekt.getAppContext()).build();
		VerificationListener listener = new VerificationCallback();
		// The flags are set before initiate so that every callback for this attempt reads the mode
		// of this attempt.
		this.isFlashCall = isFlashCall;
		this.isResend = isResending;
		if(isFlashCall) {			
			verification = SinchVerification.createFlashCallVerification(config, phoneNumber, 
					getContext().getResources().getString(R.string.sinch_app_name) , listener);
		}
		else {
			verification = SinchVerification.createSmsVerification(config, phoneNumber, 
					getContext().getResources().getString(R.string.sinch_app_name), listener);
		}
		Utilities.log(android.util.Log.WARN, "Phone verification started");
		verification.initiate();
	}
	
	
	/**
	 * Saves any changed name, clears old errors, validates the number, stores it, and starts
	 * verification; each validation failure shows error_message and returns with the controls
	 * still enabled.
	 */
	private void submitPhoneNumber() {
		updateUserName();
		findViewById(R.id.network_error_message).setVisibility(View.GONE);
		findViewById(R.id.server_error_message).setVisibility(View.GONE);
		// Skip stays hidden from here on; enableControls shows it again during registration once a
		// result arrives.
		skipButton.setVisibility(View.GONE);
		if (Utilities.isNetworkAvailable()) {
			String phoneNumber = registerNumberField.getText().toString();
			String isdCode = isdCodes.get(countrySpinner.getSelectedItemPosition());
			if (Utilities.isEmpty(phoneNumber)) {
				Utilities.log(android.util.Log.WARN, "phone number is null");
				findViewById(R.id.error_message).setVisibility(View.VISIBLE);
				return;
			}
			// The minimum length comes from remote config, with a separate key for the India ISD
			// code. For example, if the configured value is 10, a 9-character entry is rejected
			// and a 10-character one passes.
			if (isdCode.equalsIgnoreCase(activity.getString(R.string.isd_code_india))) {
				if (phoneNumber.length() < RemoteConfigManager.getInstance().getInt("indiaMaxPhoneNumberLength")) {
					Utilities.log(android.util.Log.WARN, "Indian phone number is invalid");
					findViewById(R.id.error_message).setVisibility(View.VISIBLE);
					return;
				}
			} else {
				if (phoneNumber.length() < RemoteConfigManager.getInstance().getInt("minPhoneNumberLength")) {
					Utilities.log(android.util.Log.WARN, "Indian phone number is invalid");
					findViewById(R.id.error_message).setVisibility(View.VISIBLE);
					return;
				}
			}
			// Controls stay disabled until a callback re-enables them through enableControls,
			// showVerificationFailed, showOtpEntry or onTaskResult.
			disableControls();
			// The ISD code is prepended with no separator, and this combined form is what gets
			// stored and sent to Sinch.
			phoneNumber = isdCode + phoneNumber; // adding country code to the number
			// The number is stored before verification starts because the fallback, resend and
			// message code all read it back from these preference keys.
			if (isPrimaryNumber) 
        	{
        		AppPreferences.putString("USER_PHONE_NUMBER", phoneNumber);
        	}
        	else
        	{
        		AppPreferences.putString("USER_SEC_PHONE_NUMBER", phoneNumber);
        	}
			
			// Flash call is used only when permission group 97 is granted; otherwise the flow
			// starts with SMS.
			if(PermissionManager.getInstance().hasPermissionsFor(97)) {
				progressingText.setText(R.string.verify_phone_verifying_message);
				if(isRegistration) {
                    AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_flashcall_start");
                }
				else {
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_flashcall_start");
                }
				startVerification(phoneNumber, true, false);
			}
			else {
				if(isRegistration) {
                    AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_autosms_start");
                }
				else {
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_autosms_start");
                }
				progressingText.setText(R.string.verify_sms_verifying_message);
				startVerification(phoneNumber, false, false);
			}
		} else {
			Utilities.log(android.util.Log.WARN, "Internet not available");
			findViewById(R.id.network_error_message).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Accepts only a code of exactly four characters, so "123" and "12345" both show
	 * error_message_otp; the result arrives through onVerified or onVerificationFailed.
	 */
	private void submitOtp() {
		updateUserName();
		findViewById(R.id.network_error_message).setVisibility(View.GONE);
		findViewById(R.id.server_error_message).setVisibility(View.GONE);
		if (Utilities.isNetworkAvailable()) {
			String otp = otpField.getText().toString();
			if (Utilities.isEmpty(otp)) {
				Utilities.log(android.util.Log.WARN, "OTP number is null");
				findViewById(R.id.error_message_otp).setVisibility(View.VISIBLE);
				return;
			}
			if (otp.length() != 4) {
				Utilities.log(android.util.Log.WARN, "OTP number is invalid");
				findViewById(R.id.error_message_otp).setVisibility(View.VISIBLE);
				return;
			}
			if(isRegistration) {
                AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_otp_submit");
            }
			else {
                AnalyticsTracker.getInstance().trackEvent("phone_verify_otp_submit");
            }
			// Uses the verification object from the latest start or resend; it is reached only in
			// OTP mode, which follows a started SMS verification.
			verification.verify(otp);
			disableControls();

		} else {
			Utilities.log(android.util.Log.WARN, "Internet not available");
			findViewById(R.id.network_error_message).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reverses disableControls: button labels come back, progress bars hide, inputs re-enable and
	 * the OTP buttons return to full opacity; skip returns only during registration.
	 */
	private void enableControls() {
		registerButtonText.setVisibility(View.VISIBLE);
		verifyLaterText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		progressBarLater.setVisibility(View.GONE);
		if(isRegistration) {
			skipButton.setVisibility(View.VISIBLE);
		}
		okButton.setEnabled(true);
		registerNumberField.setEnabled(true);
		countryCodeField.setEnabled(true);
	    countrySpinner.setEnabled(true);
		otpField.setEnabled(true);
		resendButton.setEnabled(true);
		laterButtonOtp.setEnabled(true);
		submitButtonOtp.setEnabled(true);
		laterButtonOtp.setAlpha(1.0f);
		submitButtonOtp.setAlpha(1.0f);

	}

	/**
	 * Swaps the button labels for progress bars and locks every input, so a second submit or
	 * resend cannot start while a request is pending.
	 */
	private void disableControls() {
		registerButtonText.setVisibility(View.GONE);
		verifyLaterText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		progressBarLater.setVisibility(View.VISIBLE);
		okButton.setEnabled(false);
		registerNumberField.setEnabled(false);
		countryCodeField.setEnabled(false);
		countrySpinner.setEnabled(false);
		otpField.setEnabled(false);
		resendButton.setEnabled(false);
		laterButtonOtp.setEnabled(false);
		submitButtonOtp.setEnabled(false);
		laterButtonOtp.setAlpha(0.3f);
		submitButtonOtp.setAlpha(0.3f);

	}

	/**
	 * Called from the retry button; it restores the number-entry panel and the ok button and hides
	 * both the OTP and the error panels.
	 */
	private void showRetryState() {
		if(PermissionManager.getInstance().hasPermissionsFor(97)) {
			progressingText.setText(R.string.verify_call_default_message);
		}
		else {
			progressingText.setText(R.string.verify_sms_default_message);
		}
		((TextView) findViewById(R.id.phone_failed_message))
				.setText(R.string.verify_phone_failed_body);
		contentLayout.setVisibility(View.VISIBLE);
		buttonLayout.setVisibility(View.VISIBLE);
		otpLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		findViewById(R.id.otp_button_layout).setVisibility(View.GONE);
		okButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Re-enables the controls and shows the error panel. With permission group 97 granted, the
	 * message names the stored number in bold; without it, the message is about the call
	 * permission.
	 */
	private void showVerificationFailed() {
		enableControls();
		if(PermissionManager.getInstance().hasPermissionsFor(97)) {
			String phoneNumber = AppPreferences.getString("USER_PHONE_NUMBER");
			if(!isPrimaryNumber){
				phoneNumber = AppPreferences.getString("USER_SEC_PHONE_NUMBER");
			}
			Spanned msg = null;
			// On Android N and later, fromHtml takes an explicit mode flag; older versions use the
			// single-argument form.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				msg = Html.fromHtml(activity.getString(R.string.verify_phone_failed_body)
						+ " <b>" + phoneNumber + "</b>. "
						+ activity.getString(R.string.verify_phone_failed_body_1),
						Html.FROM_HTML_MODE_LEGACY);
			}
			else {
				msg = Html.fromHtml(activity.getString(R.string.verify_phone_failed_body)
						+ " <b>" + phoneNumber + "</b>. "
						+ activity.getString(R.string.verify_phone_failed_body_1));
			}
			((TextView) findViewById(R.id.phone_failed_message)).setText(msg);
		}
		else {
			((TextView) findViewById(R.id.phone_failed_message)).setText(R.string.verify_call_permission_body);
		}
		skipButton.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		otpLayout.setVisibility(View.GONE);
		buttonLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);

	}

	private void showSuccess() {
		if (isRegistration) {
			((RoloTextView) findViewById(R.id.success_message)).setText(R.string.phone_verify_success_message_register);
			
		} else {
			((RoloTextView) findViewById(R.id.success_message)).setText(R.string.phone_verify_success_message);
		}
		// Unless the settings screen will open, the registration success text replaces whichever
		// text was set above.
		if(!openSettingsOnSuccess) {
			((RoloTextView) findViewById(R.id.success_message)).setText(R.string.phone_verify_success_message_register);
		}
		
		responseLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		otpLayout.setVisibility(View.GONE);
		skipButton.setVisibility(View.GONE);
		buttonLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	/**
	 * Switches to manual code entry and sets isOtpMode, so the ok and submit buttons now call
	 * submitOtp; the message embeds the number read from the primary or secondary key.
	 */
	private void showOtpEntry() {
		isOtpMode = true;
		String phoneNumber = AppPreferences
				.getString("USER_PHONE_NUMBER");
		if (!isPrimaryNumber) {
			phoneNumber = AppPreferences.getString("USER_SEC_PHONE_NUMBER");
		}
		Spanned msg = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			msg = Html.fromHtml(activity.getString(R.string.verify_phone_otp_body)
					+ " <b>" + phoneNumber + "</b> "
					+ activity.getString(R.string.verify_phone_otp_body1),
					Html.FROM_HTML_MODE_LEGACY);
		}
		else {
			msg = Html.fromHtml(activity.getString(R.string.verify_phone_otp_body)
					+ " <b>" + phoneNumber + "</b> "
					+ activity.getString(R.string.verify_phone_otp_body1));
		}
		((TextView) findViewById(R.id.otp_content)).setText(msg);
		errorLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		otpLayout.setVisibility(View.VISIBLE);
		if(isRegistration) {
			skipButton.setVisibility(View.VISIBLE);
		}
		buttonLayout.setVisibility(View.VISIBLE);
		if (isRegistration) {
			findViewById(R.id.otp_button_layout).setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.otp_button_layout).setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);
		}
		// Controls are re-enabled last because disableControls ran when the number was submitted.
		enableControls();
	}

	/**
	 * Returns to number entry and clears isOtpMode; handleVerificationFailure calls it just before
	 * showVerificationFailed, so the next retry starts from the number panel.
	 */
	private void resetToPhoneEntry() {
		isOtpMode = false;
		errorLayout.setVisibility(View.GONE);
		otpLayout.setVisibility(View.GONE);
		otpLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		buttonLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.otp_button_layout).setVisibility(View.GONE);
		okButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Sinch listener; startVerification creates a new instance for each attempt, and each instance
	 * reads the dialog's current mode flags when it fires.
	 */
	private class VerificationCallback implements VerificationListener
	{
		@Override
		public void onInitiated(InitiationResult result) 
		{
			Utilities.log(android.util.Log.WARN, "Phone verification initiated");
		}

		@Override
		public void onInitiationFailed(Exception exception) 
		{
			Utilities.log(android.util.Log.WARN, "Phone verification --- initiate failed due to - " + exception.getLocalizedMessage());
			// Invalid input, service errors and unknown-host errors go straight to the failure
			// panel; any other initiation error goes through the fallback logic in
			// handleVerificationFailure.
			if(exception instanceof InvalidInputException) {
				Utilities.log(android.util.Log.WARN, "Phone verification --- InvalidInputException");
				showVerificationFailed();	
				reportFailure();
			}
			else if (exception instanceof ServiceErrorException) {
				Utilities.log(android.util.Log.WARN, "Phone verification --- ServiceErrorException");
				showVerificationFailed();	
				// The service status code is passed on to reportVerificationFailure instead of the
				// 0 that reportFailure uses.
				ServiceErrorException srNoWifiException = (ServiceErrorException) exception;
				reportVerificationFailure(srNoWifiException.getStatusCode());
			}
			else if (exception instanceof UnknownHostException) {
				Utilities.log(android.util.Log.WARN, "Phone verification --- UnknownHostException");
				showVerificationFailed();	
				reportFailure();
			}
			else {
				handleVerificationFailure();	
				reportFailure();
			}
			
		}

		@Override
		public void onVerificationFailed(Exception exception) 
		{
			Utilities.log(android.util.Log.WARN, "Phone verification --- failed to verify "+exception.getLocalizedMessage());
			// A service error ends on the failure panel; every other verification failure,
			// including the named code exceptions, goes through handleVerificationFailure.
			if(exception instanceof CodeInterceptionException) {
				Utilities.log(android.util.Log.WARN, "Phone verification --- CodeInterceptionException");
				handleVerificationFailure();
				reportFailure();
			}
			else if (exception instanceof ServiceErrorException) {
				ServiceErrorException srNoWifiException = (ServiceErrorException) exception;
				Utilities.log(android.util.Log.WARN, "Phone verification --- ServiceErrorException status - " + srNoWifiException.getStatusCode());
				showVerificationFailed();
				reportVerificationFailure(srNoWifiException.getStatusCode());
			}
			else if (exception instanceof IncorrectCodeException) {
				Utilities.log(android.util.Log.WARN, "Phone verification --- IncorrectCodeException");
				handleVerificationFailure();
				reportFailure();
			}
			else {
				handleVerificationFailure();	
				reportFailure();
			}
		}

		/**
		 * The success panel does not appear here: sendVerificationStatus starts a task, and only
		 * its type-155 result makes onTaskResult show success.
		 */
		@Override
		public void onVerified() 
		{
			Utilities.log(android.util.Log.WARN, "Phone verification Completed");
			sendVerificationStatus();
			// Clears any earlier skip, since the number is now verified.
			if(AppPreferences.getBoolean("KEY_PHONE_VERIFICATION_SKIPPED")) {
				AppPreferences.remove("KEY_PHONE_VERIFICATION_SKIPPED");
			}
			// After a registration success, later dialogs treat their number as a secondary one
			// (see initViews).
			if(isRegistration) {
				AppPreferences.putBoolean("OnBoardingPhoneVerificationStatus", true);
			}
            if (isFlashCall) {
                if (isRegistration)
                    AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_flashcall_success");
                else
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_flashcall_success");
            }
            else if (isOtpMode) {
                if (isRegistration)
                    AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_otp_success");
                else
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_otp_success");
            }
            else {
                if (isRegistration)
                    AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_autosms_success");
                else
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_autosms_success");
            }
		}
	}

	private void reportFailure() {
		reportVerificationFailure(0);
	}

	/**
	 * Decides what a failure leads to: a registration flash call ends on the failure panel;
	 * another flash call falls back to SMS; an automatic SMS failure opens manual code entry;
	 * failures in code entry are counted.
	 */
	private void handleVerificationFailure() {
		if(isFlashCall) {
			if(isRegistration) {
				showVerificationFailed();
			}
			else {
				progressingText.setText(R.string.verify_sms_verifying_message);
                AnalyticsTracker.getInstance().trackEvent("phone_verify_autosms_start");
				String phoneNumber = AppPreferences.getString("USER_PHONE_NUMBER");
				if(!isPrimaryNumber){
					phoneNumber = AppPreferences.getString("USER_SEC_PHONE_NUMBER");
				}
				// Falls back with the number already stored, and startVerification clears
				// isFlashCall, so a failure of this SMS attempt takes the SMS branch below.
				startVerification(phoneNumber, false, false);
			}
		}
		else {
			if(!isOtpMode) {
				showOtpEntry();
			}
			else {
				// After a resend, the first failure does not show the code error, and isResend is
				// cleared so later failures show it again.
				enableControls();
				if(!isResend) {
					findViewById(R.id.error_message_otp).setVisibility(View.VISIBLE);
				}
				isResend = false;
				attemptCount++;
				// The count starts at 0 and is compared for equality with 6, so failures 1 to 5
				// only show the error and the 6th returns to the failure panel.
				if (attemptCount == maxAttempts) {
					resetToPhoneEntry();
					showVerificationFailed();
				}
			}
		}
	}


	/**
	 * Runs task type 155 on the thread-pool executor with isPrimaryNumber boxed as its argument;
	 * resultCallback delivers the result to onTaskResult.
	 */
	private void sendVerificationStatus() {
			BackgroundTask backgroundTask = new BackgroundTask(activity, resultCallback, Boolean.valueOf(isPrimaryNumber), 155);
			backgroundTask .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , new Void[0]);
	}

	/**
	 * Only type 155 is handled; the type-276 result from updateUserName matches no case and is
	 * ignored.
	 */
	public void onTaskResult(Object result, int type) {
		switch (type) {
		case 155:
				enableControls();
				showSuccess();
			
			break;
		}
	}

	

	/**
	 * Sends the name only when it is longer than two characters, so "Al" is skipped and "Ana" is
	 * sent. It builds a two-slot profile array with the second slot null, runs task type 276, and
	 * sets the dirty flag; it is called on every submit and every skip.
	 */
	private void updateUserName() {	
		String updatedUserName = nameField.getText().toString();
		if (!Utilities.isEmpty(updatedUserName) && updatedUserName.length() > 2) {
			ParsedProfileInfo pInfo = new ParsedProfileInfo();
			Summary summary = new Summary();
			summary.setNote(updatedUserName);
			pInfo.setHeader(summary);
			Utilities.log(android.util.Log.WARN, "Name Changed... to " + updatedUserName);
			summary.setCaption("1");
			summary.setOrdinal(1);
			ParsedProfileInfo parsedProfileInfo_new[] = new ParsedProfileInfo[2];
			parsedProfileInfo_new[0] = pInfo;
			parsedProfileInfo_new[1] = null;
			
			BackgroundTask backgroundTask = new BackgroundTask(
					activity, resultCallback,
					parsedProfileInfo_new, 276);

			backgroundTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);
			
			AppPreferences.putBoolean("IS_DIRTY_FOR_PUT_USER_INFO", true);
		}
	}

	
	/**
	 * The ok and submit buttons share one rule: they submit the code in OTP mode and the number
	 * otherwise.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_button:
			if (isOtpMode) {
				submitOtp();
			} else {
				submitPhoneNumber();
			}
			break;
		case R.id.resend_button:
			if(isRegistration) {
                AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_otp_resend");
            }
			else {
                AnalyticsTracker.getInstance().trackEvent("phone_verify_otp_resend");
            }
			// A resend starts a new SMS verification for the stored number with isResend true,
			// which replaces the previous verification object.
			String phoneNumber = AppPreferences
					.getString("USER_PHONE_NUMBER");
			if(!isPrimaryNumber){
				phoneNumber = AppPreferences.getString("USER_SEC_PHONE_NUMBER");
			}
			startVerification(phoneNumber, false, true);
			break;
		case R.id.submit_button_otp:
			if (isOtpMode) {
				submitOtp();
			} else {
				submitPhoneNumber();
			}
			break;
		case R.id.success_button:
			// The settings activity opens before dismiss, using the host activity as its context.
			if (openSettingsOnSuccess) {
				Intent intent = new Intent(activity, ActivityMessageSettings.class);
				activity.startActivity(intent);
			}
			dismiss();
			break;
		case R.id.retry_button:
			if(isRegistration) {
                AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_flashcall_tryagain");
            }
			// Restores the number panel, re-enables input and resets the attempt counter;
			// permission group 97 is requested only when it is missing and the rationale check
			// returns true.
			showRetryState();
			enableControls();
			attemptCount = 0;
			if(!PermissionManager.getInstance().hasPermissionsFor(97)
					&& PermissionManager.getInstance().shouldShowRationaleFor(activity, 97)) {
				PermissionManager.getInstance().requestPermissions((Object) activity, 97);
			}
			break;

		case R.id.skip_button:
			updateUserName();
			Utilities.log(android.util.Log.WARN, "================= User prefers to skip phone verification");
			
			// Skip events are tracked only during registration, which is also the only time the
			// skip button is shown.
			if (isRegistration) {
				if (isFlashCall) {
                    AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_flashcall_skip");
				} else {
					if(isOtpMode) {
                        AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_otp_skip");
					}
					else {
                        AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_autosms_skip");;
					}
				}
			}
			// onVerified removes the skipped flag if a later verification succeeds.
			AppPreferences.putBoolean("KEY_PHONE_VERIFICATION_SKIPPED", true);
			AppPreferences.putBoolean("KEY_TIPS_LOG_PHONE_VERIFY_TIP_HOME", true);
			dismiss();
			break;
		case R.id.later_button_otp:
			if(isRegistration) {
                AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_otp_skip");
            }
			else {
                AnalyticsTracker.getInstance().trackEvent("phone_verify_otp_skip");
            }
			// continues with the common "later" handling
		case R.id.later_button:
			// During registration this always records the flashcall_later event, whatever the
			// mode; reached by fall-through from later_button_otp, it follows the OTP skip event
			// already recorded above.
			if(isRegistration) {
                AnalyticsTracker.getInstance().trackEvent("reg_phone_verify_flashcall_later");
            }
			else if(isFlashCall) {
                AnalyticsTracker.getInstance().trackEvent("phone_verify_flashcall_skip");
            }
			else if(isOtpMode) {
                AnalyticsTracker.getInstance().trackEvent("phone_verify_otp_skip");
            }
			else {
                AnalyticsTracker.getInstance().trackEvent("phone_verify_autosms_skip");
            }
			// Both later buttons set the same flags as skip before dismissing.
			AppPreferences.putBoolean("KEY_PHONE_VERIFICATION_SKIPPED", true);
			AppPreferences.putBoolean("KEY_TIPS_LOG_PHONE_VERIFY_TIP_HOME", true);
			dismiss();
			break;

		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because that method looks up every view in it.
		setContentView(R.layout.dialog_phone_verification);
		ThemeHelper.applyDialogParams(this);
		// The callback is created before initViews so that resultCallback is set before any submit
		// can start a background task.
		this.resultCallback = new ValueCallback() {
			@Override
			public void onResult(Object obj, int type) {
				onTaskResult(obj, type);
			}
		};
		initViews();
	}

	/**
	 * Setting a cancel listener also detaches both text watchers; the null check covers calls made
	 * before onCreate, when the fields are still null.
	 */
	@Override
	public void setOnCancelListener(OnCancelListener listener) {
		super.setOnCancelListener(listener);
		if(registerNumberField != null) {
			registerNumberField.removeTextChangedListener(clearErrorWatcher);
			otpField.removeTextChangedListener(clearOtpErrorWatcher);
		}
	}

	/**
	 * Same detaching as for the cancel listener, triggered when a dismiss listener is set.
	 */
	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		super.setOnDismissListener(listener);
		if(registerNumberField != null) {
			registerNumberField.removeTextChangedListener(clearErrorWatcher);
			otpField.removeTextChangedListener(clearOtpErrorWatcher);
		}
	}


}
