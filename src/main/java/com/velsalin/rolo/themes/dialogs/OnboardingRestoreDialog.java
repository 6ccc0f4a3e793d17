/*
 * Asks whether to restore a backup, showing how many call and SMS log entries it holds and when it
 * was made, and reports the choice through a LoadListener. The constructor only stores these
 * values; onCreate inflates the layout and then wires the views. Restoring dismisses and calls
 * onLoadStart, while skipping needs two taps on the later button because the first one only
 * reveals an alert. Showing goes through SafeActivityDialog, which just logs a warning when the
 * activity is null or finishing.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners.LoadListener;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.util.Utilities;

/**
 * Onboarding restore pop up for restoring calllogs...
 */
public class OnboardingRestoreDialog extends SafeActivityDialog {
    private int smsCount;
    private int callCount;
    private long backupTime;
    /**
     * Becomes true on the first later tap and is never reset, so once the alert has appeared, even
     * if it was closed with its OK button, the next later tap skips the restore.
     */
    private boolean alertShown = false;
    /**
     * May be null; both buttons check it before calling it.
     */
    private LoadListener callback;

    public OnboardingRestoreDialog(Activity activity, int smsCount, int callCount, long backupTime, LoadListener callback) {
        super(activity);
        this.smsCount = smsCount;
        this.callCount = callCount;
        this.backupTime = backupTime;
        this.callback = callback;
    }

    private void setupViews() {
        findViewById(R.id.restore_header_layout).setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", getContext().getTheme()));
        String timestamp = Utilities.formatTimeShort(backupTime);
        String contentText = ApplicationNekt.getAppContext().getString(R.string.restore_popup_content_message);
        // The formatted backup time follows the message after a single space.
        contentText += " " + timestamp;
        ((TextView)findViewById(R.id.restore_dialog_content_text)).setText(contentText);
        ((TextView)findViewById(R.id.restore_call_log_count)).setText(String.valueOf(callCount));
        ((TextView)findViewById(R.id.restore_sms_log_count)).setText(String.valueOf(smsCount));
        ((RoloButton)findViewById(R.id.restore_later_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap only shows the alert; a second tap skips the restore
                if (!alertShown) {
                    showAlertMessage();
                    return;
                } else {
                    dismiss();
                    if (callback != null)
                        callback.onLoadEnd();
                }
            }
        });

        ((RoloButton)findViewById(R.id.restore_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback is told to start loading.
                dismiss();
                if (callback != null)
                    callback.onLoadStart();
            }
        });
    }

    private void showAlertMessage() {
        alertShown = true;
        final FrameLayout alertContainer = ((FrameLayout)findViewById(R.id.alert_message_container));
        alertContainer.setVisibility(View.VISIBLE);
        ((RoloButton)findViewById(R.id.set_confirm_ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the alert and leaves the dialog open, with alertShown still true.
                alertContainer.setVisibility(View.GONE);
                return;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, since every findViewById there looks up views
        // in it.
        setContentView(R.layout.dialog_onboarding_restore);
        setupViews();
        ThemeHelper.applyDialogParams(this);
    }
}
