/*
 * Uploads the photo attachments of notes that the reminder database reports as pending. The notes
 * are first handed to AttachmentManager to prepare and register. Each status-10 attachment then
 * gets up to three upload attempts, counted from its stored retry count, and each attempt uploads
 * both the local file and a resized copy. Success marks the attachment 20, and running out of
 * attempts marks it 30 and shows a failure notification. Each note's attachments are saved and its
 * upload status reported, and finishUploads is called once after all notes.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.velsalin.rolo.Notifications.NotificationHelper;
import com.velsalin.rolo.attachments.AttachmentManager;
import com.velsalin.rolo.cloud.CloudStorageClient;
import com.velsalin.rolo.db.ReminderDatabase;
import com.velsalin.rolo.model.AttachmentEntry;
import com.velsalin.rolo.model.CloudFile;
import com.velsalin.rolo.storage.FileStorage;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class NotesAttachmentService extends IntentService {

    public NotesAttachmentService() {
        super(NotesAttachmentService.class.getName());
    }

    /**
     * Any entry at status 10 or 30 makes this false. A note with a failed attachment therefore
     * does not reach state 2, and an empty list returns true.
     */
    private boolean hasNoPendingAttachments(ArrayList<AttachmentEntry> attachments) {
        for (AttachmentEntry attEntry : attachments) {
            if (attEntry.getStatus() == 10
                    || attEntry.getStatus() == 30) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing at all, not even finishUploads.
        if (intent != null) {
            ArrayList<CloudFile> files = ReminderDatabase.getInstance().getNotesWithPendingAttachments();
            if (files != null && files.size() > 0) {
                AttachmentManager.getInstance().prepareAttachments(files);
                AttachmentManager.getInstance().registerNotes(files);

                for (CloudFile note : files) {
                    ArrayList<AttachmentEntry> attachments = AttachmentManager.getInstance().getAttachments(note.getUuid());
                    if (attachments != null && attachments.size() > 0) {
                        Utilities.log(Log.WARN, "Attachment to upload: " + note.getUuid());
                        int status = 0;
                        String photoUuid = null;
                        for (AttachmentEntry entry : attachments) {
                            if (entry.getStatus() == 10) { // Handle photo upload
                                NotificationHelper.getInstance().showUploadNotification();
                                // Attempts run from the stored retry count up to 2. An entry with
                                // retry count 1 gets attempts i = 1 and 2, and one with 3 gets
                                // none. The retry count is set to i before the result is checked.
                                for (int i = entry.getRetryCount(); i < 3; i++) {
                                    String photoUrl = FileStorage.getInstance().getResizedImagePath(entry.getLocalPath());
                                    String photoThumbUrl = CloudStorageClient.getInstance().upload(entry.getLocalPath(), 4);
                                    String localUrl = CloudStorageClient.getInstance().upload(photoUrl, 4);
                                    Utilities.log(Log.WARN, "Attachment entry uploading: " + i + "|" + photoThumbUrl + "|" + localUrl);
                                    entry.setRetryCount(i);
                                    // Both uploads must return a URL. If either is empty, the next
                                    // attempt repeats both uploads.
                                    if (Utilities.isEmpty(photoThumbUrl) || Utilities.isEmpty(localUrl)) {
                                        continue;
                                    } else {
                                        // The stored remote URL comes from the upload of the local
                                        // path, not of the resized copy.
                                        entry.setRemoteUrl(photoThumbUrl);
                                        entry.setStatus(20);
                                        status = 20;
                                        NotificationHelper.getInstance().hideUploadNotification();
                                        // If image gets uploaded then break
                                        break;
                                    }
                                }

                                // Still 10 here means no attempt succeeded or none ran. The retry
                                // count is set to 3 so later runs make no further attempts for
                                // this entry.
                                if (entry.getStatus() == 10){ // If doesn't work even after multiple retry than fail the note
                                    Utilities.log(Log.WARN, "Attachment upload failed for 3 times.");
                                    entry.setRetryCount(3); // If failed uploading attachement after 3 tries then stop retrying
                                    entry.setStatus(30);
                                    status = 30;
                                    NotificationHelper.getInstance().cancelNotification(7501);
                                    NotificationHelper.getInstance().showUploadFailedNotification(entry, note);
                                }
                                // photoUuid and status keep the values of the last status-10 entry
                                // in the note. If no entry had status 10, they stay null and 0
                                // when passed to clearUpload and updateUploadStatus.
                                photoUuid = entry.getLocalPath();
                            } else {
                                entry.getStatus();
                            }
                        }
                        if (hasNoPendingAttachments(attachments)) {
                            note.setAttachmentState(2);
                        }
                        // Saves every attachment of the note with its new status and retry count,
                        // whether the uploads succeeded or not.
                        ReminderDatabase.getInstance().saveAttachments(attachments, note.getId(), note.getModifiedTime());
                        AttachmentManager.getInstance().clearUpload(photoUuid);
                        AttachmentManager.getInstance().updateUploadStatus(note.getId(), photoUuid, status);
                    }
                }
                AttachmentManager.getInstance().finishUploads();
            }
        }
    }

}
