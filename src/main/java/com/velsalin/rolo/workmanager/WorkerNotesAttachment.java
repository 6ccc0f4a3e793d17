/*
 * Uploads the pending file attachments of scheduled reminders to S3 and records the result on each
 * attachment. Each attachment's type field counts its upload attempts, up to three across all
 * runs. A successful upload stores the file URL in the attachment's text and sets status 20. Once
 * a reminder's attachments are processed, they are written back together with the reminder's
 * version, and listeners are told the outcome of each one that was tried.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.aws.S3Transfer;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class WorkerNotesAttachment extends Worker {

    public WorkerNotesAttachment(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * False while any attachment still has status 10 or 30.
     */
    private boolean allUploaded(ArrayList<IpMessage> messages) {
        for (IpMessage message : messages) {
            if (message.getStatus() == 10 || message.getStatus() == 30) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    @Override
    public Result doWork() {

        Utilities.log(Log.WARN, "###### RWORK Notes attachment");
        ArrayList<ConversationInfo> list = com.velsalin.rolo.contacts2.ReminderManager.getInstance().getScheduledReminders();
        if (list != null && list.size() > 0) {
            ReminderManager.getInstance().refreshPendingAttachments(list);
            ReminderManager.getInstance().notifyPendingAttachments(list);
            for (ConversationInfo ci : list) {
                ArrayList<IpMessage> messages = ReminderManager.getInstance().parseAttachments(ci.getAvatar());
                if (messages != null && messages.size() > 0) {
                    int status = 0;
                    String messageId = null;
                    ArrayList<String> doneIds = new ArrayList<>();
                    ArrayList<Integer> doneStatuses = new ArrayList<>();
                    Utilities.log(Log.WARN, "Attachment to upload: " + ci.getAvatar());
                    for (IpMessage message : messages) {
                        // Only attachments with status 10 and fewer than three attempts are tried.
                        // The retry loop starts at the stored type, so an attachment at type 1
                        // gets attempts 1 and 2 in this run; if both fail, its type becomes 3 and
                        // later runs skip it.
                        if (message.getStatus() == 10 && message.getType() < 3) {
                            NotificationBuilder.getInstance().showUploadInProgress();
                            for (int retryCount = message.getType(); retryCount < 3; retryCount++) {
                                // uploading files
                                String thumbPath = FileManager.getInstance().getThumbnailPathFor(message.getMsgId());
                                // Both the file, whose msg id is used as its path, and its
                                // thumbnail must upload. If either URL is empty, the attempt
                                // counts as failed and both are uploaded again on the next
                                // attempt.
                                String url = S3Transfer.getInstance().upload(message.getMsgId(), 4);
                                String tUrl = S3Transfer.getInstance().upload(thumbPath, 4);
                                String msg = "Attachment entry uploading: " + retryCount + "|" + url + "|" + tUrl;
                                Utilities.log(Log.WARN, msg);
                                message.setType(retryCount);
                                if (Utilities.isEmpty2(url) || Utilities.isEmpty2(tUrl)) {
                                    continue;
                                } else {
                                    message.setText(url);
                                    message.setStatus(20);
                                    status = 20;
                                    NotificationBuilder.getInstance().showUploadCompleted();
                                    break;
                                }
                            }
                            // After the attempts run out, notification 7501 is cancelled and a
                            // failure notice is shown. The attachment's own status stays 10; only
                            // the status passed to listeners is 30.
                            if (message.getStatus() == 10) {
                                String msg = "Attachment upload failed for 3 times.";
                                Utilities.log(Log.WARN, msg);
                                message.setType(3);
                                NotificationBuilder.getInstance().cancelNotification(7501);
                                NotificationBuilder.getInstance().showAttachmentFailed(message, ci);
                                status = 30;
                            }
                            messageId = message.getMsgId();
                            doneIds.add(messageId);
                            doneStatuses.add(status);
                        } else {
                            // for any other status don't do anything
                        }
                    }
                    // the note's version is set to 2 once no attachment is pending or failed
                    if (allUploaded(messages)) {
                        ci.setVersion(2);
                    }
                    // Writing the list back saves the new type counts and URLs, which is what
                    // makes the three-attempt limit span runs.
                    com.velsalin.rolo.contacts2.ReminderManager.getInstance().updateAttachments(messages, ci.getCreatedAt(), ci.getVersion());
                    for (int i = 0; i < doneIds.size(); i++) {
                        ReminderManager.getInstance().removePendingAttachment(doneIds.get(i));
                        ReminderManager.getInstance().notifyListeners(ci.getCreatedAt(), doneIds.get(i), doneStatuses.get(i));
                    }
                }
            }
            // Called once after all reminders, and only when there was at least one scheduled
            // reminder.
            ReminderManager.getInstance().markBackupByUser();
        }
        Utilities.log(Log.WARN, "###### RWORK Notes attachment done");
        return Result.SUCCESS;
    }
}
