/*
 * Stores scheduled SMS rows (data_type 105) in the shared user-data table, arms their alarms
 * through ScheduledSmsManager, and reads them back as ContactRecord2 objects. Every read path maps
 * rows with populateFromCursor, and most then add contact details from ContactCache via
 * fillContactInfo. Inserts and updates run in a helper transaction committed in a finally block,
 * and a non-zero send time in data3 re-arms the alarm. getInstance lazily sets the shared static
 * helper and install id.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.ScheduledSmsManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ScheduledSmsDao {

    protected ScheduledSmsDao() {
    }

    private static ScheduledSmsDao instance;

    private static ContactDatabase dbHelper;

    private static String installId;

    /**
     * Each call fills whichever of the three static fields is still null; once installid is
     * non-null it is kept for later calls.
     */
    public static ScheduledSmsDao getInstance() {
        if (instance == null) {
            instance = new ScheduledSmsDao();
        }
        if (dbHelper == null) {
            dbHelper = ContactDatabase.getInstance();
        }
        if (installId == null) {
            installId = AppPreferences.getString2("installid");
        }
        return instance;
    }


    /*
    Stores a scheduled SMS row with data_type 105 and sets its alarm.
     */
    public long insertScheduledSms(ContentValues values) {

        if (values == null) {
            Utilities.log(5, "addScheduleSMSInDB() : Content values is null");
            return 0;
        }

        // If ContactStore has no contact for this key, the contact is re-imported; a returned key
        // equal to the old one ignoring case aborts with 0, otherwise the row is saved under the
        // new key.
        String key = (String) values.get("ctcid");
        //check if the contact is available in phone or not.
        if (key != null) {
            if (ContactStore.getInstance().getCtcInfo(key) == null) {
                String newKey = ContactSyncManager.getInstance().reimportContact(key);
                if (newKey.equalsIgnoreCase(key)) {
                    Utilities.log(5, "Same ctcid returned, we assumed this because of slow phonebook update");
                    return 0;
                }
                values.put("ctcid", newKey);
            }
        }

        // The same timestamp goes into update_time and data2, status starts at 1, and data10 takes
        // the install id straight from preferences.
        long timeStamp = System.currentTimeMillis();
        values.put("data_type", 105);
        values.put("update_time", timeStamp);
        values.put("data2", timeStamp); //creation timestamp
        values.put("status", 1);
        values.put("data10", AppPreferences.getString2("installid"));//Install id
        long insertedRow = 0;
        // The commit in finally runs even when the insert or the alarm call throws; the exception
        // is only logged, and insertedRow stays 0 if the insert itself threw.
        dbHelper.beginTransactionSafely();
        try {
            insertedRow = dbHelper.insertUserData(values);
            // data_type was set to 105 above, so the alarm is set for the new row at the time held
            // in data3, with a null source.
            if (values.containsKey("data_type") &&
                    values.getAsInteger("data_type") == 105) {
                ScheduledSmsManager.getInstance().setSmsAlarm(
                        insertedRow,
                        values.getAsLong("data3"),
                        null);
            }
        } catch (Exception ex) {
            Utilities.log(5, "Exception in addScheduleSMSInDB- " + ex.getLocalizedMessage());
        } finally {
            dbHelper.commitTransaction();
        }
        return insertedRow;
    }

    /*
    Fills a record from the current cursor row.
     */
    private void populateFromCursor(Cursor c, ContactRecord2 record) {
        record.setId(c.getLong(c.getColumnIndex("user_dataid")));
        record.setEmail(c.getString(c.getColumnIndex("ctcid")));
        record.setLastModified(c.getLong(c.getColumnIndex("data3")));
        record.setNumber(c.getString(c.getColumnIndex("data4")));
        record.setNickname(c.getString(c.getColumnIndex("data1")));
        record.setAvatarUri(c.getString(c.getColumnIndex("data6")));
        int isPinned = c.getInt(c.getColumnIndex("data5"));
        record.setUnreadCount(c.getInt(c.getColumnIndex("data7")));
        record.setPinned(isPinned == 0 ? false : true);
        boolean isGroup = (c.getInt(c.getColumnIndex("data8")) == 1);
        if (isGroup) {
            String sortKey = c.getString(c.getColumnIndex("data9"));
            logGroupRetrieval("retrieval: detected group with thread: " + sortKey);
            if (sortKey.equals("-1")) {
                sortKey = null;
            }
            record.setVisible2(isGroup);
            record.setSortKey2(sortKey);
        }
        record.setSource(c.getString(c.getColumnIndex("data10")));
    }

    private void logGroupRetrieval(String message) {
        Utilities.log(5,"---> Scheduled Group SMS (DB manager): " + message);
    }

    /*
    return Scheduled data with input user_data_id
     */
    public ContactRecord2 getScheduledSms(long id) {

        // Returns null when no row has this id; otherwise one record without contact info filled
        // in.
        Cursor c = dbHelper.queryUserDataRowById(id);

        ContactRecord2 record = null;
        if (c != null && c.moveToFirst()) {
            record = new ContactRecord2();
            populateFromCursor(c, record);
            c.close();
        }
        return record;
    }


    /*
    return List of active Scheduled data for a particular phone number
     */
    public ArrayList<ContactRecord2> getActiveByPhone(String phone) {
        // An empty phone gives null rather than an empty list, so callers see two different empty
        // outcomes.
        if (Utilities.isEmpty2(phone)) {
            Utilities.log(5, "Phone key is null in fetchAllActiveScheduledDataForPhoneNumber");
            return null;
        }
        ArrayList<ContactRecord2> timeStamps = new ArrayList<>();

        // The query uses the digits of phone passed through normalizeNumber, not the raw string.
        Cursor cursor = dbHelper.queryPendingReminders(
                Utilities.normalizeNumber(Utilities.extractDigits(phone)));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactRecord2 sRecord = new ContactRecord2();
                populateFromCursor(cursor, sRecord);
                timeStamps.add(sRecord);
            }
            fillContactInfo(timeStamps);
            cursor.close();
        }
        return timeStamps;
    }


    /*
    To fill contact info for each record
     */
    public void fillContactInfo(ArrayList<ContactRecord2> reminders) {
        // Only records with both a non-empty ctcid and a non-empty data6 value are touched. Lookup
        // tries the key first, then data6 as a number; a miss clears the contact fields and
        // selection but leaves visible as it was.
        for (ContactRecord2 record : reminders) {
            String key = record.getEmail();
            if (!Utilities.isEmpty2(key) && !Utilities.isEmpty2(record.getAvatarUri())) {
                ContactItem contactRecord2 = ContactCache.getInstance().getContactById(key);
                if (contactRecord2 == null)
                    contactRecord2 = ContactCache.getInstance().getContactByNumber(record.getAvatarUri());
                if (contactRecord2 != null) {
                    record.setKey(contactRecord2.getKey());
                    record.setTitle(contactRecord2.getTitle());
                    record.setThumbUrl(contactRecord2.getThumbUrl());
                    record.setCategory(contactRecord2.getCategory());
                    record.setPhotoUrl(contactRecord2.getPhotoUrl());
                    record.setSelected(contactRecord2.isSelected());
                    record.setVisible(contactRecord2.isVisible());
                } else {
                    record.setKey(null);
                    record.setTitle(null);
                    record.setThumbUrl(null);
                    record.setCategory(null);
                    record.setPhotoUrl(null);
                    record.setSelected(false);
                }
            }
        }
    }


    public boolean updateScheduledSms(long id, ContentValues values) {
        int count = 0;
        // An id of 0 or null values returns false without touching the database.
        if (id == 0) {
            Utilities.log(5, "cann't update the schedule SMS without id.");
            return false;
        }
        if (values == null) {
            return false;
        }
        dbHelper.beginTransactionSafely();
        try {
            count = dbHelper.updateUserDataRowById(id, values);
        } catch (Exception ex) {
            Utilities.log(5, "Exception in editNoteOrReminder- " + ex.getLocalizedMessage());
        } finally {
            dbHelper.commitTransaction();
        }
        // With a non-zero send time in values, the alarm is re-armed using the stored row's
        // source; this runs after the commit, so getScheduledSms reads the updated row.
        if (values.containsKey("data3") && values.getAsLong("data3") != 0) {
            ContactRecord2 record2 = ScheduledSmsDao.getInstance().getScheduledSms(id);
            String source = null;
            if (record2 != null) {
                source = record2.getSource();
            }
            ScheduledSmsManager.getInstance().setSmsAlarm(
                    id, values.getAsLong("data3"), source);
        }
        // True only when the update changed at least one row; an exception leaves count at 0 and
        // so returns false.
        return count > 0;
    }

    public ArrayList<ContactRecord2> getActiveSms() {
        ArrayList<ContactRecord2> sList = new ArrayList();
        Cursor c = dbHelper.queryPendingNotifications();
        if (c != null) {
            while (c.moveToNext()) {
                ContactRecord2 sRecord = new ContactRecord2();
                populateFromCursor(c, sRecord);
                sList.add(sRecord);
            }

            fillContactInfo(sList);
            c.close();
        }
        return sList;
    }

    /**
     * Sets status 4 on every active SMS but returns only the result of the last call; an empty
     * list returns false.
     */
    public boolean retryAll() {
        ArrayList<ContactRecord2> cRecords = getActiveSms();
        boolean updated = false;
        for (ContactRecord2 cRecord : cRecords) {
            updated = ScheduledSmsManager.getInstance().updateSmsStatus(
                    cRecord.getId(), 4);
        }
        return updated;
    }

    public ArrayList<ContactRecord2> getPendingSms() {
        ArrayList<ContactRecord2> pending = new ArrayList();
        Cursor c = dbHelper.queryActiveReminders();
		if (c != null) {
			while (c.moveToNext()) {
				ContactRecord2 sRecord = new ContactRecord2();
                populateFromCursor(c, sRecord);
				pending.add(sRecord);
			}
            fillContactInfo(pending);
			c.close();
		}
		return pending;
    }

    public ArrayList<ContactRecord2> getDeliveredSms() {
        ArrayList<ContactRecord2> delivered = new ArrayList();
        // Rows from queryRecentReminders are returned without fillContactInfo, so their contact
        // fields stay unset.
        Cursor c = dbHelper.queryRecentReminders();
        if (c != null) {
            while (c.moveToNext()) {
                ContactRecord2 sRecord = new ContactRecord2();
                populateFromCursor(c, sRecord);
                delivered.add(sRecord);
            }
            c.close();
        }
        return delivered;
    }


}
