package com.velsalin.rolo.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.calendar.CalendarEventSync;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.MessageHeader;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * The notes and reminders operations of BackgroundTask: saving, editing, archiving and deleting
 * notes and reminders in the contact store (contacts2.ReminderManager), reading them for the
 * lists, keeping the picture attached to a note, and a contact's history. Each answers what its
 * callers read back.
 */
class NoteReminderTasks {

    /** Width of the thumbnail kept beside a note's picture. */
    private static final int THUMBNAIL_WIDTH = 240;

    private NoteReminderTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        switch (type) {
            case 82: case 88: case 89: case 90: case 91: case 92: case 100: case 101: case 103: case 106:
            case 144: case 145: case 250: case 821: case 822: case 824: case 825:
            case 230: case 231:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("unchecked")
    static Object run(int type, Object arg, Object arg2) {
        ReminderManager store = ReminderManager.getInstance();
        switch (type) {
            case 88: {
                // a new note or reminder: {values, contact meta} -> {its row id, the meta}
                ArrayList<Object> data = (ArrayList<Object>) arg;
                ContentValues values = (ContentValues) data.get(0);
                long id = store.addNoteOrReminder2(values);
                if (id > 0 && values.getAsInteger("data_type") == 103) {
                    // a reminder also goes to the phone's calendar when the user turned that on; data8 keeps the event
                    long eventId = CalendarEventSync.getInstance().insertEvent(values);
                    if (eventId > 0) {
                        store.updateData8(id, eventId);
                    }
                }
                ArrayList<Object> result = new ArrayList<>();
                result.add(id);
                result.add(data.get(1));
                return result;
            }
            case 89:
            case 145:
                // the text (89) or who it is about (145) of a note or reminder changed
                return store.updateReminder((Long) arg2, (ContentValues) arg);
            case 100:
                // new time (a snooze) or status: the alarm follows the time
                return store.editReminder((Long) arg2, (ContentValues) arg, false);
            case 90:
                return store.deleteReminder((ConversationInfo) arg2, true);
            case 91:
                return store.archiveReminder((ConversationInfo) arg2, true);
            case 92:
                return store.archiveReminder(store.getReminderById((Long) arg2), true);
            case 144: {
                // a note or reminder given up while it was being written
                long id = (Long) arg2;
                com.velsalin.rolo.reminder.ReminderManager.getInstance().cancelAlarm(id);
                return store.deleteFromDb(id);
            }
            case 101:
                return upcomingReminders();
            case 103:
                // the user answered a reminder's notification: the reminders it showed are seen
                store.markReminderAsViewed();
                return null;
            case 250: {
                // {the notes (96) or notes and reminders (97/98) matching, whether any were ever added}
                ConversationInfo filter = (ConversationInfo) arg;
                return filter.getCount() == 96 ? store.getNotesAndFlag(filter) : store.getRemindersAndFlag(filter);
            }
            case 106: {
                String[] paths = (String[]) arg;
                return Utilities.copyFile(new File(paths[0]), new File(paths[1]));
            }
            case 821:
                return keepAttachment((MessageHeader) arg);
            case 822: {
                // the picture attached to a saved note: the note's id is in its ack time
                IpMessage attachment = (IpMessage) arg;
                ArrayList<IpMessage> attachments = new ArrayList<>();
                attachments.add(attachment);
                return store.updateAttachments(attachments, attachment.getAckTime(), 1);
            }
            case 824:
                return com.velsalin.rolo.reminder.ReminderManager.getInstance()
                        .parseAttachments(store.getAttachmentData((Long) arg));
            case 825:
                return retryAttachments((ConversationInfo) arg);
            case 230:
            case 231:
                return callerNotesOrReminders(type, (ConversationInfo) arg);
            case 82: {
                ArrayList<Object> params = (ArrayList<Object>) arg;
                return contactHistory((String) params.get(0), (ArrayList<Section>) params.get(1));
            }
            default:
                return null;
        }
    }

    /**
     * A contact's history for the history screen, newest first: the calls (30) and SMS (31) with
     * its numbers, and its notes (102, by creation) and reminders (103, by due time).
     */
    private static ArrayList<ListEntry> contactHistory(String contactId, ArrayList<Section> numbers) {
        HashSet<String> wanted = new HashSet<>();
        if (numbers != null) {
            for (Section number : numbers) {
                wanted.add(Utilities.normalizeNumber(number.getIdentifier()));
            }
        }
        ArrayList<ListEntry> history = new ArrayList<>();
        ContentResolver resolver = ApplicationNekt.getAppContext().getContentResolver();
        if (PermissionHelper.hasCallLogPermissions()) {
            Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
            while (c != null && c.moveToNext()) {
                String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                if (number == null || !wanted.contains(Utilities.normalizeNumber(number))) {
                    continue;
                }
                ProfileItem call = new ProfileItem();
                call.setCaption(number);
                call.setTimestamp(c.getLong(c.getColumnIndex(CallLog.Calls.DATE)));
                call.setCreatedAt(c.getLong(c.getColumnIndex(CallLog.Calls.DURATION)));
                call.setOwner(Utilities.getCallType(c.getInt(c.getColumnIndex(CallLog.Calls.TYPE))));
                history.add(entry(30, call, call.getTimestamp()));
            }
            if (c != null) {
                c.close();
            }
        }
        if (PermissionHelper.hasReadSmsPermission()) {
            Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, null, null, null, "date DESC");
            while (c != null && c.moveToNext()) {
                String address = c.getString(c.getColumnIndex("address"));
                if (address == null || !wanted.contains(Utilities.normalizeNumber(address))) {
                    continue;
                }
                MessageRecord sms = new MessageRecord();
                sms.setNormalizedAddress(address);
                sms.setAddress(c.getString(c.getColumnIndex("body")));
                sms.setDate(c.getLong(c.getColumnIndex("date")));
                sms.setType(c.getInt(c.getColumnIndex("type")));
                history.add(entry(31, sms, sms.getDate()));
            }
            if (c != null) {
                c.close();
            }
        }
        if (contactId != null) {
            for (ConversationInfo item : ReminderManager.getInstance().findReminders(contactId, 1, 98)) {
                history.add(entry(item.getCount(), item, item.getCount() == 103 ? item.getLastSent() : item.getLastUpdated()));
            }
        }
        Collections.sort(history, new Comparator<ListEntry>() {
            @Override
            public int compare(ListEntry a, ListEntry b) {
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        });
        return history;
    }

    /**
     * The caller overlay's reminders (230) or notes (231) of the caller (the contact in the title,
     * else its number in the tags), 15 from where the page before ended: {the page, how many there are}.
     */
    private static Object[] callerNotesOrReminders(int type, ConversationInfo page) {
        ReminderManager store = ReminderManager.getInstance();
        String number = page.getTags() != null && !page.getTags().isEmpty() ? page.getTags().get(0) : null;
        if (type == 230) {
            return new Object[]{store.fetchRemindersByQuery(page, number, 15), store.countByStatus(page.getTitle(), number)};
        }
        return new Object[]{store.fetchReminders(page, number, 15), store.countByDataId(page.getTitle(), number)};
    }

    private static ListEntry entry(int type, Object payload, long time) {
        ListEntry entry = new ListEntry();
        entry.setPosition(type);
        entry.setPayload(payload);
        entry.setTimestamp(time);
        return entry;
    }

    /** The reminders still to come, to set their alarms again. */
    private static ArrayList<ConversationInfo> upcomingReminders() {
        ConversationInfo filter = new ConversationInfo();
        filter.setStatus(1);
        filter.setCount(97);
        filter.setLastSeen(System.currentTimeMillis());
        return ReminderManager.getInstance().getRemindersFiltered(filter);
    }

    /**
     * Copies the picture picked for a note (title) to the app's documents (sender) with a
     * thumbnail beside it; read when kept, its size in the timestamp.
     */
    private static MessageHeader keepAttachment(MessageHeader info) {
        File source = new File(info.getTitle());
        File target = new File(info.getSender());
        boolean kept = Utilities.copyFile(source, target);
        if (kept) {
            info.setTimestamp(target.length());
            kept = writeThumbnail(target);
        }
        info.setRead(kept);
        return info;
    }

    private static boolean writeThumbnail(File picture) {
        File thumb = new File(FileManager.getInstance().getThumbnailPathFor(picture.getAbsolutePath()));
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getAbsolutePath());
        if (bitmap == null || bitmap.getWidth() == 0) {
            return Utilities.copyFile(picture, thumb);
        }
        int height = Math.max(1, bitmap.getHeight() * THUMBNAIL_WIDTH / bitmap.getWidth());
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            return Bitmap.createScaledBitmap(bitmap, THUMBNAIL_WIDTH, height, true)
                    .compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            Utilities.log(Log.WARN, "Note thumbnail not written: " + e.getMessage());
            return false;
        }
    }

    /** A note's pictures whose upload failed get their three tries back. */
    private static int retryAttachments(ConversationInfo note) {
        ReminderManager store = ReminderManager.getInstance();
        ArrayList<IpMessage> attachments = com.velsalin.rolo.reminder.ReminderManager.getInstance()
                .parseAttachments(store.getAttachmentData(note.getCreatedAt()));
        for (IpMessage attachment : attachments) {
            attachment.setType(0);
        }
        return store.updateAttachments(attachments, note.getCreatedAt(), 1);
    }
}
