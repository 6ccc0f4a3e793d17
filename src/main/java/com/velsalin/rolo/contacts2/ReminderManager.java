/*
 * Stores and reads reminder and note rows in one shared user-data table through the
 * ContactDatabase singleton, and turns cursor rows into ConversationInfo objects. Callers reach it
 * through getInstance, which also fills the static database handle and install id that every other
 * method uses. Writes run inside beginTransactionSafely/commitTransaction pairs, and the commit
 * sits in a finally block, so it runs even when the write throws. After a write, alarm scheduling,
 * calendar sync and the notify service run outside the transaction. Reads share a few row builders
 * that differ in how they treat a contact id the cache cannot resolve.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.calendar.CalendarEventSync;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderManager {

    /**
     * Shared singleton, created lazily by getInstance.
     */
    private static ReminderManager instance;
    /**
     * Database handle shared by every instance method; it is null until getInstance has run at
     * least once.
     */
    private static ContactDatabase db;
    /**
     * Install id read from preferences; the code below only assigns it.
     */
    private static String installId;

    protected ReminderManager() {}

    /**
     * Each static is checked separately on every call, so a database handle or install id that was
     * still null on an earlier call is filled in on a later one.
     */
    public static ReminderManager getInstance() {
        if (instance == null) {
            instance = new ReminderManager();
        }
        if (db == null) {
            db = ContactDatabase.getInstance();
        }

        if (installId == null) {
            installId = AppPreferences.getString2("installid");
        }
        return instance;
    }



    /**
     * Fills the remaining fields from a row already positioned by the caller. It reads
     * update_time, data2, data3, data13, data9, data15, data7, data1/data6, data_type, blob_text,
     * status and data14, plus data10/data11 for data_type 102.
     */
    private void populateFromCursor(ConversationInfo reminder, Cursor cursor) {
        // Populate the rest of the fields except createdId,targetId and titles;
        int stampIdx = cursor.getColumnIndex("update_time");
        reminder.setLastRead(cursor.getLong(stampIdx));
        stampIdx = cursor.getColumnIndex("data2");
        reminder.setLastUpdated(cursor.getLong(stampIdx));
        stampIdx = cursor.getColumnIndex("data3");
        long reminderTime = cursor.getLong(stampIdx);
        reminder.setLastSent(reminderTime);
        long now = System.currentTimeMillis();
        // Priority is 1 when the data3 time falls today or later. For example, a time two hours
        // from now gives 1, and one from this morning also gives 1 because DateUtils.isToday
        // matches it. A time from yesterday gives 0.
        reminder.setPriority((DateUtils.isToday(reminderTime) || reminderTime > now) ? 1 : 0);

        stampIdx = cursor.getColumnIndex("data13");
        reminder.setKind(cursor.getInt(stampIdx));
        stampIdx = cursor.getColumnIndex("data9");
        reminder.setUnreadCount(cursor.getInt(stampIdx));
        int hasPayloadIdx = cursor.getColumnIndex("data15");
        reminder.setMark(cursor.getString(hasPayloadIdx));
        String str = cursor.getString(cursor.getColumnIndex("data7"));
        // A null or empty data7 counts as 0. Any other value is parsed as an integer, and a
        // nonzero result switches the subtitle source from data1 to data6.
        int isOnMeIdx = !Utilities.isEmpty2(str) ? Integer.parseInt(str) : 0;
        if (isOnMeIdx == 0) {
            reminder.setSubtitle(cursor.getString(cursor.getColumnIndex("data1")));
        } else {
            reminder.setSubtitle(cursor.getString(cursor.getColumnIndex("data6")));
        }
        reminder.setCount(cursor.getInt(cursor.getColumnIndex("data_type")));

        String blobText = cursor.getString(cursor.getColumnIndex("blob_text"));
        // Only the installid key of the JSON in blob_text is used, and it becomes the caption. A
        // parse error is printed and leaves the caption unset.
        if (!Utilities.isEmpty2(blobText)) {
            try {
                JSONObject object = new JSONObject(blobText);
                if (object.has("installid")) {
                    reminder.setCaption(object.getString("installid"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stampIdx = cursor.getColumnIndex("status");
        reminder.setStatus(cursor.getInt(stampIdx));
        stampIdx = cursor.getColumnIndex("data14");
        reminder.setLevel(cursor.getInt(stampIdx));
        stampIdx = cursor.getColumnIndex("data15");
        reminder.setMark(cursor.getString(stampIdx));
        if (reminder.getCount() == 102) {
            //avatar is used here to store attachments
            stampIdx = cursor.getColumnIndex("data10");
            // Cursor.getColumnIndex returns -1 for a column the query did not select. The guard
            // skips the field instead of reading column -1.
            if (stampIdx != -1) reminder.setAvatar(cursor.getString(stampIdx));
            stampIdx = cursor.getColumnIndex("data11");
            if (stampIdx != -1) reminder.setVersion(cursor.getInt(stampIdx));

        }

    }

    /**
     * Silently skips null or empty strings and a null list, so callers can pass raw cursor values.
     */
    private void addIfNotEmpty(ArrayList<String> contacts, String contact) {
        if (!Utilities.isEmpty2(contact) && contacts != null) {
            contacts.add(contact);
        }
    }

    /**
     * Whether the given edit has to be marked for delivery (data11 = 1).
     */
    private boolean shouldFire(ContentValues values, long id) {
        // The flag is only set when data9 is 1. When data7 is 0, it needs data13, and the update
        // fires only if data13 is 2 or 3 or differs from the stored kind, and it also carries a
        // nonzero data3 or any data1. For example, data9=1, data7=0, data13=3, data3=1700000000000
        // gives true. When data7 is absent or nonzero, only status -1 fires.
        boolean flag = false;
        if (values.containsKey("data9") && values.getAsInteger("data9") == 1) {
            if (values.containsKey("data7") && values.getAsInteger("data7") == 0) {
                // The stored row is read before the update is written, so the comparison sees the
                // old data13 kind.
                ConversationInfo reminder = getReminderById(id);
                if (values.containsKey("data13")) {
                    if (values.getAsInteger("data13") != 3 &&
                            values.getAsInteger("data13") != 2 &&
                            (reminder == null || reminder.getKind() == values.getAsInteger("data13"))) {
                        return false;
                    }
                    if ((values.containsKey("data3") && values.getAsLong("data3") != 0) || values.containsKey("data1")) {
                        flag = true;
                    }
                }
            } else if (values.containsKey("status") && values.getAsInteger("status") == -1) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Maps a row directly, with no contact lookup. Unlike buildReminderWithContact it never
     * returns null, and it keeps data1 as the subtitle and data10 as the preview.
     */
    private ConversationInfo buildReminder(Cursor cursor) {
        ConversationInfo reminder = new ConversationInfo();
        int colIndex = cursor.getColumnIndex("user_dataid");
        reminder.setCreatedAt(cursor.getInt(colIndex));
        colIndex = cursor.getColumnIndex("ctcid");
        reminder.setTitle(cursor.getString(colIndex));
        colIndex = cursor.getColumnIndex("data1");
        reminder.setSubtitle(cursor.getString(colIndex));
        colIndex = cursor.getColumnIndex("update_time");
        reminder.setLastRead(cursor.getLong(colIndex));
        colIndex = cursor.getColumnIndex("data2");
        reminder.setLastUpdated(cursor.getLong(colIndex));
        colIndex = cursor.getColumnIndex("data3");
        reminder.setLastSent(cursor.getLong(colIndex));
        colIndex = cursor.getColumnIndex("data10");
        reminder.setPreview(cursor.getString(colIndex));
        colIndex = cursor.getColumnIndex("data9");
        reminder.setUnreadCount(cursor.getInt(colIndex));
        colIndex = cursor.getColumnIndex("data11");
        reminder.setReadCount(cursor.getInt(colIndex));
        colIndex = cursor.getColumnIndex("data_type");
        reminder.setCount(cursor.getInt(colIndex));
        colIndex = cursor.getColumnIndex("data12");
        reminder.setPhotoUrl(cursor.getString(colIndex));
        colIndex = cursor.getColumnIndex("data13");
        reminder.setKind(cursor.getInt(colIndex));
        colIndex = cursor.getColumnIndex("status");
        reminder.setStatus(cursor.getInt(colIndex));
        colIndex = cursor.getColumnIndex("data14");
        reminder.setLevel(cursor.getInt(colIndex));
        colIndex = cursor.getColumnIndex("data15");
        reminder.setMark(cursor.getString(colIndex));
        return reminder;
    }

    /**
     * Returns null when the row has a contact id the ContactCache cannot resolve. Every caller
     * skips nulls, so such rows drop out of result lists. A row with no contact id instead keeps
     * its data4 value as the only tag.
     */
    private ConversationInfo buildReminderWithContact(Cursor cursor) {
        ConversationInfo reminder = new ConversationInfo();
        int colIndex = cursor.getColumnIndex("user_dataid");
        reminder.setCreatedAt(cursor.getInt(colIndex));
        colIndex = cursor.getColumnIndex("ctcid");
        String ctcId = cursor.getString(colIndex);
        ArrayList<String> contacts = new ArrayList<>();
        ArrayList<ContactItem> items = new ArrayList<>(0);
        ContactItem item = null;
        if (!Utilities.isEmpty2(ctcId)) {
            item = ContactCache.getInstance().getContactById(ctcId);
            if (item != null) {
                items.add(item);
            }else {
                logMessage("---> PANIC abort constructing object from cursor");
                return null;
            }
        } else {
            colIndex = cursor.getColumnIndex("data4");
            addIfNotEmpty(contacts, cursor.getString(colIndex));
        }
        reminder.setTitle(ctcId);
        reminder.setItems(items);
        reminder.setTags(contacts);
        populateFromCursor(reminder, cursor);
        return reminder;
    }


    /**
     * Looks up a row by its data12 identifier and uses only the first match. It returns null when
     * the cursor is null or empty.
     */
    private ConversationInfo getByIdentifier(String identifier) {
        Cursor cursor = db.queryReminderByData12(identifier);
        ConversationInfo reminder = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                reminder = buildReminder(cursor);
            }
            cursor.close();
        }
        return reminder;
    }


    private void logMessage(String message) {
        Utilities.log(5, "---> NoteRemDbMgr: " + message);
    }



    /**
     * Reads the first column of the first row of the count query. It returns 0 when the cursor is
     * null or empty.
     */
    public int countByCtcid(String type, String id) {
        Cursor cursor = db.countRemindersForContact(type, id);
        int count = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }


    /**
     * Serialises the attachment list and stores it in data10. A version of -1 leaves data11
     * untouched, and any other value overwrites it. The return value is the updated row count from
     * the database, not from a transaction.
     */
    public int updateAttachments(ArrayList<IpMessage> messages, long id, int version) {
        String json = com.velsalin.rolo.reminder.ReminderManager.getInstance().attachmentsToJson(messages);
        ContentValues values = new ContentValues();
        values.put("data10", json);
        if (version != -1) {
            values.put("data11", version);
        }
        values.put("update_time", System.currentTimeMillis());
        int count = db.updateUserDataRowById(id, values);
        Utilities.log(5, "updateAttachmentToNote: " + count + "|" + json);
        return count;
    }

    /**
     * Writes the values without shouldFire, so the delivery flag data11 is left as the caller set
     * it. The id it was given is returned whether or not a row matched.
     */
    public long editReminder(long reminderId, ContentValues values, boolean isdeleted) {
        if (reminderId == 0 && values == null) {
            return 0;
        }
        int matched_item_count = 0;
        // The commit is in finally, so an exception thrown by the update is only logged and
        // matched_item_count stays 0.
        db.beginTransactionSafely();
        try {
            matched_item_count = db.updateUserDataRowById(reminderId, values);
        } catch (Exception ex) {
            Utilities.log(5, "Exception in editReminder- " + ex.getLocalizedMessage());
        } finally {
            db.commitTransaction();
        }
        // An alarm is scheduled only after a matched update with a nonzero data3, and only when
        // isdeleted is false. Deletions pass true, so a status change never re-arms an alarm.
        if (matched_item_count > 0 && values.containsKey("data3") && values.getAsLong("data3") != 0) {
            if (!isdeleted) {
                com.velsalin.rolo.reminder.ReminderManager.getInstance().scheduleAlarm(reminderId, values.getAsLong("data3"));
            }
        }
        return reminderId;
    }

    /**
     * Upserts by the data12 identifier. An existing row is updated through updateReminder, which
     * can mark it for delivery and reschedule its alarm, and its id is returned. Otherwise the
     * values go through addNoteOrReminder2. It returns 0 when the values or the identifier are
     * null.
     */
    public long insertOrUpdateByIdentifier(ContentValues values) {
        if (values != null) {
            String identifier = values.getAsString("data12");
            if (identifier != null) {
                ConversationInfo reminder = getByIdentifier(identifier);
                if (reminder != null) {
                    updateReminder(reminder.getCreatedAt(), values);
                    return reminder.getCreatedAt();
                } else {
                    return addNoteOrReminder2(values);
                }
            } else {
                Utilities.log(5, "For insert/update the Reminder by Remote Action: must send reminders Identifier");
            }
        } else {
            Utilities.log(5, "insertOrUpdateTheReminderByIdentifier() : Content values is null");
        }
        return 0L;
    }

    /**
     * Unlike addNoteOrReminder2, this inserts without checking the contact. It returns 0 for null
     * or empty values, and -1 if the insert throws before an id is assigned.
     */
    public long addAutoReminder(ContentValues values, boolean createAlarm) {
        long reminderId = -1;
        if (values != null && values.size() != 0) {
            db.beginTransactionSafely();
            try {
                reminderId = db.insertUserDataRow(values);
                if (createAlarm) {
                    com.velsalin.rolo.reminder.ReminderManager.getInstance().scheduleAlarm(reminderId, values.getAsLong("data3"));
                    // The value 10 in isRemindersAdded is the marker that getRemindersAndFlag
                    // checks. It is written once and skipped when already set.
                    int oldValue = SettingsDao.getInstance().getIntOrDefault("isRemindersAdded", -1);
                    if (oldValue != 10) {
                        SettingsDao.getInstance().putInt("isRemindersAdded", 10);
                    }
                }
            } catch (Exception ex) {
                logMessage("Exception adding auto reminder: " + ex.getMessage());
            } finally {
                db.commitTransaction();
                logMessage("Auto reminder added: " + reminderId + (createAlarm ? " with alarm" : ""));
            }
            return reminderId;
        }
        return 0L;
    }

    public ConversationInfo getReminder(long reminderId) {
        return db.readReminderById(reminderId);
    }


    /**
     * Before the query, this runs a one-time status migration. The gate is an app versionCode of
     * at least 193 plus a preference flag, and the flag is set after migratePastRemindersAsViewed
     * runs. Any exception while reading the package info is logged, and the query still proceeds.
     */
    public ArrayList<ConversationInfo> getReminders(ConversationInfo reminder) {

        boolean reminderNewStatusMigrated = false;

        try {

            int version_code = ApplicationNekt.getAppContext().getPackageManager().getPackageInfo(ApplicationNekt.getAppContext().getPackageName(), 0).versionCode;

            if (version_code >= 193) {

                reminderNewStatusMigrated = AppPreferences.getBoolean3("reminder_new_status_migration");

                if(!reminderNewStatusMigrated) {

                    Utilities.log(5, "Reminder new status migration");
                    migratePastRemindersAsViewed();
                    AppPreferences.putBoolean("reminder_new_status_migration", true);
                }
            }

        } catch (Exception e) {

            Utilities.log(5, "Exception while getting version code for reminder new status migration: "+e.getMessage());
        }


        ArrayList<ConversationInfo> reminders = new ArrayList<>();
        // A null filter returns an empty list, but only after the migration step above has had its
        // chance to run.
        if (reminder == null) {
            return reminders;
        }
        String caption = null;
        if (reminder.getTitle() != null) {
            caption = reminder.getTitle();
        }
        int status = reminder.getStatus();
        long stamp1 = reminder.getLastSeen();
        long stamp2 = reminder.getLastModified();
        ConversationInfo reminder1;
        // The filter fields are reused as query arguments: title as the contact id, status,
        // lastSeen as the lower time bound and lastModified as the upper one.
        Cursor cursor = db.queryUserData103Range(caption, status, stamp1, stamp2);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reminder1 = buildReminderWithContact(cursor);
                if (reminder1 != null) {
                    reminders.add(reminder1);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return reminders;
    }

    /**
     * Fetches up to {@code limit} reminders; when fewer than 15 were found for status 3,
     * the rest is filled with active ones.
     */
    public ArrayList<ConversationInfo> fetchReminders(ConversationInfo reminder, String ctcid, int limit) {
        ArrayList<ConversationInfo> rems = new ArrayList<ConversationInfo>();
        Cursor cursor = db.queryUserDataType102(reminder, ctcid, limit);
        ConversationInfo conv;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    conv = buildReminderWithContact(cursor);
                    if (conv != null) {
                        rems.add(conv);
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // The filter object passed by the caller is modified in place: status becomes 1 and
        // lastRead becomes 0. The recursive call therefore cannot re-enter this branch. For
        // example, if 10 rows are found for status 3, the second call asks for 15 - 10 = 5 more.
        if (reminder.getStatus() == 3 && rems.size() < 15) {
            reminder.setStatus(1);
            reminder.setLastRead(0);
            int limit2 = 15 - rems.size();
            rems.addAll(fetchReminders(reminder, ctcid, limit2));
        }
        return rems;
    }

    /**
     * Builds a filter object for getRemindersFiltered. A status of 0 uses the current time as the
     * upper time bound, and any other status uses 0. The count argument is passed on as the
     * feature filter.
     */
    public ArrayList<ConversationInfo> findReminders(String ctcid, int status, int count) {
        ConversationInfo reminder = new ConversationInfo();
        reminder.setStatus(status);
        if (!Utilities.isEmpty2(ctcid)) {
            reminder.setTitle(ctcid);
        }
        reminder.setCount(count);
        reminder.setLastSeen(0);
        if (status == 0) {
            reminder.setLastModified(System.currentTimeMillis());
        } else {
            reminder.setLastModified(0);
        }
        return getRemindersFiltered(reminder);
    }

    /**
     * Writes only data8 through updateUserDataValues, with no transaction, timestamp or alarm
     * handling.
     */
    public void updateData8(long id, long seq) {
        ContentValues values = new ContentValues();
        values.put("data8", seq);
        db.updateUserDataValues(id, values);
    }

    /**
     * Writes the delivery state into data11 and refreshes update_time. A reminder at level 1 also
     * gets data14 set to 1. A failed update is only logged.
     */
    public void updateDeliveryStatus(ConversationInfo reminder, int lastDelivered) {
        long targetId = reminder.getCreatedAt();
        ContentValues values = new ContentValues();
        values.put("data11", lastDelivered);
        values.put("update_time", System.currentTimeMillis());
        if (reminder.getLevel() == 1) {
            values.put("data14", 1);
        }
        if (!updateReminder(targetId, values)) {
            Utilities.log(5, "While updating the delivery Status to reminder id :" + targetId);
        }
    }

    /**
     * Archives with haveToDelete true, so a reminder whose data9 is 2 also gets data11 = 4. An
     * unknown identifier does nothing.
     */
    public void archiveByIdentifier(String identifier) {
        if (identifier != null) {
            ConversationInfo reminder = getByIdentifier(identifier);
            if (reminder != null) {
                archiveReminder(reminder, true);
            }

        } else {
            Utilities.log(5, "Archive Reminder by Remote Action: must have reminders Identifier");
        }
    }

    /**
     * Returns false without touching the database for id 0 or null values. When shouldFire accepts
     * the change, data11 = 1 is added into the caller's own ContentValues before the write.
     */
    public boolean updateReminder(long id, ContentValues values) {
        if (id == 0) {
            return false;
        }
        if (values == null) {
            return false;
        }

        long matched_item = 0;
        boolean needs_delivery = false;

        db.beginTransactionSafely();
        try {
            if (shouldFire(values, id)) {
                values.put("data11", 1);
                needs_delivery = true;
            }
            matched_item = db.updateUserDataRowById(id, values);

        } catch (Exception e) {
            Utilities.log(5, "Exception in editNoteOrReminder- " + e.getLocalizedMessage());
        } finally {
            db.commitTransaction();
        }
        // This runs after the commit and does not depend on matched_item. A nonzero data3
        // reschedules the alarm only when data13 is present, but the calendar event is updated
        // either way.
        if (values.containsKey("data3") && values.getAsLong("data3") != 0) {
            if (values.containsKey("data13")) {
                Utilities.log(5, "Update reminder alarm for " + values.getAsInteger("data13"));
                com.velsalin.rolo.reminder.ReminderManager.getInstance().scheduleAlarm(id, values.getAsLong("data3"));
            } else {
                Utilities.log(5, "Cann't set Alaram; This reminder didn't have key createdFor.");
            }
            CalendarEventSync.getInstance().updateEvent(id, values);
        }
        // Delivery is started only after the transaction has committed, so the notify service sees
        // the flagged row.
        if (needs_delivery) {
            Utilities.startReminderNotify();
        }

        return matched_item > 0;

    }

    /**
     * Only reports whether data15 is non-empty. It expects a cursor that includes data15 and is
     * positioned on a row.
     */
    public boolean hasPayload(Cursor cursor) {

        return !Utilities.isEmpty2(cursor.getString(cursor.getColumnIndex("data15")));
    }


    /**
     * This is a soft delete: status becomes -1, and data9 is copied from the passed object. The
     * delivery flag data11 is chosen from the stored row. For kind 2 or 3 with stored data9 = 1,
     * it is 1 when the contact's key has the reminder feature and 3 otherwise. Otherwise it is 4
     * when the passed data9 is 2 and haveToDelete is set.
     */
    public boolean deleteReminder(ConversationInfo reminder, boolean haveToDelete) {
        if (reminder == null || reminder.getCreatedAt() == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("status", -1);
        values.put("update_time", System.currentTimeMillis());
        values.put("data9", reminder.getUnreadCount());
        ConversationInfo reminderInfo = getReminderById(reminder.getCreatedAt());
        int kind = reminderInfo != null ? reminderInfo.getKind() : 0;
        boolean isLinked = false;


        if (reminderInfo != null && reminderInfo.getUnreadCount() == 1 && (kind == 3 || kind == 2)) {

            ContactItem contactItem = null;
            String ctcid = reminderInfo.getTitle();

            ArrayList<ContactItem> items = reminderInfo.getItems();
            // getReminderById always sets a non-null item list, so size() is safe here. The list
            // is empty when the contact could not be resolved, and isLinked then stays false.
            if (ctcid != null && items.size() > 0) {
                contactItem = items.get(0);
            }
            if (contactItem != null && contactItem.getKey() != null) {
                isLinked = ContactCache.getInstance().hasReminderFeature(contactItem.getKey());
            }
            if (isLinked) {
                values.put("data11", 1);
            } else {
                values.put("data11", 3);
                Utilities.log(5, "Reminder delete won't propagate bcz this target has either non-rolo feature and non-rolo contact not fired yet.." + reminder.getCreatedAt());
            }

        } else if (reminder.getUnreadCount() == 2 && haveToDelete) {
            values.put("data11", 4);
        }
        // Passing true blocks alarm scheduling. editReminder returns the id it was given rather
        // than a row count, and that id was checked to be nonzero above, so notify is started and
        // the method reports true.
        long matchedItemCount = editReminder(reminder.getCreatedAt(), values, true);
        if (matchedItemCount != 0) {
            Utilities.startReminderNotify();
        }
        if (reminder.getCount() == 102) {
            // For data_type 102 the avatar field holds the attachment list. Each attachment's file
            // and its thumbnail are removed from storage.
            ArrayList<IpMessage> msgs = com.velsalin.rolo.reminder.ReminderManager.getInstance().parseAttachments(reminder.getAvatar());
            if (msgs != null && msgs.size() > 0) {
                for (IpMessage msg : msgs) {
                    Utilities.deleteFileIfExists(msg.getMsgId());
                    Utilities.deleteFileIfExists(FileManager.getInstance().getThumbnailPathFor(msg.getMsgId()));
                }
            }

        }
        if (reminder.getCount() == 103) {
            CalendarEventSync.getInstance().deleteEvent(reminder);
        }
        return matchedItemCount != 0;
    }


    /**
     * Same count pattern as countByCtcid, using the data_type 102 count query. The result is 0 on
     * a null or empty cursor.
     */
    public int countByDataId(String dataId, String type) {
        Cursor cursor = db.countUserData102(dataId, type);
        int count = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }


    /**
     * Returns 0 when the values are null, when the contact cannot be re-imported, or when the
     * insert throws. Otherwise it returns the new row id.
     */
    public long addNoteOrReminder2(ContentValues values) {
        if (values == null) {
            Utilities.log(5, "addNoteOrReminder() : Content values is null");
            return 0;
        }
        long reminderid = 0;
        String ctcid = (String) values.get("ctcid");

        // A contact id that ContactStore does not know is re-imported first. An empty result
        // aborts. The same id coming back is also treated as an abort. A different id replaces
        // ctcid in the caller's values before the insert.
        if (ctcid != null && ContactStore.getInstance().getCtcInfo(ctcid) == null) {

            String other_id = ContactSyncManager.getInstance().reimportContact(ctcid);

            if (!TextUtils.isEmpty(other_id)) {
                if (other_id.equalsIgnoreCase(ctcid)) {
                    Utilities.log(5, "Same ctcid returned, we assumed this because of slow phonebook update");
                    return 0;
                } else {
                    values.put("ctcid", other_id);
                }
            } else {
                return 0;
            }

        }

        db.beginTransactionSafely();
        try {
            reminderid = db.insertUserDataRow(values);
            // Only data_type 103 gets an alarm and the isRemindersAdded marker. Every other type
            // sets the isNotesAdded marker instead, and getNotesAndFlag reads that marker.
            if (values.containsKey("data_type") && values.getAsInteger("data_type") == 103) {
                com.velsalin.rolo.reminder.ReminderManager.getInstance().scheduleAlarm(reminderid, values.getAsLong("data3"));
                int oldValue = SettingsDao.getInstance().getIntOrDefault("isRemindersAdded", -1);
                if (oldValue != 10) {
                    SettingsDao.getInstance().putInt("isRemindersAdded", 10);
                }
            } else {
                int oldValue = SettingsDao.getInstance().getIntOrDefault("isNotesAdded", -1);
                if (oldValue != 10) {
                    SettingsDao.getInstance().putInt("isNotesAdded", 10);
                }
            }

            Utilities.log(5, "---> Reminder added " + reminderid);

        } catch (Exception ex) {
            Utilities.log(5, "---> Exception in addNoteOrReminder- " + ex.getLocalizedMessage());
        } finally {
            db.commitTransaction();
        }
        return reminderid;
    }


    /**
     * Same filter mapping as getReminders, plus the count field as the feature filter. There is no
     * migration step, and a null filter gives an empty list.
     */
    public ArrayList<ConversationInfo> getRemindersFiltered(ConversationInfo reminder) {
        ArrayList<ConversationInfo> reminders = new ArrayList<>();
        if (reminder == null) {
            return reminders;
        }
        String caption = null;
        if (reminder.getTitle() != null) {
            caption = reminder.getTitle();
        }
        int status = reminder.getStatus();
        long stamp1 = reminder.getLastSeen();
        long stamp2 = reminder.getLastModified();
        int feature = reminder.getCount();
        ConversationInfo reminder1;
        Cursor cursor = db.queryUserDataForSync(caption, status, feature, stamp1, stamp2);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    reminder1 = buildReminderWithContact(cursor);
                    if (reminder1 != null) {
                        reminders.add(reminder1);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return reminders;
    }

    /**
     * Fetches up to {@code limit} reminders; when fewer than 15 were found for status 3,
     * the rest is filled with active ones.
     */
    public ArrayList<ConversationInfo> fetchRemindersByQuery(ConversationInfo reminder, String ctcid, int limit) {
        ArrayList<ConversationInfo> rems = new ArrayList<ConversationInfo>();
        Cursor cursor = db.queryUserData103Filtered(reminder, ctcid, limit);
        ConversationInfo conv;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    conv = buildReminderWithContact(cursor);
                    if (conv != null) {
                        rems.add(conv);
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Mirrors fetchReminders, but this version clears lastSent instead of lastRead before
        // fetching the remaining 15 - n rows with status 1.
        if (reminder.getStatus() == 3 && rems.size() < 15) {
            reminder.setStatus(1);
            reminder.setLastSent(0);
            int limit2 = 15 - rems.size();
            rems.addAll(fetchRemindersByQuery(reminder, ctcid, limit2));
        }
        return rems;
    }

    /**
     * Sets status 0 through updateReminder. The values never include data7 or status -1, so
     * shouldFire never marks the row for delivery. data3 is also absent, so no alarm is touched.
     */
    public boolean archiveReminder(ConversationInfo reminder, boolean haveToDelete) {
        if (reminder == null || reminder.getCreatedAt() == 0) {
            return false;
        }
        boolean deleted_item = false;

        ContentValues values = new ContentValues();
        values.put("status", 0);
        values.put("update_time", System.currentTimeMillis());
        values.put("data9", reminder.getUnreadCount());
        // As in deleteReminder, data11 = 4 is only set when the passed reminder's data9 is 2 and
        // the caller asks for deletion.
        if (reminder.getUnreadCount() == 2 && haveToDelete) {
            values.put("data11", 4);
        }
        deleted_item = updateReminder(reminder.getCreatedAt(), values);
        // For data_type 103 the linked calendar event is archived as well, even if the database
        // update matched no row.
        if (reminder.getCount() == 103) {
            CalendarEventSync.getInstance().archiveEvent(reminder);
        }
        return deleted_item;

    }

    /**
     * Sets status 4 and a fresh update_time on whichever rows markReminderNotified selects.
     * Exceptions are logged and the transaction still commits.
     */
    public void markReminderAsViewed() {
        ContentValues cv = new ContentValues();
        cv.put("status", 4);
        cv.put("update_time", System.currentTimeMillis());

        db.beginTransactionSafely();
        try {
            db.markReminderNotified(cv);
        } catch (Exception e) {
            Utilities.log(5, "Exception at markReminderAsViewed: " + e.getLocalizedMessage());
        } finally {
            db.commitTransaction();
        }
    }


    /**
     * Goes through the soft delete with haveToDelete true. An unknown identifier is ignored, and a
     * null one is only logged.
     */
    public void deleteByIdentifier(String identifier) {
        if (identifier != null) {
            ConversationInfo reminder = getByIdentifier(identifier);
            if (reminder != null) {
                Utilities.log(5, "Cancel Reminder from Fcm.. " + reminder.getCreatedAt());
                deleteReminder(reminder, true);
            }
        } else {
            Utilities.log(5, "Delete Reminder by Remote Action: must have reminders Identifier");
        }
    }

    /**
     * Removes the row itself, unlike deleteReminder, which keeps the row with status -1. It
     * returns false for id 0 or when no row was deleted.
     */
    public boolean deleteFromDb(long targetId) {
        if (targetId == 0) {
            return false;
        }
        db.beginTransactionSafely();
        long count = 0;
        try {

            count = db.deleteUserDataById(targetId);

        } catch (Exception ex) {
            Utilities.log(5, "Exception in deleteNoteOrReminderFromDB - " + ex.getLocalizedMessage());
        } finally {
            db.commitTransaction();
        }
        return (count > 0);
    }

    /**
     * Delegates to updateReminder, so the same delivery marking and alarm rules apply.
     */
    public boolean saveChanges(long createdAt, ContentValues values) {
        return updateReminder(createdAt, values);
    }


    /**
     * Returns 1 when the bulk update throws and 0 otherwise. The finally block still commits
     * before the return 1 takes effect.
     */
    public int moveDraftToActive() {
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        cv.put("update_time", System.currentTimeMillis());
        db.beginTransactionSafely();
        try {
            db.markDraftsActive(cv);
        } catch (Exception e) {
            Utilities.log(5, "Exception at moveDraftToActive: " + e.getLocalizedMessage());
            return 1;
        } finally {
            db.commitTransaction();
        }
        return 0;
    }

    /**
     * Reads a single count from the first row, and returns 0 when the cursor is null or empty.
     */
    public int countByStatus(String ctcId, String status) {
        Cursor cursor = db.countRemindersByCtcidOrNumber(ctcId, status);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Sets status 2 through updateReminder. With no data9 or data3 in the values, it neither marks
     * delivery nor touches alarms.
     */
    public boolean markAsNotified(long reminderId) {
        if (reminderId == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("status", 2);
        values.put("update_time", System.currentTimeMillis());
        return updateReminder(reminderId, values);

    }


    /**
     * The returned Object is an ArrayList holding two elements: the matching reminder list first,
     * then a Boolean. A null filter still returns an empty list plus the flag.
     */
    public Object getNotesAndFlag(ConversationInfo reminder) {
        ArrayList<ConversationInfo> reminders = new ArrayList<>();
        if (reminder != null) {
            String caption = null;
            if (reminder.getTitle() != null) {
                caption = reminder.getTitle();
            }
            int status = reminder.getStatus();
            long stamp1 = reminder.getLastSeen();
            long stamp2 = reminder.getLastModified();
            int feature = reminder.getCount();
            ConversationInfo reminder1;
            Cursor cursor = db.queryUserDataForSync(caption, status, feature, stamp1, stamp2);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        reminder1 = buildReminderWithContact(cursor);
                        if (reminder1 != null) {
                            reminders.add(reminder1);
                        }
                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null) {
                cursor.close();
            }

        }

        ArrayList<Object> rids = new ArrayList<>();
        rids.add(reminders);
        int oldValue = SettingsDao.getInstance().getIntOrDefault("isNotesAdded", -1);
        // True only once addNoteOrReminder2 has stored 10 under isNotesAdded.
        if (oldValue == 10) {
            rids.add(true);
        } else {
            rids.add(false);
        }

        return rids;
    }

    /**
     * Called once from getReminders behind a preference flag. It sets status 4 on whatever rows
     * migratePastReminders selects.
     */
    public void migratePastRemindersAsViewed() {
        ContentValues cv = new ContentValues();
        cv.put("status", 4);
        cv.put("update_time", System.currentTimeMillis());
        db.beginTransactionSafely();
        try {
            db.migratePastReminders(cv);

        } catch (Exception e) {
            Utilities.log(5, "Exception at migratePastRemindersAndActiveAsViewed: " + e.getLocalizedMessage());
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Returns the row count reported by the database update, with no transaction of its own.
     */
    public int updateMatching(String phoneNumber, String ctcId) {
        int updated = db.updateCtcidByPhoneNumber(phoneNumber, ctcId);
        return updated;
    }

    /**
     * Sets status 2 on the row with this id through updateReminderDueStatus. Unlike
     * markAsNotified, it bypasses updateReminder, so no delivery marking or notify call happens.
     */
    public void setRemindersAsNotified(long id) {
        ContentValues values = new ContentValues();
        values.put("status", 2);
        values.put("update_time", System.currentTimeMillis());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 10);
        db.beginTransactionSafely();
        try {
            long updatedItemCount = db.updateReminderDueStatus(id, values);
            Utilities.log(5, "@setRemindersAsNotified modified row count = " + updatedItemCount);
        } catch (Exception ex) {
            Utilities.log(5, "Exception in editNoteOrReminder- " + ex.getLocalizedMessage());
        } finally {
            db.commitTransaction();
        }
    }


    /**
     * Returns the matching reminders together with the flag telling whether reminders were ever added.
     *
     * @param reminder
     * @return
     */
    public Object getRemindersAndFlag(ConversationInfo reminder) {
        ArrayList<ConversationInfo> reminders = new ArrayList<>();

        if (reminder != null) {
            String caption = null;
            if (reminder.getTitle() != null) {
                caption = reminder.getTitle();
            }

            int status = reminder.getStatus();
            long stamp1 = reminder.getLastSeen();
            long stamp2 = reminder.getLastModified();
            int feature = reminder.getCount();
            ConversationInfo reminder1;
            Cursor cursor = db.queryUserDataForSync(caption, status, feature, stamp1, stamp2);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        reminder1 = buildReminderWithContact(cursor);
                        if (reminder1 != null) {
                            reminders.add(reminder1);
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }

        ArrayList<Object> rids = new ArrayList<>();
        rids.add(reminders);

        // The flag is true only after an insert with an alarm has stored 10 under
        // isRemindersAdded.
        int oldValue = SettingsDao.getInstance().getIntOrDefault("isRemindersAdded", -1);
        if (oldValue == 10) {
            rids.add(true);
        } else {
            rids.add(false);
        }

        return rids;
    }

    /**
     * Runs the database-side reminder migration inside a transaction. Failures are logged and the
     * transaction is still committed.
     */
    public void migrateRoloMarking() {
        db.beginTransactionSafely();
        try {
            db.runReminderMigration();
        } catch (Exception e) {
            Utilities.log(5, "Exception at migrationCodeForRoloMarkingAtExistingReminderEntries: " + e.getLocalizedMessage());
        } finally {
            db.commitTransaction();
        }
    }

    /**
     * Uses editReminder with only status and update_time, so no alarm is scheduled and no delivery
     * is flagged.
     */
    public void markReminderViewed(long createdAt) {
        ContentValues cv = new ContentValues();
        cv.put("status", 4);
        cv.put("update_time", System.currentTimeMillis());
        editReminder(createdAt, cv, false);
    }


    /**
     * Uses buildReminder, which does no contact lookup, so every row in the cursor produces an
     * entry.
     */
    public ArrayList<ConversationInfo> getAllReminders() {

        Cursor cursor = db.queryRemindersByData11();
        ArrayList<ConversationInfo> allReminders = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                allReminders.add(buildReminder(cursor));
            }
            cursor.close();
        }

        return allReminders;
    }

    /**
     * Setting data3 to 0 means updateReminder skips both alarm scheduling and the calendar update.
     */
    public boolean clearAlarm(long rowId) {
        if (rowId == 0) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("data3", 0);
        values.put("update_time", System.currentTimeMillis());
        return updateReminder(rowId, values);
    }


    /**
     * Unlike buildReminderWithContact, an unresolvable contact id does not drop the row. Its data4
     * value is kept as a tag, and the item list stays empty. The result is null when no row
     * matches.
     */
    public ConversationInfo getReminderById(long reminderId) {
        Cursor cursor = db.findUserDataById(reminderId);
        ConversationInfo reminder = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                reminder = new ConversationInfo();
                int colIndex = cursor.getColumnIndex("user_dataid");
                reminder.setCreatedAt(cursor.getInt(colIndex));
                colIndex = cursor.getColumnIndex("ctcid");
                String ctcId = cursor.getString(colIndex);
                ArrayList<ContactItem> items = new ArrayList<>();
                ArrayList<String> contacts = new ArrayList<>();
                ContactItem item = null;
                if (!Utilities.isEmpty2(ctcId)) {
                    item = ContactCache.getInstance().getContactById(ctcId);
                    if (item != null) {
                        items.add(item);
                    } else {
                        colIndex = cursor.getColumnIndex("data4");
                        addIfNotEmpty(contacts, cursor.getString(colIndex));
                    }
                } else {
                    colIndex = cursor.getColumnIndex("data4");
                    addIfNotEmpty(contacts, cursor.getString(colIndex));
                }

                reminder.setTitle(ctcId);
                reminder.setItems(items);
                reminder.setTags(contacts);

                //Populate rest of the remaining values
                int stampIdx = cursor.getColumnIndex("update_time");
                reminder.setLastRead(cursor.getLong(stampIdx));
                stampIdx = cursor.getColumnIndex("data2");
                reminder.setLastUpdated(cursor.getLong(stampIdx));

                int caseIdx = cursor.getColumnIndex("data13");
                reminder.setKind(cursor.getInt(caseIdx));

                String blobtxt = cursor.getString(cursor.getColumnIndex("blob_text"));

                if (!Utilities.isEmpty2(blobtxt)) {

                    try {

                        JSONObject jsonObject = new JSONObject(blobtxt);

                        if (jsonObject.has("installid")) {

                            reminder.setCaption(jsonObject.getString("installid"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // data13 and data3 are read again here. The values are unchanged, so the result is
                // the same as if each were read once.
                caseIdx = cursor.getColumnIndex("data13");
                reminder.setKind(cursor.getInt(caseIdx));
                caseIdx = cursor.getColumnIndex("data9");
                reminder.setUnreadCount(cursor.getInt(caseIdx));
                caseIdx = cursor.getColumnIndex("data3");
                reminder.setLastSent(cursor.getLong(caseIdx));
                caseIdx = cursor.getColumnIndex("data3");
                reminder.setLastSent(cursor.getLong(caseIdx));
                caseIdx = cursor.getColumnIndex("data11");
                reminder.setReadCount(cursor.getInt(caseIdx));
                String str = cursor.getString(cursor.getColumnIndex("data7"));
                // The same data7 rule as in populateFromCursor: empty counts as 0, and a nonzero
                // value takes the subtitle from data6 instead of data1.
                int isOnMeIdx = !Utilities.isEmpty2(str) ? Integer.parseInt(str) : 0;
                if (isOnMeIdx == 0) {
                    reminder.setSubtitle(cursor.getString(cursor.getColumnIndex("data1")));
                } else {
                    reminder.setSubtitle(cursor.getString(cursor.getColumnIndex("data6")));
                }
                reminder.setCount(cursor.getInt(cursor.getColumnIndex("data_type")));
                stampIdx = cursor.getColumnIndex("status");
                reminder.setStatus(cursor.getInt(stampIdx));
                stampIdx = cursor.getColumnIndex("data14");
                reminder.setLevel(cursor.getInt(stampIdx));
                stampIdx = cursor.getColumnIndex("data15");
                reminder.setMark(cursor.getString(stampIdx));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return reminder;
    }


    /**
     * Builds minimal objects holding only the row id and the data3 time, logging each one. Other
     * fields keep their defaults.
     */
    public ArrayList<ConversationInfo> getTrashReminders() {

        Cursor cursor = db.queryRemindersActiveOrdered();
        ArrayList<ConversationInfo> allReminders = new ArrayList<ConversationInfo>();

        if (cursor != null) {

            while (cursor.moveToNext()) {

                int dataId = cursor.getInt(cursor.getColumnIndex("user_dataid"));
                long remindAt = cursor.getLong(cursor.getColumnIndex("data3"));

                Utilities.log(5, "Due to trash click reminder set for: " + dataId + " When: " + remindAt);

                ConversationInfo reminder = new ConversationInfo();
                reminder.setLastSent(remindAt);
                reminder.setCreatedAt((long) dataId);

                allReminders.add(reminder);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return allReminders;

    }


    /**
     * Returns the raw data10 string of the row. It returns null when no row matches or the cursor
     * is null.
     */
    public String getAttachmentData(long reminderId) {
        Cursor cursor = db.findUserDataById(reminderId);
        String blobtxt = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                blobtxt = cursor.getString(cursor.getColumnIndex("data10"));
            }
            cursor.close();
        }
        return blobtxt;
    }

    /**
     * Builds rows with buildReminderWithContact, so rows whose contact id is not in the cache are
     * left out.
     */
    public ArrayList<ConversationInfo> getScheduledReminders() {

        ArrayList<ConversationInfo> reminders = new ArrayList<>();
        Cursor cursor = db.queryType102WithData10();
        ConversationInfo reminder;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    reminder = buildReminderWithContact(cursor);
                    if (reminder != null) {
                        reminders.add(reminder);
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return reminders;
    }


    /**
     * Fills each item through populateFromCursor only. Title, items and tags are never set, and no
     * contact lookup can drop a row.
     */
    public ArrayList<ConversationInfo> getAllSummaries() {
        ArrayList<ConversationInfo> summaries = new ArrayList<>();

        Cursor cursor = db.queryType102WithoutStatus();
        ConversationInfo item;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    item = new ConversationInfo();
                    int colIndex = cursor.getColumnIndex("user_dataid");
                    item.setCreatedAt(cursor.getInt(colIndex));
                    //Populate rest of the remaining values
                    populateFromCursor(item, cursor);
                    summaries.add(item);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return summaries;
    }

    /**
     * Filters on status 2 with feature 97 and both time bounds 0. When the device is idle, the
     * upper bound becomes now plus 10 minutes; for example, at 12:00 it becomes 12:10.
     */
    public ArrayList<ConversationInfo> getUpcomingReminders() {
        ConversationInfo reminder = new ConversationInfo();
        reminder.setStatus(2);
        reminder.setTitle(null);
        reminder.setCount(97);
        reminder.setLastSeen(0L);
        reminder.setLastModified(0L);
        if (Utilities.isDeviceIdle()) {
            Calendar upto = Calendar.getInstance();
            upto.add(Calendar.MINUTE, 10);
            reminder.setLastModified(upto.getTimeInMillis());
        }
        return getRemindersFiltered(reminder);
    }


}
