/*
 * Opens note-reminder, snooze and delete-confirmation dialogs for a conversation and routes their
 * results. showWaitDialog stores the caller's callback and builds innerCallback, which sends
 * results through handleResult; result code 88 records the id from the result list and, when
 * passThrough is set, stops there instead of reaching the callback. The flag set through
 * setCancelable is applied as the selected state of each new NoteReminderDialog. Creating an
 * instance flushes all drafts held by NoteDraftManager.
 */
package com.velsalin.rolo.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactMeta;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.reminder.NoteDraftManager;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.NoteReminderDialog;
import com.velsalin.rolo.themes.dialogs.SnoozeDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.support.ConfirmListener;

import java.util.ArrayList;

public class DialogHelper2 {
    private boolean passThrough = false;
    private boolean cancelable = false;
    private boolean enabled = false;
    private boolean active = false;

    private long startTime = 0;
    private long resultId;

    private int pendingType = -1;
    private int pendingId = -1;
    private String message = null;

    public ResultCallback innerCallback = null;
    public ResultCallback callback = null;

    /**
     * For code 88 a non-null result must be a list with a Long id at index 0 and a ContactMeta at
     * index 1, or the casts throw ClassCastException; the id is kept in resultId. Every other
     * code, and code 88 when passThrough is false, goes on to callback if one is set.
     */
    private void handleResult(Object result, int resultCode) {
        if (resultCode == 88) {
            if (result != null) {
                ArrayList<Object> results = (ArrayList<Object>) result;
                Long id = (Long) results.get(0);
                ContactMeta meta = (ContactMeta) results.get(1);
                if (meta != null && meta.getRank() == 103 && meta.isBlocked()) {
                    meta.isStarred();
                }
                resultId = id;
            }

            if (passThrough) {
                return;
            }
        }

        if (callback != null) {
            callback.onResult(result, resultCode);
        }
    }

    public DialogHelper2() {
        NoteDraftManager.getInstance().flushAllDrafts();
    }

    /**
     * The callback goes straight to the dialog, so neither this.callback nor handleResult is
     * involved; note is passed on as given and may be empty.
     */
    public void showDialog(final Activity activity, final ConversationInfo contact, final ContactItem cachedMeta, final ResultCallback callback, String... note) {
        NoteReminderDialog dialog = new NoteReminderDialog(activity, contact, cachedMeta, callback, note);
        dialog.setSelected(cancelable);
        dialog.show();
    }

    public void showWaitDialog(final Activity activity, final ConversationInfo contact, ResultCallback callback) {
        this.callback = callback;

        innerCallback = new ResultCallback() {
            @Override
            public void onResult(Object result, int resultCode) {
                handleResult(result, resultCode);
            }
        };

        // The snooze dialog is built around the conversation's creation time, and cancelling or
        // dismissing it finishes the host activity, so closing the dialog in any way also closes
        // that activity.
        long callTime = contact.getCreatedAt();
        SnoozeDialog dialog = new SnoozeDialog(activity, callTime);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.finish();
            }
        });

        dialog.show();
    }

    /**
     * Shows a MessageDialog with the confirm_note_reminder_delete text and reports the user's
     * choice to confirmListener.
     */
    public void showDeleteConfirm(final Activity activity, final String message, final ConfirmListener confirmListener) {

        MessageDialog msgDialog = new MessageDialog(activity, 17, null, activity.getString(R.string.confirm_note_reminder_delete), new DialogCallback() {
            @Override
            public void onAccept() {
                confirmListener.onCancel();
            }

            @Override
            public void onCancel() {
                confirmListener.onConfirm();
            }
        });

        msgDialog.show();
    }

    /**
     * Affects only dialogs opened by showDialog after this call.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}
