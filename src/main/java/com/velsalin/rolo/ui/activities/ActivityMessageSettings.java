/*
 * Builds the messaging settings screen: IP messaging with a priority or economy delivery mode,
 * delivery receipts, the EzRem scan switch, a message signature, and a prompt to set up a backup.
 * Tip cards ask the user to make the app the default SMS app and, once it is, to verify their
 * phone number. onReload rebuilds the whole screen from AppPreferences, SmsController and
 * SmsScanController. It runs in onCreate and again after a phone verification dialog closes with
 * the number verified. Switches write their changes straight back through those controllers or
 * preferences, and the signature dialog reports back through the SignatureListener callbacks.
 */
package com.velsalin.rolo.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.dialogs.SignatureListener;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.ui.support.SmsScanController;
import com.velsalin.rolo.util.Utilities;

public class ActivityMessageSettings extends SyncResultActivity implements SignatureListener {
    /**
     * Set by askDefaultSms together with pendingTarget before the default-SMS prompt is shown.
     * Nothing in this class reads either value back.
     */
    private int pendingRequestCode;
    private Object pendingTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs before the backup task starts, so the settings views are bound before any task
        // result arrives.
        onReload();

        // Records that the user has opened these settings at least once.
        AppPreferences.putBoolean("ip_msg_settings_shown",true);
        // The background job with request 731 yields an Integer. A result of 12 hides the backup
        // setup row, any other result shows it with a button to ActivityBackUp, and a null result
        // leaves the row as it is in the layout.
        BackgroundTask backgroundTask=new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object value, int code) {
                if(value!=null){
                    int result=(Integer)value;
                    View linearLayout=findViewById(R.id.ip_msg_set_up_backup_layout);
                    if(result!= 12){
                        linearLayout.setVisibility(View.VISIBLE);
                        RoloButton setUpBackUpButton=(RoloButton)findViewById(R.id.ip_msg_set_up_backup_button);
                        setUpBackUpButton.setPadding(0,0,0,0);
                        // View.findViewById returns the view itself when its own id matches, so
                        // this listener is set on setUpBackUpButton.
                        setUpBackUpButton.findViewById(R.id.ip_msg_set_up_backup_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(ActivityMessageSettings.this,ActivityBackUp.class));
                            }
                        });
                    }else{
                        linearLayout.setVisibility(View.GONE);
                    }
                }
            }
        },null, 731);
        // Runs on the thread pool rather than the default serial executor, so the job is not
        // queued behind other AsyncTasks.
        backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The default SMS status can change while the user is in system settings, so the tips are
        // re-evaluated each time the screen returns.
        refreshTips();
    }

    private void onReload() {
        // Verified users get a working IP messaging toggle. Unverified users get it unchecked and
        // disabled through onRefresh.
        if (AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus")) {
            showVerifiedOptions();
        } else {
            onRefresh();
        }
        updateDefaultSmsTip();
        setupReadReceipts();
        setupEzRem();
        setupSignature();
    }

    /**
     * The container tap does not toggle the switch itself, so the state is flipped here.
     * setChecked does not fire the switch's click listener, so handleSignatureToggle is called
     * explicitly.
     */
    private void toggleSignature(SwitchCompat v) {
        v.setChecked(!v.isChecked());
        logSignature("toggling switch to " + (v.isChecked() ? "on" : "off"));
        handleSignatureToggle(v);
    }

    private void askDefaultSms(Object target, int requestCode) {
        //start default sms
        pendingRequestCode = requestCode;
        pendingTarget = target;
        // The result of the prompt comes back through onActivityResult, which refreshes the tips.
        SmsController.getInstance().promptDefaultSms(ActivityMessageSettings.this, false);
    }

    private void setDeliveryReceipts(boolean enable) {
        SmsController.getInstance().setDeliveryReceiptPref(enable);
    }

    private void showVerifiedOptions() {
        hidePhoneVerifyTip();
        setupIpMessageOptions();
    }

    /**
     * Turning the switch on only opens the editor. The switch is then resynced from the stored
     * signature in onSignatureSaved or onSignatureCancelled. Turning it off clears the stored
     * signature at once.
     */
    private void handleSignatureToggle(SwitchCompat v) {
        if (v.isChecked()) {
            showSignatureDialog();
        } else {
            logSignature("erasing signature");
            SmsController.getInstance().clearMsgSignature();
        }
    }


    private void setEzRemEnabled(boolean enable) {

        String event = enable ? "ezrem_turned_on" : "ezrem_turned_off";
        AnalyticsTracker.getInstance().trackEvent(event);
        SmsScanController.setScanAllowed(enable);
    }

    /**
     * Only the switch's state is forced here. The options container still follows the stored
     * is_ip_msg_enabled value through updateOptionsVisibility.
     */
    private void onRefresh(){
        SwitchCompat ipEnableToggle = (SwitchCompat) findViewById(R.id.ip_msg_enable_toggle);
        ipEnableToggle.setChecked(false);
        ipEnableToggle.setEnabled(false);
        updateOptionsVisibility();
    }

    private void logSignature(String msg) {
        Utilities.log(5, "---> (SignatureSetup) " + msg);
    }

    private void setupIpMessageOptions() {
        final SwitchCompat enableToggle = (SwitchCompat) findViewById(R.id.ip_msg_enable_toggle);
        enableToggle.setEnabled(true);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write anything or track an event.
        enableToggle.setChecked(AppPreferences.getBoolean("is_ip_msg_enabled", false));

        enableToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The change is ignored while the phone is unverified, so the preference is not
                // written.
                if (!AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus")) {
                    return;
                }
                // Enabling while push data is blocked reverts the switch. That setChecked(false)
                // re-enters this listener with isChecked false, which stores false and hides the
                // options before the push dialog appears.
                if (isChecked && Utilities.isPushDataBlocked()) {
                    enableToggle.setChecked(false);
                    Utilities.showPushDialog(ActivityMessageSettings.this);
                } else {
                    AppPreferences.putBoolean("is_ip_msg_enabled", isChecked);
                    updateOptionsVisibility();
                    if (isChecked) {
                        AnalyticsTracker.getInstance().trackEvent("rologram_enabled");
                    }
                }
            }
        });

        final RadioButton guaranteeDeliveryRadio = (RadioButton) findViewById(R.id.guarantee_delivery_radio);
        // Tapping the hint text selects the same delivery mode as tapping the radio.
        findViewById(R.id.guarantee_delivery_radio_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guaranteeDeliveryRadio.setChecked(true);
            }
        });

        guaranteeDeliveryRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppPreferences.putInt("ip_msg_option", 10);
                    AnalyticsTracker.getInstance().trackEvent("rologram_priority_mode");
                }
            }
        });

        final RadioButton economyDeliveryRadio = (RadioButton) findViewById(R.id.economy_delivery_radio);
        findViewById(R.id.economy_delivery_radio_hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                economyDeliveryRadio.setChecked(true);
            }
        });
        economyDeliveryRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppPreferences.putInt("ip_msg_option", 20);
                    AnalyticsTracker.getInstance().trackEvent("rologram_economy_mode");
                }
            }
        });

        final RoloButton dualSimSetUpButton = (RoloButton) findViewById(R.id.ip_msg_set_up_sim_button);
        dualSimSetUpButton.setPadding(0,0,0,0);
        // The SIM setup button appears only on Lollipop or later with a dual SIM setup ready.
        // Otherwise it is removed from the layout.
        if (DualSimUtil.getInstance().isLollipopOrLater() && (DualSimUtil.getInstance().isDualSimReady(this))) {

            dualSimSetUpButton.setVisibility(View.VISIBLE);
            dualSimSetUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSimSetupDialog();
                }
            });
        } else {
            dualSimSetUpButton.setVisibility(View.GONE);
        }

        // The mode defaults to 10. The radio listeners are already attached, so checking a radio
        // that is not yet checked stores the same value again and tracks its analytics event each
        // time this runs. A stored value other than 10 or 20 leaves both radios as they are.
        int option = AppPreferences.getInt("ip_msg_option", 10);
        if (option == 10) {
            guaranteeDeliveryRadio.setChecked(true);
        } else if (option == 20) {
            economyDeliveryRadio.setChecked(true);
        }
        updateOptionsVisibility();
    }

    private void showSimSetupDialog() {
        // All the dialog's action is in onCancel, and onAccept does nothing. As the default SMS
        // app it opens the stock settings; otherwise it opens ActivitySIMSettings.
        MessageDialog dialog = new MessageDialog(this, 28,
                getString(R.string.ip_msg_set_up_sim_dialog_title),
                getString(R.string.ip_msg_set_up_sim_dialog_content),
                new DialogCallback() {

                    @Override
                    public void onAccept() {
                    }

                    @Override
                    public void onCancel() {
                        if(SmsController.getInstance().isDefaultSmsApp()) {
                            Utilities.openStockSettings();
                        } else {
                            startActivity(new Intent(ActivityMessageSettings.this, ActivitySIMSettings.class));
                        }
                    }
                });
        dialog.show();
    }

    private void updateOptionsVisibility() {
        View container = findViewById(R.id.ip_msg_options_container);
        if (AppPreferences.getBoolean("is_ip_msg_enabled", false)) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the same tip visibility as refreshTips, binds the tip card's click handler, and then
     * calls refreshTips, which applies that visibility again.
     */
    private void updateDefaultSmsTip() {
        if (SmsController.getInstance().isDefaultSmsApp()) {
            Utilities.logRoloSms("Hiding tooltip, Rolo is default");
            hideDefaultSmsTip();
            showPhoneVerifyTip();
        } else {
            showDefaultSmsTip();
            hidePhoneVerifyTip();
        }
        bindDefaultSmsTip();
        refreshTips();
    }

    private void bindDefaultSmsTip() {
        findViewById(R.id.make_rolo_default_tip_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDefaultSmsSettings();
            }
        });
    }

    private void hideDefaultSmsTip() {
        findViewById(R.id.make_rolo_default_tip_card_view).setVisibility(View.GONE);
    }

    private void showDefaultSmsTip() {
        findViewById(R.id.make_rolo_default_tip_card_view).setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the phone is verified. For an unverified phone the tip is left as it is, so
     * calling this does not hide it.
     */
    private void hidePhoneVerifyTip() {
        if (!AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus")) {
            return;
        }
        findViewById(R.id.phone_verify_tip_card_view).setVisibility(View.GONE);
        findViewById(R.id.phone_verify_button).setOnClickListener(null);
    }

    /**
     * Shows the tip only for an unverified phone. Combined with hidePhoneVerifyTip, the tip
     * becomes visible only when the app is the default SMS app and the phone is unverified.
     */
    private void showPhoneVerifyTip() {
        if (AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus")) {
            return;
        }
        findViewById(R.id.phone_verify_tip_card_view).setVisibility(View.VISIBLE);
        findViewById(R.id.phone_verify_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhoneVerification();
            }
        });
    }

    private void startPhoneVerification() {
        AnalyticsTracker.getInstance().trackEvent("phone_verify_from_ipmsg");
        // The screen is rebuilt only if verification succeeded, which switches it to the enabled
        // IP messaging options. Dismissing without verifying changes nothing.
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus")) {
                    onReload();
                }
            }
        };
        Utilities.showPhoneVerifyDialogWithOption(ActivityMessageSettings.this, false, onDismissListener, true);
    }

    private void refreshTips() {

        if (SmsController.getInstance().isDefaultSmsApp()) {
            hideDefaultSmsTip();
            showPhoneVerifyTip();
        } else {
            showDefaultSmsTip();
            hidePhoneVerifyTip();
        }
    }

    /**
     * Does nothing if the app is already the default. Otherwise it prompts with request code 111
     * and no target.
     */
    private void openDefaultSmsSettings() {
        if (!SmsController.getInstance().isDefaultSmsApp()) {
            //open ask default sms dialog
            askDefaultSms(null, 111);
        }
    }

    private void setupReadReceipts() {
        findViewById(R.id.del_receipt_enable_container)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleReadReceipts();
                    }
                });
        SwitchCompat deliveryReceiptSwitch = (SwitchCompat) findViewById(R.id.del_receipt_enable_toggle);
        // The listener is attached before the stored value is applied. If the stored value differs
        // from the layout's initial state, the listener fires and writes that same value back.
        deliveryReceiptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDeliveryReceipts(isChecked);
            }
        });
        deliveryReceiptSwitch.setChecked(SmsController.getInstance().getDeliveryReceiptPref());
    }

    private void toggleReadReceipts() {
        SwitchCompat deliveryReciptSwitch = (SwitchCompat) findViewById(R.id.del_receipt_enable_toggle);
        deliveryReciptSwitch.setChecked(!deliveryReciptSwitch.isChecked());
    }

    private void setupEzRem() {
        findViewById(R.id.ez_rem_cfg_parent_container)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleEzRem();
                    }
                });

        SwitchCompat ezRemSwitch = (SwitchCompat) findViewById(R.id.ez_rem_enable_toggle);
        // As with delivery receipts, the listener is attached first. A stored true on a switch
        // that starts off fires the listener, which re-stores true and tracks ezrem_turned_on.
        ezRemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEzRemEnabled(isChecked);
            }
        });
        ezRemSwitch.setChecked(SmsScanController.isScanAllowed());
    }

    private void toggleEzRem() {
        SwitchCompat ezRemSwitch = (SwitchCompat) findViewById(R.id.ez_rem_enable_toggle);
        ezRemSwitch.setChecked(!ezRemSwitch.isChecked());
    }

    private void setupSignature() {
        logSignature("setting up views");
        final SwitchCompat signatureToggle = (SwitchCompat) findViewById(R.id.msg_signature_toggle);
        // A click listener is used rather than a checked-change listener, so programmatic
        // setChecked calls from refreshSignatureToggle never open the dialog. When onClick runs,
        // the switch has already toggled itself.
        signatureToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logSignature("btn toggled");
                handleSignatureToggle(signatureToggle);
            }
        });

        findViewById(R.id.cfg_msg_signature_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logSignature("container tapped");
                toggleSignature(signatureToggle);
            }
        });
        refreshSignatureToggle();
    }

    private void refreshSignatureToggle() {
        final String existingSignature = SmsController.getInstance().getMsgSignature();
        final SwitchCompat signatureToggle = (SwitchCompat) findViewById(R.id.msg_signature_toggle);
        // The switch is on only when a non-empty signature is stored.
        signatureToggle.setChecked(!Utilities.isEmpty(existingSignature));
        logSignature("updating signature toggle switch view, state=" + (signatureToggle.isChecked() ? "on" : "off"));
    }

    private void showSignatureDialog() {
        logSignature("launching dialog to edit signature");
        new DialogHelper().showSignatureDialog(ActivityMessageSettings.this);
    }

    @Override
    public void onSignatureSaved(String signature) {
        logSignature("saving signature=" + signature);
        // Saving an empty signature clears it, so the switch ends up off.
        if (!Utilities.isEmpty(signature)) {
            SmsController.getInstance().saveMsgSignature(signature);
        } else {
            SmsController.getInstance().clearMsgSignature();
        }
        refreshSignatureToggle();
    }

    @Override
    public void onSignatureCancelled(String signature) {
        logSignature("cancel saving signature, retaining saved signature=" + signature);
        refreshSignatureToggle();
    }

    /**
     * Runs for any request code. It resets the default-SMS tooltip and re-evaluates the tips after
     * the default-SMS prompt, or any other launched activity, returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utilities.logRoloSms("onActivityResult: resultCode: " + resultCode);
        SmsController.getInstance().resetDefaultTooltip();
        refreshTips();
    }
}
