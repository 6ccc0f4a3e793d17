/*
 * Lazily created singleton that loads, once per init call, a list of group message threads from
 * the telephony conversations provider. init stores the context, resets the list and queries the
 * provider. A thread is kept only when its type equals Telephony.Sms.MESSAGE_TYPE_INBOX, it has
 * more than one recipient ID and those IDs resolve to addresses. findConversation then looks up a
 * thread by ID in that list. The list and context are static and are replaced on every init call.
 */
package com.velsalin.rolo.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.ui.support.EventProfiler;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class GroupConversationCache {


    /**
     * Static and rebuilt on each init; findConversation reads it without locking.
     */
    private static ArrayList<MessageRecord> conversations;
    private static Context context;
    private static GroupConversationCache instance;
    /**
     * True only after an init that found at least one group thread.
     */
    private boolean ready = false;

    public static void logDebug(String s) {
        Utilities.log(5, "---> GroupMmsConvEntryCache: " + s);
    }

    /**
     * Double-checked creation: the inner check stops two threads that both saw null from creating
     * two instances.
     */
    public static GroupConversationCache getInstance() {
        if(instance == null) {
            synchronized (GroupConversationCache.class) {
                if(instance == null) {
                    instance = new GroupConversationCache();
                }
            }
        }

        return instance;
    }


    private void loadGroupConversations(){


        // Without SMS permission nothing is queried and the list stays empty, so the cache stays
        // not ready.
        if(!isAvailable()) {
            return;
        }



        EventProfiler ep = new EventProfiler();

        Uri uri = getConversationsUri();
        String[] projection = {
                Telephony.Threads._ID
                , Telephony.ThreadsColumns.TYPE
                , Telephony.ThreadsColumns.RECIPIENT_IDS
        };

        Cursor cursor = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, projection, null, null, null);
        } catch(Exception e) {
            logDebug("cacheGroupConversations: query failed, e=" + e.getMessage());
            e.printStackTrace();
        }

        // A failed query has already been logged above; a null cursor ends the load with an empty
        // list.
        if(cursor == null) {
            return;
        }

        ep.mark("query");

        while (cursor.moveToNext()) {

            boolean group = false;
            String threadId = cursor.getString(0);
            int type = cursor.getInt(1);
            String recipientIds = cursor.getString(2);
            // Recipient IDs are space-separated, so "12 34" splits into 2 parts and counts as a
            // group, while "12" gives 1 and is skipped.
            if(type == Telephony.Sms.MESSAGE_TYPE_INBOX && recipientIds != null
                    && recipientIds.split(" ").length > 1) {
                group = true;
            }


            if(!group) {
                continue;
            }

            MessageRecord messageRecord = new MessageRecord();
            messageRecord.setGroup(true);
            // The thread ID is stored in the phone-number field, and findConversation matches
            // against this value.
            messageRecord.setPhoneNumber(threadId);
            messageRecord.setType(type);

            // Converts the space-separated recipient IDs into addresses; a null result drops this
            // thread and keeps the loop going.
            String addr = ContactSyncer.getInstance().resolveRecipientAddresses(recipientIds);
            if(addr == null) {
                logDebug("cacheGroupConversations: failed to fetch addr, threadId=" + threadId);
                continue;
            }

            messageRecord.setNormalizedAddress(addr);
            // The size is the number of space-separated addresses, for example "a b c" gives 3.
            messageRecord.setSize(addr.split(" ").length);

            conversations.add(messageRecord);
        }

        ep.mark("process");

        logDebug("total=" + cursor.getCount() + ", cached=" + conversations.size());
        logDebug(ep.summarize());

        // The cursor is closed only on this path, after the loop ends.
        cursor.close();
    }

    private boolean isAvailable() {
        return PermissionHelper.hasSmsPermissions();
    }

    private void markNotReady() {
        ready = false;
    }


    private void markReady() {
        ready = true;
    }


    private boolean isNotReady() {
        return !ready;
    }


    public Uri getConversationsUri() {
        return Uri.parse("content://mms-sms/conversations?simple=true");
    }


    /**
     * Must run before findConversation gives any result; each call reloads the whole list on the
     * calling thread.
     */
    public void init(Context ctx) {
        context = ctx;
        markNotReady();
        conversations = new ArrayList<>();
        loadGroupConversations();
        // An empty result leaves the cache not ready, so every lookup returns null until a later
        // init finds a group.
        if(conversations != null && conversations.size() > 0) {
            markReady();
        }
    }

    /**
     * Linear scan comparing the address with each record's stored thread ID; it returns the first
     * match, or null when the address is null, the cache is not ready or nothing matches.
     */
    public MessageRecord findConversation(String address) {
        if(address == null || isNotReady()) {
            return null;
        }

        for (MessageRecord mr: conversations) {
            if(address.equals(mr.getPhoneNumber())) {
                return mr;
            }
        }

        return null;
    }



}
