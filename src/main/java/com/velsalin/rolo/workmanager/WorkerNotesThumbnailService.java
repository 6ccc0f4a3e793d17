/*
 * Downloads missing thumbnail images for the attachments of every reminder summary. For each
 * attachment with a cloud name in its text, the thumbnail path is derived from that name, and its
 * file name is placed in the documents directory. A missing file is downloaded there, and
 * listeners hear of each successful download with status 60.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class WorkerNotesThumbnailService extends Worker {
    public WorkerNotesThumbnailService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Utilities.log(Log.WARN, "###### RWORK Notes Thumbnail");
        ArrayList<ConversationInfo> reminders = com.velsalin.rolo.contacts2.ReminderManager.getInstance().getAllSummaries();
        String s3Name;
        Utilities.log(Log.WARN, "Thumbnail cache service started: " + reminders.size());
        for (ConversationInfo reminder : reminders) {
            ArrayList<IpMessage> ipMsgs = ReminderManager.getInstance().parseAttachments(reminder.getAvatar());
            for (IpMessage ipMsg : ipMsgs) {
                String cloudName = ipMsg.getText();
                // An empty text means there is no cloud name, and the attachment is only logged.
                if (!Utilities.isEmpty2(cloudName)) {

                    s3Name = FileManager.getInstance().getThumbnailPathFor(cloudName);
                    String localName = FileManager.getInstance().getFileNameFromPath(s3Name);
                    String localPath = FileManager.getInstance().getDocumentsFilePath(localName, false);
                    // An empty local path skips the attachment silently. A file that already
                    // exists is not downloaded again, so each thumbnail is fetched only while its
                    // local file is missing.
                    if (!Utilities.isEmpty2(localPath)) {
                        if (!Utilities.isFileExist(localPath)) {
                            boolean result = FileManager.getInstance().downloadFile(s3Name, localPath);
                            Utilities.log(Log.WARN, "Thumbnail download: " + s3Name + "|" + result);
                            if (result) {
                                ReminderManager.getInstance().notifyListeners(reminder.getCreatedAt(), localPath, 60);
                            }
                        } else {
                            Utilities.log(Log.WARN, "Thumbnail already downloaded: " + localPath);
                        }
                    }
                } else {
                    Utilities.log(Log.WARN, "Attention: File not present in cloud.");
                }

            }
        }
        Utilities.log(Log.WARN, "###### RWORK Notes Thumbnail done");
        return Result.SUCCESS;
    }
}
