package com.velsalin.rolo.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Log;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.GroupConversationCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.SessionStats;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The call operations of BackgroundTask: the calls tab's selection (delete the selected calls,
 * the list again after numbers were blocked), its refresh when contacts change, its missed-call
 * and restore flags, and the caller overlay's recent calls and messages with one caller; for the
 * search's message results, the group conversation of a found SMS and the address of a found MMS.
 */
class CallTasks {

    /** Rows of the caller overlay's recent list per page. */
    private static final int RECENT_PAGE = 15;

    private CallTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        switch (type) {
            case 78: case 235: case 249: case 264: case 265: case 282: case 373: case 379:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("unchecked")
    static Object run(Context context, int type, Object arg) {
        switch (type) {
            case 264: {
                // [the calls shown, the indexes of the selected rows among them]
                ArrayList<Object> params = (ArrayList<Object>) arg;
                return deleteCalls(context, (ArrayList<ProfileItem>) params.get(0), (ArrayList<Integer>) params.get(1));
            }
            case 265: {
                ArrayList<ArrayList<ProfileItem>> result = new ArrayList<>();
                result.add(rereadCalls(context, (ArrayList<ProfileItem>) arg));
                return result;
            }
            case 235:
                updateCallers((ArrayList<ProfileItem>) arg);
                return arg;
            case 249:
                // missed calls since the user last cleared them: the calls tab now lists them
                return !ContactSyncer.getInstance().getCallLogs().isEmpty();
            case 282:
                // the calls tab refreshes while a restore writes calls back into the call log
                return BackupController.getInstance().isCallRestoreRunning();
            case 78:
                return recentLogs(context, (SessionStats) arg);
            case 379: {
                // the group conversation (several recipients) of this thread id, null for one person's
                GroupConversationCache groups = GroupConversationCache.getInstance();
                groups.init(context);
                return groups.findConversation((String) arg);
            }
            case 373: {
                // [thread id, MMS id] -> the address the MMS came from
                ArrayList<String> ids = (ArrayList<String>) arg;
                return SmsController.getInstance().getAddressFromThread(ids.get(0), ids.get(1));
            }
            default:
                return null;
        }
    }

    /**
     * Task 264: deletes the calls of the selected rows (a row's repeated calls with it) from the
     * phone's call log; answers {true, the calls left} or {false} when they could not be deleted.
     */
    private static ArrayList<Object> deleteCalls(Context context, ArrayList<ProfileItem> shown, ArrayList<Integer> rows) {
        ArrayList<Object> result = new ArrayList<>();
        if (!PermissionHelper.hasWriteCallLogPermission() || shown == null) {
            result.add(Boolean.FALSE);
            return result;
        }
        StringBuilder ids = new StringBuilder();
        for (int row : rows) {
            if (row < 0 || row >= shown.size()) {
                continue;
            }
            ProfileItem call = shown.get(row);
            appendId(ids, call);
            if (call.getChildren() != null) {
                for (ProfileItem child : call.getChildren()) {
                    appendId(ids, child);
                }
            }
        }
        if (ids.length() == 0) {
            result.add(Boolean.FALSE);
            return result;
        }
        int deleted = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                CallLog.Calls._ID + " IN (" + ids + ")", null);
        Utilities.log(Log.WARN, "Calllog: deleted " + deleted + " calls");
        ArrayList<ProfileItem> left = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            if (!rows.contains(i)) {
                left.add(shown.get(i));
            }
        }
        result.add(deleted > 0);
        result.add(left);
        return result;
    }

    private static void appendId(StringBuilder ids, ProfileItem call) {
        if (ids.length() > 0) {
            ids.append(',');
        }
        ids.append(call.getSeenAt());
    }

    /** Task 265: the calls shown read again from the call log, as they are now. */
    private static ArrayList<ProfileItem> rereadCalls(Context context, ArrayList<ProfileItem> shown) {
        ArrayList<ProfileItem> calls = new ArrayList<>();
        if (shown == null || shown.isEmpty() || !PermissionHelper.hasCallLogPermissions()) {
            return shown != null ? shown : calls;
        }
        long oldestId = Long.MAX_VALUE;
        for (ProfileItem call : shown) {
            oldestId = Math.min(oldestId, call.getSeenAt());
            if (call.getChildren() != null) {
                for (ProfileItem child : call.getChildren()) {
                    oldestId = Math.min(oldestId, child.getSeenAt());
                }
            }
        }
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                CallLog.Calls._ID + " >= " + oldestId, null, CallLog.Calls._ID + " DESC");
        if (cursor == null) {
            return shown;
        }
        DualSimUtil.SimSlotDetails slots = DualSimUtil.getInstance().getSimSlotDetails();
        while (cursor.moveToNext()) {
            BackgroundTask.addToCallList(calls, BackgroundTask.readCall(cursor, slots));
        }
        cursor.close();
        return calls;
    }

    /** Task 235: the contacts changed; each call shown takes its caller's name and photo again. */
    private static void updateCallers(ArrayList<ProfileItem> shown) {
        if (shown == null) {
            return;
        }
        for (ProfileItem call : shown) {
            updateCaller(call);
            if (call.getChildren() != null) {
                for (ProfileItem child : call.getChildren()) {
                    updateCaller(child);
                }
            }
        }
    }

    private static void updateCaller(ProfileItem call) {
        String number = call.getCaption();
        ContactItem contact = Utilities.isEmpty2(number) ? null : ContactCache.getInstance().getContactByNumber(number);
        if (contact != null) {
            call.setTitle(contact.getTitle());
            call.setKey(contact.getKey());
            call.setPhotoUrl(contact.getPhotoUrl());
        } else if (call.getKey() != null) {
            // the contact is gone (a name typed on the row, without a contact yet, stays)
            call.setTitle(null);
            call.setKey(null);
            call.setPhotoUrl(null);
        }
    }

    /**
     * Task 78: the caller overlay's recent calls (30) and SMS (31) with the selected caller, newest
     * first, a page at a time: those older than the last one shown (stats' start time).
     */
    private static ArrayList<ListEntry> recentLogs(Context context, SessionStats stats) {
        String wanted = Utilities.normalizeNumber(stats.getLabel());
        long before = stats.getStartTime() > 0 ? stats.getStartTime() : Long.MAX_VALUE;
        ArrayList<ListEntry> logs = new ArrayList<>();
        if (wanted == null) {
            return logs;
        }
        ContentResolver resolver = context.getContentResolver();
        String[] args = {String.valueOf(before)};
        if (PermissionHelper.hasCallLogPermissions()) {
            Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.DATE + " < ?", args,
                    CallLog.Calls.DATE + " DESC");
            DualSimUtil.SimSlotDetails slots = DualSimUtil.getInstance().getSimSlotDetails();
            while (c != null && c.moveToNext()) {
                String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                if (Utilities.isEmpty2(number) || !wanted.equals(Utilities.normalizeNumber(number))) {
                    continue;
                }
                ProfileItem call = BackgroundTask.readCall(c, slots);
                logs.add(entry(30, call, call.getTimestamp(), call.getSeenAt()));
            }
            if (c != null) {
                c.close();
            }
        }
        if (PermissionHelper.hasReadSmsPermission()) {
            Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, null, Telephony.Sms.DATE + " < ?", args,
                    Telephony.Sms.DATE + " DESC");
            while (c != null && c.moveToNext()) {
                String address = c.getString(c.getColumnIndex(Telephony.Sms.ADDRESS));
                if (Utilities.isEmpty2(address) || !wanted.equals(Utilities.normalizeNumber(address))) {
                    continue;
                }
                MessageRecord sms = new MessageRecord();
                sms.setNormalizedAddress(address);
                sms.setAddress(c.getString(c.getColumnIndex(Telephony.Sms.BODY)));
                sms.setDate(c.getLong(c.getColumnIndex(Telephony.Sms.DATE)));
                sms.setType(c.getInt(c.getColumnIndex(Telephony.Sms.TYPE)));
                sms.setThreadId(c.getInt(c.getColumnIndex(Telephony.Sms.THREAD_ID)));
                logs.add(entry(31, sms, sms.getDate(), c.getLong(c.getColumnIndex(Telephony.Sms._ID))));
            }
            if (c != null) {
                c.close();
            }
        }
        Collections.sort(logs, new Comparator<ListEntry>() {
            @Override
            public int compare(ListEntry a, ListEntry b) {
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        });
        return logs.size() > RECENT_PAGE ? new ArrayList<>(logs.subList(0, RECENT_PAGE)) : logs;
    }

    /** A row of the overlay's list: its kind, what it shows, its time and the id of its call or SMS. */
    private static ListEntry entry(int kind, Object payload, long time, long id) {
        ListEntry entry = new ListEntry(kind, payload);
        entry.setTimestamp(time);
        entry.setDuration(id);
        return entry;
    }
}
