/*
 * Handles the two buttons of a failed-attachment notification, picked by the integer extra
 * "actionId" with the note in "note_data". Action 691 parses the attachments stored in the note's
 * avatar field, resets each one's type to 0, saves them under the note's creation time, schedules
 * background work and dismisses the notification. Action 692 dismisses the notification and
 * deletes the note.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;

import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.reminder.ReminderManager;

import java.util.ArrayList;

public class AttachmentFailedActionService extends IntentService {

    public AttachmentFailedActionService() {
        super(AttachmentFailedActionService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
                // A missing extra gives -1, which falls to the default branch and does nothing.
                int actionId = intent.getIntExtra("actionId", -1);
                ConversationInfo remoteNote=intent.getParcelableExtra("note_data");
                switch (actionId){
                    // retry the failed attachments
                    case 691:
                        if(remoteNote!=null) {
                            ArrayList<IpMessage> attachments = ReminderManager.getInstance().parseAttachments(remoteNote.getAvatar());
                            for (IpMessage msg : attachments) {
                                msg.setType(0);
                            }

                            com.velsalin.rolo.contacts2.ReminderManager.getInstance().updateAttachments(attachments,remoteNote.getCreatedAt(),1);
                            ReminderManager.getInstance().scheduleBackgroundWork();
                            // Casting the long creation time to int keeps only its low 32 bits;
                            // the delete branch uses the same cast to find the notification.
                            NotificationBuilder.getInstance().cancelNotification((int)remoteNote.getCreatedAt());
                        }
                        break;
                    // delete the note
                    case 692:
                        NotificationBuilder.getInstance().cancelNotification((int)remoteNote.getCreatedAt());
                        com.velsalin.rolo.contacts2.ReminderManager.getInstance().deleteReminder(remoteNote,false);
                        break;
                    default:
                        break;
                }

            }

    }
}
