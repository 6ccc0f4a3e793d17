/*
 * Shared activity base that, on create and on each resume, shows a blocking dialog when stored
 * preference flags call for one, and that turns stored sync status codes into a bottom snackbar.
 * The snackbar and a floating button work together: translateFab slides the button up while the
 * snackbar shows and back to zero when it is dismissed. A local broadcast receiver, registered in
 * onStart and removed in onStop, shows the stored status again after a backup completes.
 * Permission request 98 is issued on each start, and the result callback issues it again for as
 * long as it is not granted.
 */
package com.velsalin.rolo.ui.activities;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.NoteDraftManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.util.Utilities;

/**
 * Base activity with code shared by activities, such as the sync status snackbar and blocking popups.
 */
public class SyncResultActivity extends android.support.v7.app.AppCompatActivity implements LifecycleListener {
    /**
     * Last snackbar built by showSyncStatus; the OK action dismisses whichever snackbar this field
     * holds at the moment it is clicked.
     */
    private Snackbar snackbar;
    /**
     * Duration in milliseconds and start delay used for every fab translation animation.
     */
    private int animDuration = 400;
    private int animStartDelay = 0;
    /**
     * Floating button moved by translateFab; it is looked up from R.id.fab whenever this field is
     * still null.
     */
    public View fab = null;
    /**
     * Set right after the install-id dialog is shown, so later onCreate and onResume checks don't
     * open further copies of it.
     */
    public boolean popupShowing = false;
    /**
     * Pixel lift applied to the fab at once, before onShown reports the snackbar's real height.
     */
    private int snackbarOffset = 94;
    /**
     * Extra distance added to the snackbar height when the fab is raised in onShown.
     */
    private int fabTranslation = 0;
    int fabBaseOffset = 234;

    /**
     * Shows the dialog built from the fake_payment strings, which can't be closed by touching
     * outside. Its DialogCallback cancel path stores KEY_PAYMENT_FAILED_POPUP_ALREADY_SHOWN, which
     * makes onRefresh return false from then on, and both closing routes finish the activity.
     */
    private  void onReload(){
        MessageDialog errorDialog=new MessageDialog(this, 50, getString(R.string.fake_payment_dialog_title),
                getString(R.string.fake_payment_failed_msg), new DialogCallback() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onCancel() {
                // Storing this flag is what stops onCreate and onResume from showing the dialog
                // again.
                AppPreferences.putBoolean("KEY_PAYMENT_FAILED_POPUP_ALREADY_SHOWN",true);
                finish();
            }
        });
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog directly, such as with back, also ends the activity.
                finish();
            }
        });

        errorDialog.show();
    }

    /**
     * True only when the invalid-install-id preference reads true. This check runs before the
     * payment check in onCreate and onResume, so it wins when both flags are set.
     */
    private boolean isInstallIdPopupShown() {
        boolean isPopupShown=false;
        boolean isInstallIdPopupShown=AppPreferences.getBoolean3("isInvalidInstallIdPopupDisplay");

        if (isInstallIdPopupShown) {
            isPopupShown = true;
        }
        return  isPopupShown;
    }

    /**
     * Decides whether onReload's dialog is due. It returns false once the already-shown flag is
     * stored and otherwise returns the stored verification-failed flag.
     */
    private boolean onRefresh
            () {
        if (AppPreferences.getBoolean2("KEY_PAYMENT_FAILED_POPUP_ALREADY_SHOWN",false)){
            return false;
        }
        boolean isPayment=AppPreferences.getBoolean3("KEY_PAYMENT_VERFICATION_FAILED");
        return isPayment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // At most one dialog per call, with the install-id dialog taking priority over the payment
        // dialog.
        if (isInstallIdPopupShown()){
            showInvalidInstallIdDialog();
        }else if(onRefresh()){
            onReload();

        }
    }


    /**
     * Maps a sync status code to a message and shows it in an indefinite snackbar over
     * R.id.coordinatorLayout. It returns without showing anything when that layout is absent or
     * the status is -1. For example, codes 2, 3 and 4 all show the sync-working message, and 0 and
     * 7 both show success.
     */
    public void showSyncStatus(int status) {
        View coordinatorLayout = findViewById(R.id.coordinatorLayout);
        String statusText = "";
        if (coordinatorLayout == null) {
            return;
        }

        // Unknown statuses still show the snackbar, with empty text
        switch (status){
            case -1:
                return;
            case 0:
            case 7:
                statusText = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_success_message);
                break;
            case 1:
                statusText = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_failure_internet_error);
                break;
            case 6:
                statusText = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_failure_sync_settings);
                break;
            case 5:
                statusText = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_failure_internal_error);
                break;
            case 2:
            case 3:
            case 4:
                statusText = ApplicationNekt.getAppContext().getResources().getString(R.string.rolo_sync_failure_working);
                break;
            case 10:
                statusText = ApplicationNekt.getAppContext().getResources().getString(R.string.feedback_error_message);
                break;
            default:
                break;
        }

        // LENGTH_INDEFINITE keeps the snackbar up until the OK action or another dismissal; the
        // text goes through Html.fromHtml, so the string resources may carry markup.
        snackbar = Snackbar.make(coordinatorLayout, Html.fromHtml(statusText), Snackbar.LENGTH_INDEFINITE);

        final View snackbarView = snackbar.getView();
        TextView snackbarTextView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        // Allows up to five lines of status text.
        snackbarTextView.setMaxLines(5);
        snackbarTextView.setTextColor(Utilities.getColor2(R.color.snackbar_text_color));
        snackbarView.setBackgroundColor(Utilities.getColor2(R.color.snackbar_background));
        snackbar.setActionTextColor(Utilities.getColor2(R.color.snackbar_button_text_color));
        snackbar.setAction(getResources().getString(R.string.ok_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        snackbar.addCallback(new Snackbar.Callback() {

            @Override
            public void onShown(Snackbar x) {
                super.onShown(x);
                // Raises the fab by the measured snackbar height plus fabTranslation; with a 150
                // px snackbar and fabTranslation 0, the fab ends at translationY -150.
                translateFab(-(snackbarView.getHeight()+fabTranslation));
            }

            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                // Any dismissal, including one from the OK action, returns the fab to its resting
                // position.
                translateFab(0);
            }
        });
        // A provisional lift to -94 px starts right away, because the real height is only known
        // once onShown fires.
        translateFab(-snackbarOffset);
        snackbar.show();

    }

    /**
     * LifecycleListener callbacks are accepted but ignored by this base activity.
     */
    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onError(String errorMessage) {

    }

    @Override
    public void onComplete() {

    }
    /**
     * Animates the fab to an absolute translationY of move pixels, not by a relative amount, so a
     * call with 0 restores the resting position. It does nothing when the layout has no R.id.fab.
     */
    public void translateFab(int move) {
        if (fab == null) {
            fab = findViewById(R.id.fab);
        }
        if (fab == null) {
            return;
        }
        Float translationY = (float) move;

        ObjectAnimator mover = ObjectAnimator.ofFloat(fab, View.TRANSLATION_Y, translationY);
        mover.setDuration(animDuration).setStartDelay(animStartDelay);
        mover.start();
    }

    @Override
    protected void onDestroy() {
        // Clears the is_showing_popup preference when this activity is destroyed.
        AppPreferences.remove("is_showing_popup");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flushes any pending note edit draft each time the activity leaves the foreground.
        NoteDraftManager.getInstance().flushEditDraft();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is logged before it is handled.
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, this);
        // For request 98, a result that leaves the permissions missing triggers a fresh request,
        // so the prompt repeats until hasPermissionsFor(98) reports true. Other codes get the
        // default handling.
        if (requestCode == 98) {
            if (PermissionManager.getInstance().hasPermissionsFor(98))
                return;
            PermissionManager.getInstance().requestPermissions((Object) this, 98);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same dialog check as onCreate, repeated so that flags stored while the activity was in
        // the background are acted on when it returns.
        if (isInstallIdPopupShown()){
            showInvalidInstallIdDialog();
        }else if(onRefresh()){
            onReload();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_backup_completed");
        // Registered here and removed in onStop, so backup notifications reach the activity only
        // while it is started.
        LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).registerReceiver(backupReceiver, filter);
        // Request 98 is issued on every start, not only the first.
        PermissionManager.getInstance().requestPermissions((Object) this, 98);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).unregisterReceiver(backupReceiver);
    }

    /**
     * Reacts only to action_backup_completed intents, by showing whatever status code is stored in
     * preferences.
     */
    private BroadcastReceiver backupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("action_backup_completed".equals(action)) {
                    showStoredSyncStatus();
                }
            }
        }
    };

    /**
     * Reads the snackbarStatus preference: code 11 shows a feedback-success toast instead of a
     * snackbar, and any other code goes to showSyncStatus. isSnackbarStatusShown is reset to 0
     * whichever path ran.
     */
    public void showStoredSyncStatus() {
        int status = AppPreferences.getInt2("snackbarStatus");
        if (status == 11) {
            Utilities.showToast((Context) this, getResources().getString(R.string.feedback_success_message_toast));
        } else {
            showSyncStatus(status);
        }
        AppPreferences.putInt("isSnackbarStatusShown", 0);
    }



    /**
     * Guarded by popupShowing, which is set right after show, so repeated calls don't stack
     * dialogs; outside touches are disabled.
     */
    public void showInvalidInstallIdDialog() {
        if (popupShowing) {
            return;
        }
        MessageDialog errorDialog = new MessageDialog(this, 15,
                getString(R.string.rolo_sync_failure_install_id_invalid_title),
                getString(R.string.rolo_sync_failure_install_id_invalid_message_1),
                new DialogCallback() {
                    @Override
                    public void onAccept() {
                    }

                    @Override
                    public void onCancel() {
                        // This callback resets the stored install id, opens ActivityOnboardingV2
                        // and finishes the current activity.
                        SyncManager.getInstance().resetInstallId();
                        final Intent intent = new Intent(SyncResultActivity.this, ActivityOnboardingV2.class);
                        startActivity(intent);
                        finish();
                    }
                });

        errorDialog.setCanceledOnTouchOutside(false);
        // The second message string is passed as HTML content alongside the plain first message.
        errorDialog.setHtmlContent(getString(R.string.rolo_sync_failure_install_id_invalid_message_2));
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Cancelling the dialog directly finishes the activity without resetting the
                // install id.
                finish();
            }
        });

        errorDialog.show();
        popupShowing = true;
    }


}
