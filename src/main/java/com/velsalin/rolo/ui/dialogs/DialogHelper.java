/*
 * Stateless helper that builds and shows the app's dialogs for a given activity, each method
 * creating one fresh dialog and showing it at once. showMessageDialog and showUpgradeDialog wire
 * MessageDialog callbacks to caller listeners and skip a null listener. The name and signature
 * dialogs cast the passed activity to NameListener or SignatureListener, so those activities must
 * implement the matching interface.
 */
package com.velsalin.rolo.ui.dialogs;

import android.app.Activity;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.themes.dialogs.ContactDetailDialog;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.NetworkPreferenceDialog;
import com.velsalin.rolo.themes.dialogs.OnboardingRestoreDialog;
import com.velsalin.rolo.themes.dialogs.SimConfigDialog;
import com.velsalin.rolo.themes.dialogs.SimSelectionDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.activities.ActivityMessageSettings;
import com.velsalin.rolo.ui.activities.ActivityPostResp;

public class DialogHelper {

    /**
     * Maps a status code to message text: 88 and 90 share one message, 89, 91, 92 and 93 each have
     * their own, and any other code yields null.
     */
    private String resolveSyncMessage(int status) {
        String statusText = null;
        switch (status) {
            case 88:
            case 90:
                statusText = ApplicationNekt.getAppContext().getString(R.string.info_msg_new_user_try_to_restore_click);
                break;
            case 89:
                statusText = ApplicationNekt.getAppContext().getString(R.string.info_msg_try_restore_cancel_by_user);
                break;
            case 91:
                statusText = ApplicationNekt.getAppContext().getString(R.string.info_msg_connection_version_incompat);
                break;
            case 92:
                statusText = ApplicationNekt.getAppContext().getString(R.string.info_msg_connection_retry_after_disconnect);
                break;
            case 93:
                statusText = ApplicationNekt.getAppContext().getString(R.string.info_msg_connection_retry_after_reject);
                break;
            default:
                break;
        }

        return statusText;
    }

    /**
     * Shows the mapped text with no title, so an unmapped code produces a dialog with a null
     * message. Only the callback's cancel path notifies the listener.
     */
    public void showMessageDialog(int msg, Activity activity, final Listeners.ClickListener listener) {
        String messageText = resolveSyncMessage(msg);
        MessageDialog googleAccountDialog = new MessageDialog(activity, 23,
                null, messageText,
                new DialogCallback() {
                    @Override
                    public void onAccept() {
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null)
                            listener.onClick();
                    }
                });
        googleAccountDialog.show();
    }

    /**
     * Both cancel routes are turned off, so back and outside touches can't close this dialog;
     * closing is left to OnboardingRestoreDialog itself.
     */
    public void showCountdownDialog(Activity activity, int req, int msg, long timeout, Listeners.LoadListener listener) {
        OnboardingRestoreDialog dialog = new OnboardingRestoreDialog(activity, req, msg, timeout, listener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows SimConfigDialog; showConfirmDialog takes the same arguments but shows
     * SimSelectionDialog.
     */
    public void showOptionDialog(Activity activity, int type, OptionListener listener) {
        SimConfigDialog dialog = new SimConfigDialog(activity, type, listener);
        dialog.show();
    }

    /**
     * NetworkPreferenceDialog may be closed with an outside touch.
     */
    public void showTextDialog(Activity activity, Listeners.ScrollListener listener) {
        NetworkPreferenceDialog dialog = new NetworkPreferenceDialog(activity, listener);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Accept calls onSyncEnd and cancel calls onSyncStart on the listener, each skipped when the
     * listener is null.
     */
    public void showUpgradeDialog(Activity activity, final Listeners.SyncListener listener) {
        MessageDialog googleAccountDialog = new MessageDialog(activity, 22,
                null, activity.getString(R.string.info_msg_try_need_to_upgrade),
                new DialogCallback() {
                    @Override
                    public void onAccept() {
                        if (listener != null)
                            listener.onSyncEnd();
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null)
                            listener.onSyncStart();
                    }
                });
        googleAccountDialog.show();
    }


    /**
     * Detail dialog without a dismiss listener; showDetailDialogWithListener passes one through to
     * ContactDetailDialog.
     */
    public void showDetailDialog(Activity activity, Publication publication) {
        ContactDetailDialog dialog = new ContactDetailDialog(activity, publication);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void showDetailDialogWithListener(Activity activity, Publication publication, Listeners.DismissListener listener) {
        ContactDetailDialog dialog = new ContactDetailDialog(activity, publication, listener);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The activity must implement NameListener because NameDialog casts it; syncEnabled controls
     * whether a changed name is also submitted.
     */
    public void showNameDialog(Activity activity, String title, boolean syncEnabled) {
        NameDialog dialog = new NameDialog(activity, title, syncEnabled);
        dialog.show();
    }

    /**
     * The activity must implement SignatureListener for SignatureDialog's cast to succeed.
     */
    public void showSignatureDialog(ActivityMessageSettings activity) {
        SignatureDialog dialog = new SignatureDialog(activity);
        dialog.show();
    }

    /**
     * PrivacyConfigDialog receives the ActivityPostResp and the isPublic flag unchanged.
     */
    public void showPostResponseDialog(final ActivityPostResp response, boolean isPublic) {
        PrivacyConfigDialog dialog = new PrivacyConfigDialog(response, isPublic);
        dialog.show();
    }

    public void showConfirmDialog(Activity activity, int type, OptionListener listener) {
        SimSelectionDialog dialog = new SimSelectionDialog(activity, type, listener);
        dialog.show();
    }
}
