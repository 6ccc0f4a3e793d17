/*
 * Reads and writes stored blocking data: blocked_list rows in ContactDatabase and blocked call and
 * SMS log rows in LogsDatabase. The sync methods query the system call log and SMS provider for
 * records newer than the last sync time and keep only those BlockManager reports as blocked. They
 * then convert each to ContentValues tagged with log_type 654 for calls or 554 for SMS and insert
 * them in one batch. getBlockedLogs reads the rows back into ProfileItem or MessageRecord objects
 * by that tag. Unblocking sets is_deleted to 2, which getBlockedEntries skips, and then has
 * BlockManager reload.
 */
package com.velsalin.rolo.blocking;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.CallType;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

public class BlockedLogStore {

    private static BlockedLogStore instance = new BlockedLogStore();

    /**
     * data1 holds the number and data4 the call type code; readCallRecord reads these same columns
     * back, so the two mappings must change together.
     */
    private ContentValues toCallLogValues(ProfileItem callItem) {
        ContentValues cv = new ContentValues();
        cv.put("log_type", 654);
        cv.put("data1", callItem.getCaption());
        cv.put("data2", callItem.getCreatedAt());
        cv.put("data3", callItem.getTimestamp());
        cv.put("data4", Utilities.getCallTypeCode(callItem.getOwner()));
        cv.put("data5", callItem.getStatus());
        cv.put("update_time", System.currentTimeMillis());
        return cv;
    }

    /**
     * readBlockedSms reads data1 to data5 back; data6 is written here but not read back by this
     * class.
     */
    private ContentValues toSmsLogValues(MessageRecord message) {
        ContentValues cv = new ContentValues();
        cv.put("log_type", 554);
        cv.put("data1", message.getNormalizedAddress());
        cv.put("data2", message.getAddress());
        cv.put("data3", message.getDate());
        cv.put("data4", message.getType());
        cv.put("data5", message.getParentId());
        cv.put("data6", message.getPhoneNumber());
        cv.put("update_time", System.currentTimeMillis());
        return cv;
    }

    public static BlockedLogStore getInstance() {
        return instance;
    }

    /**
     * Mirrors the columns written by addBlockedNumber: data1 is the normalized number and data2
     * the label.
     */
    private BlockedEntry readBlockedEntry(Cursor cursor) {
        BlockedEntry item = new BlockedEntry();
        item.setBlockedId(cursor.getString(cursor.getColumnIndex("blocked_id")));
        item.setLabel(cursor.getString(cursor.getColumnIndex("data2")));
        item.setNumber(cursor.getString(cursor.getColumnIndex("number")));
        item.setNormalizedNumber(cursor.getString(cursor.getColumnIndex("data1")));
        item.setBlockType(cursor.getInt(cursor.getColumnIndex("b_type")));
        item.setCreatedTime(cursor.getLong(cursor.getColumnIndex("created_time")));
        item.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
        return item;
    }

    /**
     * Loads the resource array on every call and rejects a number only when it equals one of its
     * entries exactly.
     */
    private boolean isValidNumber(String number) {
        Resources resource = ApplicationNekt.getAppContext().getResources();
        String[] invalidNumbers = resource.getStringArray(R.array.call_log_invalid_phone_number);
        ArrayList<String> invalidNumberList = new ArrayList<>(Arrays.asList(invalidNumbers));
        return !invalidNumberList.contains(number);
    }

    /**
     * Reads calls strictly newer than timestamp, oldest first. Without call-log permission or when
     * the query fails, it returns an empty list. Rows with an invalid call type or a listed
     * invalid number are skipped; the rest become ProfileItems and are kept only when
     * BlockManager.isBlockedCall accepts them.
     */
    private ArrayList<ProfileItem> readCallLogs(long timestamp) {
        ContentResolver cResolver = ApplicationNekt.getAppContext().getContentResolver();
        Cursor cursor = null;
        ArrayList<ProfileItem> calls = new ArrayList<>(0);
        if (PermissionHelper.hasCallLogPermissions()) {
            try {
                cursor = cResolver.query(
                        CallLog.Calls.CONTENT_URI,
                        null,
                        android.provider.CallLog.Calls.DATE + " > ?",
                        new String[]{String.valueOf(timestamp)},
                        android.provider.CallLog.Calls.DATE + " ASC");

            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(Log.WARN, "Error: " + e.getLocalizedMessage());
            }
        }
        if (cursor == null) {
            Utilities.log(Log.WARN, "### Get call logs, cursor is null.");
            return calls;
        }
        DualSimUtil.SimSlotDetails simSlotDetails = DualSimUtil.getInstance().getSimSlotDetails();
        while (cursor.moveToNext()) {
            ProfileItem call = new ProfileItem();
            DualSimUtil.getInstance().updateCallLogSimSlot(cursor, simSlotDetails, call);
            String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
            int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            long call_id = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));

            // Not every call log exposes the presentation column, so allowed is the default when
            // it is absent.
            long presentation = CallLog.Calls.PRESENTATION_ALLOWED;
            if (cursor.getColumnIndex(CallLog.Calls.NUMBER_PRESENTATION) != -1) {
                presentation = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.NUMBER_PRESENTATION));
            }

            CallType ctype = Utilities.getCallType(callType);
            if (ctype.equals(CallType.INVALID) || !isValidNumber(number)) {
                continue;
            }

            call.setOwner(ctype);

            call.setTimestamp(date);
            call.setUpdatedAt(presentation);

            // A blank number means the caller is unknown
            if (number != null && Utilities.isEmpty2(number.trim())) {
                call.setUpdatedAt(CallLog.Calls.PRESENTATION_UNKNOWN);
            }

            call.setCaption(number);
            call.setSeenAt(call_id);

            // isBlockedCall checks the owner, so setOwner above must run before this test.
            if (BlockManager.getInstance().isBlockedCall(call)) {
                calls.add(call);
            }
        }
        cursor.close();
        return calls;
    }

    /**
     * 2 is the value unblockNumbers writes to mark a row removed.
     */
    private boolean isDeletedRow(Cursor cursor) {
        return cursor != null && cursor.getInt(cursor.getColumnIndex("is_deleted")) == 2;
    }

    private ProfileItem readCallRecord(Cursor cursor) {
        ProfileItem item = new ProfileItem();
        item.setCaption(cursor.getString(cursor.getColumnIndex("data1")));
        item.setCreatedAt(cursor.getLong(cursor.getColumnIndex("data2")));
        item.setTimestamp(cursor.getLong(cursor.getColumnIndex("data3")));
        item.setOwner(Utilities.getCallType(cursor.getInt(cursor.getColumnIndex("data4"))));
        item.setStatus(cursor.getInt(cursor.getColumnIndex("data5")));
        return item;
    }

    /**
     * Reads SMS strictly newer than timestamp, newest first, and keeps those
     * BlockManager.isBlockedSms matches on the cleaned address. Provider columns land in
     * differently named fields: thread id in phoneNumber, status in threadId, body in address and
     * read in priority. toSmsLogValues relies on this mapping.
     */
    private ArrayList<MessageRecord> readSmsLogs(long timestamp) {
        ArrayList<MessageRecord> threadRecords = new ArrayList<>();
        if (! PermissionHelper.hasSmsPermissions()) {
            Utilities.log(Log.WARN, " You cann't go forward: Read/Write SMS Permission not giver/Revokde : getRecentSMSByThread(..)");
            return threadRecords;
        }

        ContentResolver cResolver = ApplicationNekt.getAppContext().getContentResolver();
        Uri uri = Telephony.Sms.CONTENT_URI;
        String[] projection = null;
        String selection = Telephony.Sms.DATE + " > ?";
        String[] selectionArgs = {String.valueOf(timestamp)};
        String groupbyThread = Telephony.Sms.DATE + " DESC ";
        Cursor cursor = cResolver.query(uri, projection, selection, selectionArgs, groupbyThread);

        boolean isAllowedSms = Utilities.isSmsPermitted();

        if (cursor != null) {
            DualSimUtil.SimSlotDetails simSlotDetails = DualSimUtil.getInstance().getSimSlotDetails();
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(Telephony.Sms._ID));
                String nAddress = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
                if (nAddress != null) {
                    // Strips all whitespace, e.g. "+1 555 0100" becomes "+15550100", before the
                    // address is normalized and matched.
                    nAddress = nAddress.replaceAll("\\s", "");
                }
                String addressThread = cursor.getString(cursor.getColumnIndex(Telephony.Sms.THREAD_ID));

                MessageRecord recentItem = new MessageRecord();
                DualSimUtil.getInstance().updateMsgLogSimSlot(cursor, simSlotDetails, recentItem);
                recentItem.setSlot(id);
                recentItem.setPhoneNumber(addressThread);
                recentItem.setNormalizedAddress(nAddress);
                recentItem.setLabel(cursor.getString(cursor.getColumnIndex(Telephony.Sms.PERSON)));
                recentItem.setDate(cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE)));
                recentItem.setThreadId(cursor.getInt(cursor.getColumnIndex(Telephony.Sms.STATUS)));
                recentItem.setType(cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE)));
                recentItem.setAddress(cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY)));
                recentItem.setPriority(cursor.getInt(cursor.getColumnIndex(Telephony.Sms.READ)));

                // Records for which isSent is true are skipped before the block check.
                if (recentItem.isSent()) {
                    Utilities.log(Log.WARN, "Ignoring Draft sms : ");
                    continue;
                }

                if (BlockManager.getInstance().isBlockedSms(recentItem, isAllowedSms)) {
                    threadRecords.add(recentItem);
                }
            }
            cursor.close();
        }

        return threadRecords;
    }

    private MessageRecord readBlockedSms(Cursor cursor) {
        MessageRecord message = new MessageRecord();
        message.setNormalizedAddress(cursor.getString(cursor.getColumnIndex("data1")));
        message.setAddress(cursor.getString(cursor.getColumnIndex("data2")));
        message.setDate(cursor.getLong(cursor.getColumnIndex("data3")));
        message.setType(cursor.getInt(cursor.getColumnIndex("data4")));
        message.setParentId(cursor.getInt(cursor.getColumnIndex("data5")));
        return message;
    }

    /**
     * Reads rows from queryLogsAfter, which use a different layout from readBlockedSms (address in
     * data7, date in data4), and tags each with kind 444.
     */
    private MessageRecord readPendingSms(Cursor cursor) {
        MessageRecord message = new MessageRecord();
        message.setTag(cursor.getString(cursor.getColumnIndex("data5")));
        message.setPhoneNumber(cursor.getString(cursor.getColumnIndex("data1")));
        message.setNormalizedAddress(cursor.getString(cursor.getColumnIndex("data7")));
        message.setDate(cursor.getLong(cursor.getColumnIndex("data4")));
        message.setThreadId(cursor.getInt(cursor.getColumnIndex("data2")));
        message.setType(cursor.getInt(cursor.getColumnIndex("data6")));
        message.setAddress(cursor.getString(cursor.getColumnIndex("data3")));
        message.setKind(444);
        return message;
    }

    /**
     * Inserts through insertRowWithReplace on blocked_list and returns that call's result.
     */
    public long insertBlockedRow(ContentValues cv) {
        return ContactDatabase.getInstance().insertRowWithReplace("blocked_list", cv);
    }

    /**
     * Keeps rows newer than timestamp whose data7 address BlockManager matches; a null cursor
     * gives an empty list.
     */
    public ArrayList<MessageRecord> getBlockedSmsSince(long timestamp) {
        ArrayList<MessageRecord> logs = new ArrayList<>(0);
        boolean isSMSEnabled = Utilities.isSmsPermitted();
        LogsDatabase dbHelper = LogsDatabase.getInstance();
        Cursor cursor = dbHelper.queryLogsAfter(timestamp);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MessageRecord message = readPendingSms(cursor);
               if (BlockManager.getInstance().isBlockedSms(message, isSMSEnabled)) {
                    logs.add(message);
                }
            }
            cursor.close();
        }
        return logs;
    }

    /**
     * Paging is left to queryLogsByType with from and count. The result mixes ProfileItem and
     * MessageRecord objects, so callers must check each element's type.
     */
    public ArrayList<Object> getBlockedLogs(String from, int count) {
        ArrayList<Object> allLogs = new ArrayList<>();
        LogsDatabase dbHelper = LogsDatabase.getInstance();
        Cursor cursor = dbHelper.queryLogsByType(from, count);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 654 marks a blocked call, anything else a blocked SMS
                int logType = cursor.getInt(cursor.getColumnIndex("log_type"));
                if (logType == 654) {
                    allLogs.add(readCallRecord(cursor));
                } else {
                    allLogs.add(readBlockedSms(cursor));
                }
            }
            cursor.close();
        }
        return allLogs;
    }

    /**
     * Normalizes each number and marks every row whose data1 equals it with is_deleted 2 and a new
     * update time. It always returns true, and the reload at the end drops those numbers from
     * BlockManager's lookups.
     */
    public boolean unblockNumbers(ArrayList<String> numbers) {
        for (String number : numbers) {
            ContentValues cv = new ContentValues();
            cv.put("is_deleted", 2);
            cv.put("update_time", System.currentTimeMillis());
            String normalized = number;
            String normalizedNumber = BlockManager.getInstance().normalizeNumber(normalized);
            ContactDatabase.getInstance().updateTableByColumn("blocked_list", cv, "data1", normalizedNumber);
        }
        AnalyticsTracker.getInstance().trackEvent("block_rem_number");
        BlockManager.getInstance().reloadBlockList();
        return true;
    }

    /**
     * Returns an empty list for a null cursor and leaves out rows marked deleted.
     */
    public ArrayList<BlockedEntry> getBlockedEntries() {
        ArrayList<BlockedEntry> entries = new ArrayList<>();
        Cursor cursor = ContactDatabase.getInstance().queryBlockedList();
        if (cursor == null) {
            return entries;
        }

        while (cursor.moveToNext()) {
            if (isDeletedRow(cursor)) {
                continue;
            }
            BlockedEntry entry = readBlockedEntry(cursor);
            entries.add(entry);
        }
        cursor.close();
        return entries;
    }

    /**
     * Stores 101 when the list is enabled and 102 otherwise.
     */
    public void updateBlockListStatus() {
        int status = BlockManager.getInstance().isBlockListEnabled() ? 101 : 102;
        SettingsDao.getInstance().putInt("isBlockListEnabled", status);
    }

    /**
     * Combines provider SMS and logs-database SMS since the last sync into one batch, both read
     * with the single timestamp taken here. The sync time itself is advanced by
     * BlockManager.syncBlockLog, not here.
     */
    public void syncBlockedSms() {
        long timestamp = AppPreferences.getLong2("KEY_LAST_SYNC_TIME_FOR_LOG");
        ArrayList<MessageRecord> logs = readSmsLogs(timestamp);
        logs.addAll(getBlockedSmsSince(timestamp));
        int length = logs.size();
        ContentValues[] valuesArray = new ContentValues[length];
        for (int i = 0; i < length; i++) {
            valuesArray[i] = toSmsLogValues(logs.get(i));
        }
        int insertedCount = LogsDatabase.getInstance().insertPhoneLogs(valuesArray);
        Utilities.log(Log.WARN, "logCount blocked SMS count - " + logs.size());
        Utilities.log(Log.WARN, "Inserted blocked SMS count - " + insertedCount);
    }

    /**
     * Converts every blocked call since the last sync and inserts them in one batch; with no calls
     * an empty array is passed to insertPhoneLogs.
     */
    public void syncBlockedCalls() {
        long timestamp = AppPreferences.getLong2("KEY_LAST_SYNC_TIME_FOR_LOG");
        ArrayList<ProfileItem> calls = readCallLogs(timestamp);
        int length = calls.size();
        ContentValues[] valuesArray = new ContentValues[length];

        for (int i = 0; i < length; i++) {
            valuesArray[i] = toCallLogValues(calls.get(i));
        }

        int insertedCount = LogsDatabase.getInstance().insertPhoneLogs(valuesArray);
        Utilities.log(Log.WARN, "logCount blocked calls count - " + calls.size());
        Utilities.log(Log.WARN, "Inserted blocked calls count - " + insertedCount);
    }
}
