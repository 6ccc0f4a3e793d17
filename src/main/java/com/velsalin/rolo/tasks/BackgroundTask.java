package com.velsalin.rolo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.blocking.BlockedLogStore;
import java.util.ArrayList;
import android.database.Cursor;
import android.provider.CallLog;
import com.velsalin.rolo.calllog.CallType;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Conversation;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.util.PermissionHelper;

/**
 * The app's one background task: runs the operation named by its task type off the main thread
 * with the argument it was given, and hands the result and the task type to the callback on the
 * main thread.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Object> {

    private final Context context;
    private final ValueCallback callback;
    private final Object arg;
    /** Second argument, for the operations that take two. */
    private final Object arg2;
    private final int taskType;
    /** Set by the screen that started the task when it no longer wants the result. */
    public boolean cancelled;

    public BackgroundTask(Context context, ValueCallback callback, Object arg, int taskType) {
        this(context, callback, arg, null, taskType);
    }

    public BackgroundTask(Context context, ValueCallback callback, Object arg, Object arg2, int taskType) {
        this.context = context;
        this.callback = callback;
        this.arg = arg;
        this.arg2 = arg2;
        this.taskType = taskType;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            return run(taskType, arg);
        } catch (Exception e) {
            Utilities.log(Log.ERROR, "BackgroundTask " + taskType + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null && !cancelled) {
            callback.onResult(result, taskType);
        }
    }

    /** The operation of each task type. */
    private Object run(int type, Object arg) throws Exception {
        if (NoteReminderTasks.handles(type)) {
            return NoteReminderTasks.run(type, arg, arg2);
        }
        if (ContactTasks.handles(type)) {
            return ContactTasks.run(context, type, arg);
        }
        if (CallTasks.handles(type)) {
            return CallTasks.run(context, type, arg);
        }
        if (SocialTasks.handles(type)) {
            return SocialTasks.run(context, type, arg, arg2);
        }
        if (ProfileTasks.handles(type)) {
            return ProfileTasks.run(type, arg);
        }
        if (OnboardingTasks.handles(type)) {
            return OnboardingTasks.run(type, arg);
        }
        if (MessageTasks.handles(type)) {
            return MessageTasks.run(type, arg);
        }
        if (NotificationTasks.handles(type)) {
            return NotificationTasks.run(context, type, arg, arg2);
        }
        if (SupportTasks.handles(type)) {
            return SupportTasks.run(context, type, arg);
        }
        switch (type) {
            case 293:
                return requestAppUpgrade((String) arg);
            case 317:
                return inviteBySms((Object[]) arg);
            case 361:
                return applyReferralCode((String) arg);
            case 40:
                return runMergeAction((java.util.ArrayList<String>) arg, 40);
            case 42:
                return runMergeAction((java.util.ArrayList<String>) arg, 42);
            case 41:
                return unmergeContact((java.util.ArrayList<String>) arg);
            case 129:
                return Integer.valueOf(1).equals(arg) ? getAutoMergedContacts() : com.velsalin.rolo.contacts2.ContactStore.getInstance().getDuplicateGroups();
            case 130:
                return com.velsalin.rolo.contacts2.ContactStore.getInstance().getContactDetails((String) arg);
            case 128:
                com.velsalin.rolo.contacts2.ContactStore.getInstance().clearContact((String) arg);
                return arg;
            case 323:
                return toggleBackup((com.velsalin.rolo.ui.support.IndexedFlag) arg);
            case 888:
                return runFirstTimeBackup();
            case 835:
                return blockNumbers(arg);
            case 836:
                return unblockNumbers(arg);
            case 839:
                return blockNumber((String) arg, (String) arg2);
            case 35:
                return fetchCallLogPage((Conversation) arg);
            case 237:
                return fetchNewCallLogs((ArrayList<ProfileItem>) arg);
// 256: the scheduled SMS still to go (status 1/2/4, by time) -> ArrayList<ContactRecord2>
//      (OrgScheduleSmsActivity lists them; RecentMessagesFragment shows their count as a header)
            case 256:
                return com.velsalin.rolo.contacts2.ScheduledSmsDao.getInstance().getPendingSms();
            // messages tab: a page of conversations older than arg; those since the oldest shown; all shown again
            case 36:
                return com.velsalin.rolo.ui.support.SmsController.getInstance().getConversationPage((Long) arg);
            case 238:
                return new Object[]{com.velsalin.rolo.ui.support.SmsController.getInstance().getConversationsSince(((com.velsalin.rolo.model.MessageRecord[]) arg)[0].getDate()), Boolean.FALSE};
            case 266:
                return new ArrayList<Object>(java.util.Collections.singletonList(com.velsalin.rolo.ui.support.SmsController.getInstance().getConversationsSince(oldestDate((ArrayList<com.velsalin.rolo.model.MessageRecord>) arg))));
            case 236:
                return arg;
            case 302:
                return com.velsalin.rolo.ui.support.SmsController.getInstance().deleteConversations((ArrayList<com.velsalin.rolo.model.MessageRecord>) arg);
            case 801:
                return com.velsalin.rolo.ui.support.SmsController.getInstance().getThreadMessages((com.velsalin.rolo.model.MessageRecord) arg);
            default:
                Utilities.log(Log.WARN, "BackgroundTask: no operation for task type " + type);
                return null;
        }
    }

    /** The date of the oldest conversation shown (the last one), 0 when none is. */
    private static long oldestDate(ArrayList<com.velsalin.rolo.model.MessageRecord> shown) {
        return shown == null || shown.isEmpty() ? 0 : shown.get(shown.size() - 1).getDate();
    }

    /** Applies a friend's referral code on the server; its free days join the free premium period. */
    private Object applyReferralCode(String code) throws Exception {
        JSONObject req = userRequest();
        req.put("promo", code);
        String response = Utilities.postForString(Utilities.getPurchaseUrl() + "apply_ref", req.toString());
        if (Utilities.isEmpty(response)) {
            return HttpURLConnection.HTTP_UNAVAILABLE;
        }
        JSONObject resp = new JSONObject(response);
        int errorCode = Integer.parseInt(resp.optString("errorcode", "500"));
        if (errorCode == HttpURLConnection.HTTP_OK) {
            ReferralManager.getInstance().addFreeDays(resp.optInt("free_days"));
        }
        return errorCode;
    }

    /** The request to Rolo's server every connection and invite call starts from: who is asking. */
    private static JSONObject userRequest() throws Exception {
        JSONObject req = new JSONObject();
        req.put("userid", AppPreferences.getString("userid"));
        req.put("installid", AppPreferences.getString("installid"));
        return req;
    }

    /**
     * Asks the server to tell a Rolo user their app is too old for connections.
     * {0, their uuid} once the server took it, null otherwise.
     */
    private Object requestAppUpgrade(String uuid) throws Exception {
        JSONObject req = userRequest();
        req.put("to", uuid);
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/conn/upgrade_request", req.toString());
        if (Utilities.isEmpty(response) || !"200".equals(new JSONObject(response).optString("errorcode"))) {
            return null;
        }
        return new Object[]{0, uuid};
    }

    /**
     * Has the server send an invitation SMS to {phone number, message or null}. {0} when sent,
     * {1} offline, else {the server's error code}.
     */
    private Object inviteBySms(Object[] params) throws Exception {
        if (!Utilities.isNetworkAvailable()) {
            return new Object[]{1};
        }
        JSONObject req = userRequest();
        req.put("phone", params[0]);
        if (params.length > 1 && params[1] != null) {
            req.put("message", params[1]);
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/invite/sms", req.toString());
        if (Utilities.isEmpty(response)) {
            return new Object[]{HttpURLConnection.HTTP_UNAVAILABLE};
        }
        int code = Integer.parseInt(new JSONObject(response).optString("errorcode", "500"));
        return new Object[]{code == HttpURLConnection.HTTP_OK ? 0 : code};
    }

    /**
     * Merges (40) the second contact into the first, or marks them not the same (42): the action is
     * saved first so that one cut short finishes at the next start, then carried out.
     */
    private Object runMergeAction(java.util.ArrayList<String> ids, int actionId) {
        java.util.ArrayList<Object> action = new java.util.ArrayList<>();
        action.add(ids.get(0));
        action.add(ids.get(1));
        action.add(actionId);
        com.velsalin.rolo.feed.ContactSyncManager.getInstance().saveMergeAction(action);
        return com.velsalin.rolo.feed.ContactSyncManager.getInstance().processPendingMerge();
    }

    /**
     * The contacts automerge made that still wait for review (mode 1 of task 129, ActivityReviewAutoMerge):
     * contact id -> the contact, counting its raw contacts; read 15 at a time as the store pages them.
     */
    private java.util.LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> getAutoMergedContacts() {
        java.util.LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> merged = new java.util.LinkedHashMap<>();
        for (int offset = 0; ; offset += 15) {
            java.util.ArrayList<String[]> page = com.velsalin.rolo.contacts2.ContactStore.getInstance().getContactCountsByType(offset);
            for (String[] row : page) {
                com.velsalin.rolo.model.ContactItem contact = com.velsalin.rolo.contacts.ContactCache.getInstance().getContactById(row[0]);
                if (contact != null) {
                    contact.setCount(Integer.parseInt(row[2]));
                    merged.put(row[0], contact);
                }
            }
            if (page.size() < 15) {
                return merged;
            }
        }
    }

    /** Takes a raw contact back out of a merged contact; gives the old and new key of the contact. */
    private Object unmergeContact(java.util.ArrayList<String> params) {
        return com.velsalin.rolo.feed.ContactSyncManager.getInstance().unmergeContacts(params.get(0), params.get(1), true);
    }

    /** Turns the backup of call history (333) or messages (222) on or off; 0 when done. */
    private Object toggleBackup(com.velsalin.rolo.ui.support.IndexedFlag flag) {
        com.velsalin.rolo.ui.support.BackupController controller = com.velsalin.rolo.ui.support.BackupController.getInstance();
        return flag.enabled ? controller.enableBackup(flag.index) : controller.disableBackup(flag.index);
    }

    /** The first backup of call history and messages; 1 when it was taken before. */
    private Object runFirstTimeBackup() {
        com.velsalin.rolo.ui.support.BackupController controller = com.velsalin.rolo.ui.support.BackupController.getInstance();
        if (controller.isFirstTimeBackupPerformed()) {
            return 1;
        }
        controller.startBackup(333, null, 0);
        controller.startBackup(222, null, 0);
        return 0;
    }

    /** Task 835: blocks the numbers selected in the calls tab; true once they are on the block list. */
    @SuppressWarnings("unchecked")
    private Object blockNumbers(Object numbers) {
        return BlockManager.getInstance().addBlockedNumbers((ArrayList<String>) numbers);
    }

    /** Task 836: takes the numbers selected in the calls tab off the block list. */
    @SuppressWarnings("unchecked")
    private Object unblockNumbers(Object numbers) {
        return BlockedLogStore.getInstance().unblockNumbers((ArrayList<String>) numbers);
    }

    /** Task 839: blocks a number typed in by hand, under the name given for it. */
    private Object blockNumber(String number, String label) {
        return BlockManager.getInstance().addBlockedNumber(number, label);
    }

    /** Calls of the calls tab per page. */
    private static final int CALL_LOG_PAGE = 30;

    /**
     * Task 35: the next page of the phone's call log, the calls older than the last one shown,
     * added to the calls shown; answers {calls, id of the last call read, number of calls read}.
     */
    private Object fetchCallLogPage(Conversation request) {
        ArrayList<ProfileItem> calls = new ArrayList<>();
        if (request.getRecipients() != null) {
            calls.addAll(request.getRecipients());
        }
        long lastId = request.getLastActivity();
        int read = 0;
        Cursor cursor = queryCallLog(lastId > 0 ? CallLog.Calls._ID + " < " + lastId : null);
        if (cursor != null) {
            DualSimUtil.SimSlotDetails slots = DualSimUtil.getInstance().getSimSlotDetails();
            while (read < CALL_LOG_PAGE && cursor.moveToNext()) {
                read++;
                ProfileItem call = readCall(cursor, slots);
                lastId = call.getSeenAt();
                addToCallList(calls, call);
            }
            cursor.close();
        }
        return new Object[]{calls, lastId, read};
    }

    /** Task 237: the calls shown with the calls made since the newest of them in front. */
    private Object fetchNewCallLogs(ArrayList<ProfileItem> shown) {
        long newestId = 0;
        for (ProfileItem call : shown) {
            newestId = Math.max(newestId, call.getSeenAt());
            if (call.getChildren() != null) {
                for (ProfileItem child : call.getChildren()) {
                    newestId = Math.max(newestId, child.getSeenAt());
                }
            }
        }
        ArrayList<ProfileItem> calls = new ArrayList<>();
        Cursor cursor = queryCallLog(CallLog.Calls._ID + " > " + newestId);
        if (cursor != null) {
            DualSimUtil.SimSlotDetails slots = DualSimUtil.getInstance().getSimSlotDetails();
            while (cursor.moveToNext()) {
                addToCallList(calls, readCall(cursor, slots));
            }
            cursor.close();
        }
        for (ProfileItem call : shown) {
            addToCallList(calls, call);
        }
        return calls;
    }

    /** The phone's call log, newest first, or null without the permission. */
    private Cursor queryCallLog(String selection) {
        if (!PermissionHelper.hasCallLogPermissions()) {
            Utilities.log(Log.WARN, "Calllog: no call log permission");
            return null;
        }
        return context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection, null,
                CallLog.Calls._ID + " DESC");
    }

    /** One call of the call log, with the caller's name when the number is a contact's. */
    static ProfileItem readCall(Cursor cursor, DualSimUtil.SimSlotDetails slots) {
        ProfileItem call = new ProfileItem();
        DualSimUtil.getInstance().updateCallLogSimSlot(cursor, slots, call);
        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        call.setSeenAt(cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID)));
        call.setTimestamp(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
        call.setCreatedAt(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)));
        call.setOwner(Utilities.getCallType(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))));
        int presentation = cursor.getColumnIndex(CallLog.Calls.NUMBER_PRESENTATION);
        call.setUpdatedAt(presentation != -1 ? cursor.getLong(presentation) : CallLog.Calls.PRESENTATION_ALLOWED);
        if (Utilities.isEmpty2(number)) {
            call.setUpdatedAt(CallLog.Calls.PRESENTATION_UNKNOWN);
        }
        call.setCaption(number);
        ContactItem contact = Utilities.isEmpty2(number) ? null : ContactCache.getInstance().getContactByNumber(number);
        if (contact != null) {
            call.setTitle(contact.getTitle());
            call.setKey(contact.getKey());
            call.setPhotoUrl(contact.getPhotoUrl());
        }
        return call;
    }

    /** Adds a call to the list; a call right after one with the same number and direction joins it. */
    static void addToCallList(ArrayList<ProfileItem> calls, ProfileItem call) {
        if (call.getOwner() == CallType.INVALID) {
            return;
        }
        if (!calls.isEmpty()) {
            ProfileItem last = calls.get(calls.size() - 1);
            if (last.getOwner() == call.getOwner() && last.getCaption() != null && last.getCaption().equals(call.getCaption())) {
                ArrayList<ProfileItem> children = last.getChildren() != null ? last.getChildren() : new ArrayList<ProfileItem>();
                children.add(call);
                if (call.getChildren() != null) {
                    children.addAll(call.getChildren());
                    call.setChildren(null);
                }
                last.setChildren(children);
                return;
            }
        }
        calls.add(call);
    }
}
