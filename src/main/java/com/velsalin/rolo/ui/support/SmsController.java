/*
 * Sends SMS and MMS through the klinker send_message library, reads and deletes rows of the
 * Android telephony provider, and shows the dialogs that ask the user to make this app the default
 * SMS handler. One eagerly built instance is reached through getInstance(). Its only mutable
 * fields are the submit callback and the sortedQuerySupported flag. Signature, delivery-receipt,
 * last-seen and tooltip settings live in AppPreferences. Sending flows from sendViaRolo,
 * sendGroupSms or resendFailedMessage into sendMessage, which picks SMS or MMS, builds the sent
 * and delivered broadcasts and hands the message to a Transaction. Conversation lists merge
 * provider threads from loadConversations with IP message threads from LogsDatabase and sort them
 * newest first.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.CallHandler;
import com.velsalin.rolo.contacts.CallStateManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Controller to handle sending/receiving SMS helpers etc
 */
public class SmsController {
    /**
     * Provider URI of the sent SMS box, exposed for callers.
     */
    public static final Uri SENT_URI = Telephony.Sms.Sent.CONTENT_URI;
    /**
     * Built when the class loads, so getInstance() never returns null and needs no locking.
     */
    private static SmsController instance = new SmsController();
    
    /**
     * Action suffixes that buildSentIntent and buildDeliveredIntent prefix with the package name;
     * for a package p the action is "p.SMS_SENT". BroadcastUtils.addClassName is given the bare
     * suffix.
     */
    public String smsSentAction = ".SMS_SENT";
    public String mmsSentAction = ".MMS_SENT";
    public String smsDeliveredAction = ".SMS_DELIVERED";
    
    private boolean enabled = true;
    /**
     * Listener held for other screens through setCallback, getCallback and clearCallback; null
     * when none is registered.
     */
    private Listeners.SubmitListener callback = null;
    
    private final String lastSeenKey = "SmsLastSeenTime";
    /**
     * Starts true; configureConversationQuery sets it false only when the sole query that returns
     * rows is the unsorted one.
     */
    private boolean sortedQuerySupported = true;
    private final String signatureKey = "keyMsgSignature";
    
    public static SmsController getInstance() {
        return instance;
    }
    
    /**
     * Re-sends a failed message as a new one with no SIM slot chosen, then deletes the old row by
     * its SMS id. Returns the count from deleteSmsMessages, which is -1 when the app may not write
     * SMS.
     */
    public int resendFailedMessage(int id, String address, String body, ArrayList<Integer> typesArray, ArrayList<Uri> uriArray) {
        Utilities.logResend("Resend request for id: " + id);
        // A null sim slot makes sendMessage mark the broadcast as not dual-SIM and leave the
        // subscription unset.
        sendViaRolo(ApplicationNekt.getAppContext(), address, body, typesArray, uriArray, null);

        // delete previously saved (failed) message
        Utilities.logResend("Now deleting failed message, id: " + id);
        ArrayList<Integer> messageIdList = new ArrayList<>();
        messageIdList.add(id);
        return deleteSmsMessages(messageIdList);
    }
    
    /**
     * Returns 0 once the message is handed to sendMessage, which means queued rather than
     * delivered. Returns -2 when the app is not the default SMS app. The address is reduced to its
     * digits before sending.
     */
    public int sendViaRolo(Context context, String address, String body, 
            ArrayList<Integer> typesArray, ArrayList<Uri> uriArray, int[] simSlot) {
        if (isDefaultSmsApp()) {
            String[] destinations = new String[]{Utilities.extractDigits(address)};
            sendMessage(context, destinations, body, simSlot, 0, typesArray, uriArray);
            return 0;
        }
        Utilities.logMmsSms("cannot send msg via rolo");
        return -2;
    }
    
    /**
     * Marks every unread SMS of a thread as read and seen, then does the same for the thread's MMS
     * through MmsHelper. Returns the summed row count, or 0 for an empty thread id, for missing
     * SMS permissions, or when Utilities.isSmsPermitted() is false.
     */
    public int markThreadRead(String threadId) {
        Utilities.log(5, "---> marking SMS messages as read in thread");
        if (Utilities.isEmpty2(threadId)) {
            Utilities.log(5, "Marking sms as read : thread id can't be null");
            return 0;
        }
        if (!PermissionHelper.hasSmsPermissions()) {
            Utilities.log(5, " You cann't go forward: Read/Write SMS Permission not giver/Revokde : markAllSmsAsReadInThread(..)");
            return 0;
        }
        if (!Utilities.isSmsPermitted()) {
            Utilities.log(5, "Marking message as Read : need to make Rolo as default SMS app.");
            return 0;
        }
        int total = 0;
        ContentResolver contentResolver = ApplicationNekt.getAppContext().getContentResolver();
        // One cutoff is taken before both updates, so a message dated after this instant stays
        // unread. SMS dates are in milliseconds and MMS dates in seconds, so the same instant is
        // divided by 1000 for the MMS step; for example, 5,999 ms becomes 5 s.
        long timeStamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        try {
            // read = 0 limits the update to unread rows, so the count covers only rows that
            // changed. A failure is logged and leaves total at 0 before the MMS count is added.
            total = contentResolver.update(Telephony.Sms.CONTENT_URI, values, "thread_id = ? AND read = ? AND date <= ? ",
                    new String[]{threadId, String.valueOf(0), String.valueOf(timeStamp)});
            Utilities.log(5, "Total message mark as Read in thread :" + total);
        } catch (Exception ex) {
            Utilities.logSmsDelete("Failed to mark sms as read in thread id: " + threadId);
            ex.printStackTrace();
        }
        
        // timestamp stored in seconds for MMS
        timeStamp = timeStamp/1000;
        // handle MMS records too
        total += MmsHelper.markMmsRead(threadId, timeStamp);
        // The total is the SMS rows updated plus whatever MmsHelper.markMmsRead reports for the
        // same thread.
        return total;
    }
    
    /**
     * Runs a conversation query with the limit carried in the sort clause, since
     * ContentResolver.query has no separate limit argument. Returns null instead of throwing when
     * the provider rejects the query.
     */
    public Cursor queryConversations(Uri uri, String[] projection, int limit) {
        String sortOrder = "normalized_date DESC ";
        // Worked values: limit 20 gives "normalized_date DESC  limit 20", and limit 0 gives
        // "normalized_date DESC " with no limit. Any negative limit gives null, which leaves the
        // order to the provider.
        sortOrder += limit > 0 ? " limit " + limit : "";
        sortOrder = limit < 0 ? null : sortOrder;
        
        try {
            Context context = ApplicationNekt.getAppContext();
            ContentResolver resolver = context.getContentResolver();
            return resolver.query(uri, projection, null, null, sortOrder);
        } catch (Exception ex) {
            Utilities.logRoloSms("Exception querying (" + uri.toString() + "): " + ex);
            return null;
        }
    }
    
    /**
     * Sends one message to all participants as a group. Returns 0 when the app is not the default
     * SMS app, otherwise the thread id the message was sent into. The map's insertion order sets
     * the order of destinations.
     */
    public Long sendGroupSms(Context context, String groupName, LinkedHashMap<String, MessageRecord> patricipantsMap,
            String message, int slotToSend, ArrayList<Integer> typesArray, ArrayList<Uri> uriArray) {
        Long threadId = 0L;
        
        if (!isDefaultSmsApp()) {
            logGroupSms("CANNOT send group SMS, Rolo not default");
            return threadId;
        }
        
        AnalyticsTracker.getInstance().trackEvent("sent_group_sms_from_rolo");
        if (getInstance().isSendAllowed()) {
            ArrayList<MessageRecord> patricipants = toMessageList(patricipantsMap);
            String[] destinations = recipientAddresses(patricipants);
            // The same id goes both to the Transaction and to the caller. It is the provider's
            // thread for this exact recipient set, a random long when the provider gives no row,
            // or -1 without read permission.
            threadId = threadIdFor(patricipants);
            // Wrapped in an array so that hasSimSlot treats a negative slotToSend as no SIM
            // choice.
            int[] slotArr = new int[]{slotToSend};
            sendMessage(context, destinations, message, slotArr, threadId, typesArray, uriArray);
            return threadId;
        }
        return null;
    }
    
    /**
     * One page of the phone's conversations, newest first: those dated before {@code before} (the
     * newest when 0), with the IP message threads of the same time: [ArrayList<MessageRecord>,
     * Long date of the oldest one] as the messages tab reads it.
     */
    public Object[] getConversationPage(long before) {
        int limit = Utilities.getMmsSmsPageSize(before);
        // With before at 0, the newest page is loaded with no date filter. Otherwise only threads
        // strictly older than before are loaded, so a row dated exactly at the previous page's
        // oldest date is not returned again.
        ArrayList<MessageRecord> threads = before > 0
                ? loadConversations("date < ?", new String[]{String.valueOf(before)}, limit)
                : loadConversations(null, null, limit);
        // IP threads are appended without paging, and the merged list is then sorted so they
        // interleave with SMS threads by date.
        threads.addAll(asConversationRows(com.velsalin.rolo.contacts2.LogsDatabase.getInstance().getMessagesSince(before)));
        sortNewestFirst(threads);
        // The oldest date becomes the cursor for the next page. An empty result returns before
        // unchanged, so the caller's paging position does not move.
        long last = threads.isEmpty() ? before : threads.get(threads.size() - 1).getDate();
        return new Object[]{threads, last};
    }

    /** The conversations (and IP message threads) dated at or after {@code since}, newest first. */
    public ArrayList<MessageRecord> getConversationsSince(long since) {
        ArrayList<MessageRecord> threads = loadConversations("date >= ?", new String[]{String.valueOf(since)}, 0);
        // since - 1 is passed so that an IP thread dated exactly at since is included, matching
        // date >= since on the SMS side, when getMessagesAfter compares strictly.
        threads.addAll(asConversationRows(com.velsalin.rolo.contacts2.LogsDatabase.getInstance().getMessagesAfter(since - 1)));
        sortNewestFirst(threads);
        return threads;
    }

    /** IP message threads (snippet kept as address, number as normalized address) as the list's rows read them. */
    private ArrayList<MessageRecord> asConversationRows(ArrayList<MessageRecord> ipThreads) {
        // Rewrites each record in place to line up with loadConversations' rows. Body takes the
        // value held in address, address takes the normalized address, and timestamp copies date.
        // The same list object is returned.
        for (MessageRecord thread : ipThreads) {
            thread.setBody(thread.getAddress());
            thread.setAddress(thread.getNormalizedAddress());
            thread.setTimestamp(thread.getDate());
        }
        return ipThreads;
    }

    /**
     * Sorts in place by date, descending. Long.compare avoids the overflow that subtracting two
     * millisecond values into an int could give.
     */
    private void sortNewestFirst(ArrayList<MessageRecord> threads) {
        java.util.Collections.sort(threads, new java.util.Comparator<MessageRecord>() {
            @Override
            public int compare(MessageRecord a, MessageRecord b) {
                return Long.compare(b.getDate(), a.getDate());
            }
        });
    }

    /**
     * The phone's threads (content://mms-sms/conversations) as conversation rows: thread id, the
     * recipients' addresses (a group when more than one), the contact's name, the latest snippet
     * and date, the count and whether all is read. Threads of blocked numbers are left out.
     */
    private ArrayList<MessageRecord> loadConversations(String selection, String[] args, int limit) {
        // Returned empty, not null, when read permission is missing, so callers can addAll without
        // a check.
        ArrayList<MessageRecord> threads = new ArrayList<>();
        if (!PermissionHelper.hasReadSmsPermission()) {
            logInfo("loadConversations: no permission to read SMS");
            return threads;
        }
        // The column order here fixes the cursor indexes used below: 0 thread id, 1 snippet, 2
        // date, 3 read, 4 message_count, 5 recipient_ids.
        String[] projection = new String[]{"_id", "snippet", "date", "read", "message_count", "recipient_ids"};
        // A limit of 0 or less adds no LIMIT clause; for example, 0 gives "date DESC" and 30 gives
        // "date DESC LIMIT 30".
        String sort = "date DESC" + (limit > 0 ? " LIMIT " + limit : "");
        Cursor cursor = null;
        try {
            cursor = ApplicationNekt.getAppContext().getContentResolver().query(
                    Uri.parse("content://mms-sms/conversations?simple=true"), projection, selection, args, sort);
            // Read once, outside the loop, and passed to every isBlockedSms call.
            boolean smsPermitted = Utilities.isSmsPermitted();
            while (cursor != null && cursor.moveToNext()) {
                // ContactSyncer turns the provider's recipient ids into an address string, or null
                // when none resolve. Spaces separate multiple addresses, as the group test below
                // relies on.
                String addresses = com.velsalin.rolo.sync.ContactSyncer.getInstance().resolveRecipientAddresses(cursor.getString(5));
                if (addresses == null || cursor.getInt(4) == 0) {
                    continue;                       // no recipient, or a thread with no SMS yet (an IP message's)
                }
                MessageRecord thread = new MessageRecord();
                // A space in the address string means more than one recipient; for example, "111
                // 222" makes a group of size 2 below.
                thread.setGroup(addresses.contains(" "));
                // The thread id is kept in the phoneNumber field, and message_count in sortOrder.
                // getThreadMessages and deleteConversations read the thread id back from
                // getPhoneNumber.
                thread.setPhoneNumber(cursor.getString(0));
                thread.setAddress(addresses);
                thread.setNormalizedAddress(addresses);
                thread.setBody(cursor.getString(1));
                thread.setDate(cursor.getLong(2));
                thread.setTimestamp(cursor.getLong(2));
                thread.setRead(cursor.getInt(3) == 1);
                thread.setSortOrder(cursor.getInt(4));
                if (thread.isGroup()) {
                    thread.setSize(addresses.split(" ").length);
                } else {
                    // Only one-to-one threads get a contact key and title, looked up in
                    // ContactCache by their single address.
                    ContactItem contact = ContactCache.getInstance().getContactByNumber(addresses);
                    if (contact != null) {
                        thread.setKey(contact.getKey());
                        thread.setTitle(contact.getTitle());
                    }
                }
                // The block check runs after the record is built because isBlockedSms takes the
                // whole record.
                if (!com.velsalin.rolo.blocking.BlockManager.getInstance().isBlockedSms(thread, smsPermitted)) {
                    threads.add(thread);
                }
            }
        } catch (Exception ex) {
            // A failing query or row is logged and ends the loop. Rows collected before the
            // failure are still returned, and the finally block closes the cursor.
            logInfo("loadConversations: " + ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threads;
    }

    /**
     * The SMS of a conversation, oldest first: by its thread id, else by its phone number. Drafts are
     * left out. With a thread id, the thread's MMS (with their parts) are among them.
     */
    public ArrayList<MessageRecord> getThreadMessages(MessageRecord conversation) {
        // The thread id is read from the phoneNumber field, where loadConversations stores it.
        // Without one, SMS are matched by normalized address and no MMS are loaded.
        String threadId = conversation.getPhoneNumber();
        // Type 3 is the provider's draft box. For a thread id "12" the selection is "thread_id = ?
        // AND type != 3", with "12" as its argument.
        String selection = (threadId != null ? "thread_id" : "address") + " = ? AND type != 3";
        String[] args = {threadId != null ? threadId : conversation.getNormalizedAddress()};
        ArrayList<MessageRecord> messages = new ArrayList<>();
        // The provider sorts these rows ascending; the list is re-sorted below only when the MMS
        // query ran.
        Cursor c = ApplicationNekt.getAppContext().getContentResolver().query(Telephony.Sms.CONTENT_URI, null, selection, args, "date ASC");
        // A null SMS cursor returns an empty list before the MMS step, so that thread's MMS are
        // not loaded either.
        if (c == null) {
            return messages;
        }
        try {
            while (c.moveToNext()) {
                MessageRecord m = new MessageRecord();
                // Provider columns go into the record's existing fields: _id into slot, body into
                // address, the message's address into normalizedAddress, read into priority and
                // status into threadId. Code that shows these messages must read them from those
                // fields.
                m.setSlot(c.getInt(c.getColumnIndex("_id")));
                m.setPhoneNumber(c.getString(c.getColumnIndex("thread_id")));
                m.setNormalizedAddress(c.getString(c.getColumnIndex("address")));
                m.setAddress(c.getString(c.getColumnIndex("body")));
                m.setDate(c.getLong(c.getColumnIndex("date")));
                m.setType(c.getInt(c.getColumnIndex("type")));
                m.setPriority(c.getInt(c.getColumnIndex("read")));
                m.setThreadId(c.getInt(c.getColumnIndex("status")));
                messages.add(m);
            }
        } finally {
            c.close();
        }
        // The MMS query runs only when there is a thread id. Each row is built by
        // MmsHelper.buildMmsMessage, and rows it returns as null are skipped.
        Cursor mms = threadId == null ? null : ApplicationNekt.getAppContext().getContentResolver().query(
                Telephony.Mms.CONTENT_URI, null, "thread_id = ?", new String[]{threadId}, null);
        while (mms != null && mms.moveToNext()) {
            MessageRecord m = MmsHelper.buildMmsMessage(mms, false, conversation.getNormalizedAddress(),
                    com.velsalin.rolo.sync.MessageColumnMap.getInstance(), null);
            if (m != null) {
                messages.add(m);
            }
        }
        if (mms != null) {
            mms.close();
            // Merges SMS and MMS into one date-ascending list. Collections.sort is stable, so at
            // equal dates SMS stay before MMS.
            java.util.Collections.sort(messages, new java.util.Comparator<MessageRecord>() {
                @Override
                public int compare(MessageRecord a, MessageRecord b) {
                    return Long.compare(a.getDate(), b.getDate());
                }
            });
        }
        return messages;
    }

    /** Deletes the conversations' messages; returns the conversations that were deleted. */
    public ArrayList<MessageRecord> deleteConversations(ArrayList<MessageRecord> conversations) {
        // Each conversation's thread id is taken from its phoneNumber field.
        ArrayList<String> threadIds = new ArrayList<>();
        for (MessageRecord conversation : conversations) {
            threadIds.add(conversation.getPhoneNumber());
        }
        ArrayList<String> deletedIds = deleteThreads(threadIds);
        ArrayList<MessageRecord> deleted = new ArrayList<>();
        for (MessageRecord conversation : conversations) {
            // A null result from deleteThreads, meaning no permission or not the default app,
            // yields an empty list. A conversation counts as deleted when at least one of its SMS
            // or MMS rows was removed.
            if (deletedIds != null && deletedIds.contains(conversation.getPhoneNumber())) {
                deleted.add(conversation);
            }
        }
        return deleted;
    }

    /**
     * Maps a send result code to a user message, shows it as a long toast posted to the main
     * looper, and returns the text. The post lets it be called off the UI thread. Codes not listed
     * return null and show no toast.
     */
    public String showSendResultToast(Context context, int resultCode) {
        String sendResult = null;
        switch (resultCode) {
            case Activity.RESULT_OK:
                // A pending contact share takes precedence over the plain sent message. Its flag
                // is cleared here, so the next send shows the normal text.
                if (AppPreferences.getBoolean3("IS_CONTACT_ATTACHED")) {
                    sendResult = context.getString(R.string.ctc_shared);
                    AppPreferences.putBoolean("IS_CONTACT_ATTACHED", false);
                } else if (!getDeliveryReceiptPref()) {
                    sendResult = context.getString(R.string.sms_sent);
                } else {
                    return "Not displaying toast, receipt requested";
                }
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                sendResult = context.getString(R.string.radio_off);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                sendResult = context.getString(R.string.no_pdu_provided);
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                sendResult = context.getString(R.string.ser_not_available);
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                sendResult = context.getString(R.string.msg_service_not_available);
                break;
            default:
                break;
        }
        if (sendResult != null) {
            // Copied into a final local because the anonymous Runnable can capture only final or
            // effectively final values.
            final String resultToDisplay = sendResult;
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ApplicationNekt.getAppContext(), resultToDisplay, Toast.LENGTH_LONG).show();
                }
            });
        }
        return sendResult;
    }
    
    /**
     * Finds the address of one message in a thread by scanning the rows of the thread's
     * conversation URI and comparing each _id with msgId. Returns null for empty arguments, an
     * empty thread or no match.
     */
    public String getAddressFromThread(String groupId, String msgId) {
        logInfo("getAddrFromThread: performing looking for " + groupId + ", " + msgId);
        if (Utilities.isEmpty2(groupId) || Utilities.isEmpty2(msgId)) {
            return null;
        }
        String addr = null;
        try {
            // Projection order matters here: column 0 is compared with msgId, and column 2 is the
            // address returned.
            String[] projection = new String[]{"_id","transport_type", "address", "type", "m_type", "msg_box"};
            Uri mmsSmsConstructedUri = Uri.parse("content://mms-sms/conversations/");
            Uri specificGrpUri = Uri.withAppendedPath(mmsSmsConstructedUri, groupId);
            Cursor cursor = ApplicationNekt.getAppContext().getContentResolver().query(specificGrpUri, projection, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String _id = cursor.getString(0);
                    // _id is compared as a string, so "07" and "7" do not match.
                    if (_id.equals(msgId)) {
                        addr = cursor.getString(2);
                        logInfo("getAddrFromThread: lookup successful (addr = " + addr + "), dumping cursor \n" + DatabaseUtils.dumpCurrentRowToString(cursor));
                        break;
                    }
                }
                cursor.close();
            } else {
                return null;
            }
        } catch(Exception ex) {
            logInfo("getAddrFromThread: exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        return addr;
    }
    
    /**
     * Asks the telephony provider for the thread of exactly these recipients and returns its id as
     * a string. Returns null without read permission or when the provider returns no row.
     */
    public String lookupThreadId(String[] recipients) {
        if (!PermissionHelper.hasReadSmsPermission()) {
            logInfo("(lookupThreadId) Permission not granted to read SMS");
            return null;
        }
        long threadId = -1;
        // Each recipient becomes its own recipient query parameter; for example, two numbers give
        // threadID?recipient=111&recipient=222.
        Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
        for (String recipient : recipients) {
            uriBuilder.appendQueryParameter("recipient", recipient);
        }
        Uri uri = uriBuilder.build();
        Cursor cursor = ApplicationNekt.getInstance().getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                    cursor.close();
                    return threadId + "";
                } else {
                    logGroupSms("lookupThreadId: couldn't read from cursor for URI: " + uri.toString());
                }
            } finally {
                cursor.close();
            }
        }
        logGroupSms("lookupThreadId: failure");
        return null;
    }
    
    // for deleting conversations
    public ArrayList<String> deleteThreads(ArrayList<String> threadIds) {
        // Deletes the SMS and then the MMS of each thread id, and returns the ids where something
        // was removed. Null means nothing was attempted, because SMS permissions are missing or
        // Utilities.isSmsPermitted() is false.
        if (!PermissionHelper.hasSmsPermissions()) {
            Utilities.log(5, " You cann't go forward: Read/Write SMS Permission not giver/Revokde : deleteSMSByListOfThreadIds(..)");
            return null;
        }
        if (!Utilities.isSmsPermitted()) {
            Utilities.log(5, "Deleting message in thread : need to make Rolo as default SMS app.");
            return null;
        }
        Utilities.log(5, "Message Deletion Started......");
        int total = 0;
        ContentResolver contentResolver = ApplicationNekt.getAppContext().getContentResolver();
        // One cutoff applies to all threads, so rows dated after the call started are kept.
        long timeStamp = System.currentTimeMillis();
        ArrayList<String> deletedThreads = new ArrayList<>();
        // A thread with both SMS and MMS removed is added twice. A failure in one thread is
        // logged, and the loop goes on to the next.
        for (String threadId: threadIds) {
            try {
                int count = contentResolver.delete(Telephony.Sms.CONTENT_URI, "thread_id = ? AND date <= ? ", new String[]{ threadId, String.valueOf(timeStamp) });
                if (count != 0) {
                    total += count;
                    deletedThreads.add(threadId);
                }
                // MMS dates are in seconds, so divide by 1000
                int count2 = contentResolver.delete(Telephony.Mms.CONTENT_URI, "thread_id = ? AND date <= ? ", new String[]{ threadId, String.valueOf(timeStamp / 1000) });
                if (count2 != 0) {
                    total += count2;
                    deletedThreads.add(threadId);
                }
            } catch (Exception ex) {
                Utilities.logSmsDelete("Failed to delete all MMS in thread id: " + threadId);
                ex.printStackTrace();
            }
        }
        Utilities.log(5, "Total Message Deleted ... "+total);
        Utilities.log(5, "Message Deletion ended....");
        return deletedThreads;
    }
    
    /**
     * Shows a dialog of type 29 that reports both accept and cancel to the listener. Touches
     * outside the dialog do not dismiss it.
     */
    private void showConfirmDialog(Activity activity, String title, String message, final ConfirmListener listener) {
        final MessageDialog dlg = new MessageDialog(activity, 29, title, message,
                new DialogCallback() {
                    @Override
                    public void onAccept() {
                        listener.onConfirm();
                    }
                    
                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }
                });
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }
    
    /**
     * asks user to make Rolo default SMS app. shows benefits in general. does not limit user regarding MMS.
     */
    public void showDefaultSmsBenefits(final Activity activity) {
        Utilities.logRoloSms("Displaying benefits of making Rolo default");

        // The text is built from string resources at call time, so it follows the current locale.
        String message = buildDefaultSmsIntroText();
        String title = activity.getString(R.string.def_sms_app_header);
        showConfirmDialog(activity, title, message, new ConfirmListener() {
            @Override
            public void onCancel() {
                Utilities.logRoloSms("--> Generic limitation CANCELLED");
                
            }
            @Override
            public void onConfirm() {
                Utilities.logRoloSms("--> Generic limitation OKEYED");
                // Only the confirm path opens the system prompt to change the default SMS app;
                // cancelling just logs.
                requestDefaultSmsApp(activity);
            }
        });
    }
    
    /**
     * If the remote config skips the alert, asks for the default SMS app role right away.
     * If MMS is to be limited and isn't supported, shows the MMS limitation.
     * In all other scenarios, shows the benefits of granting default SMS app role.
     */
    public void promptDefaultSms(final Activity activity, final boolean limitMms) {
        // The remote flag is checked first, so when it is set, neither the limitation dialog nor
        // the benefits dialog is shown.
        boolean smsAlertDisabled = RemoteConfigManager.getInstance().isSmsAlertDisabled();
        if (smsAlertDisabled) {
            Utilities.logRoloSms("--> Generic limitation skipped for this user");
            requestDefaultSmsApp(activity);
        } else if (limitMms && !isMmsSupported()) {
            showMmsLimitation(activity);
        } else {
            showDefaultSmsBenefits(activity);
        }
    }
    
    /**
     * Works like showConfirmDialog but uses dialog type 21 and an empty cancel callback, so only
     * accept reaches the listener.
     */
    private void showInfoDialog(Activity activity, String title, String message, final ConfirmListener listener) {
        MessageDialog dlg = new MessageDialog(activity, 21, title, message,
                new DialogCallback() {
                    @Override
                    public void onAccept() {
                        listener.onConfirm();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }
        
    /**
     * Main send path. It appends the signature, chooses SMS or MMS, selects the SIM subscription,
     * builds the sent and delivered broadcasts, and hands the message to a klinker Transaction
     * with the given thread id.
     */
    private void sendMessage(Context context, String[] destinations, String message,
            final int[] simSlot, long threadId, ArrayList<Integer> typesArray, ArrayList<Uri> uriArray) {
        // The signature is added before the length check, so it counts toward the SMS part limit
        // below.
        message = appendSignature(message);
        
        com.klinker.android.send_message.Settings settings = new com.klinker.android.send_message.Settings();
        // System sending is used, and text is allowed to go out as MMS once it needs more parts
        // than getMaxSmsLength() allows.
        settings.setUseSystemSending(true);
        settings.setSendLongAsMms(true);
        settings.setSendLongAsMmsAfter(getMaxSmsLength());
        
        // Any one of three conditions switches to MMS. Two destinations with a short text still go
        // as group MMS. A single recipient whose text needs four SMS parts also goes as MMS,
        // because 4 > 3.
        boolean isGroupMms = destinations.length > 1;
        boolean hasAttachments = typesArray != null && typesArray.size() > 0;
        boolean useMms = isGroupMms || isLongSms(message) || hasAttachments;
        boolean isSms = !useMms;
        
        // The user's receipt preference, on when never set, controls delivery reports for this
        // message.
        settings.setDeliveryReports(getDeliveryReceiptPref());
        
        // Built before the SIM branch so that the dual-SIM extras are added to the same intent.
        final Intent sentIntent = buildSentIntent(context, isSms);
        
        // Simcard selection info
        if (hasSimSlot(simSlot)) {
            int subId = findSubIdForSlot(context, simSlot[0]);
            settings.setSubscriptionId(Integer.valueOf(subId));
            
            sentIntent.putExtra("isDualSimSending", true);
            sentIntent.putExtra("sent_sub_id", subId);
            sentIntent.putExtra("sent_slot_no", simSlot[0]);
        } else {
            sentIntent.putExtra("isDualSimSending", false);
        }
        
        // A delivered intent is always built and given the first destination's address. It is
        // registered with the Transaction only for plain SMS, below.
        Intent deliveredIntent = buildDeliveredIntent(context, isSms);
        deliveredIntent.putExtra("address", destinations[0]);
        
        com.klinker.android.send_message.Transaction sendOb = new com.klinker.android.send_message.Transaction(context, settings);
        com.klinker.android.send_message.Message msg = new com.klinker.android.send_message.Message(message, destinations);
        // Attachments are read only when MMS is used; attachMedia returns the message unchanged
        // when there are none.
        if (useMms) {
            msg = attachMedia(msg, typesArray, uriArray);
        }
        
        // The sent broadcast carries msg_type 222 for SMS and 2222 for MMS. Only SMS also gets a
        // delivered broadcast.
        if (isSms) {
            sentIntent.putExtra("msg_type", 222);
            sendOb.setExplicitBroadcastForSentSms(sentIntent);
            sendOb.setExplicitBroadcastForDeliveredSms(deliveredIntent);
        } else {
            sentIntent.putExtra("msg_type", 2222);
            sendOb.setExplicitBroadcastForSentMms(sentIntent);
        }
        // The outcome is reported later through the sent broadcast registered above.
        sendOb.sendNewMessage(msg, threadId);
        String type = useMms ? "mms" : "sms";
        Utilities.logMmsSms(type + " sent via rolo");
    }
    
    /**
     * Stores the current time in milliseconds under "SmsLastSeenTime", which getLastSeenTime reads
     * back.
     */
    public void markLastSeen() {
        Long writeTime = System.currentTimeMillis();
        saveLastSeenTime(writeTime);
    }
    
    private void saveLastSeenTime(Long time) {
        AppPreferences.putLong("SmsLastSeenTime", time);
    }
    
    public Long getLastSeenTime() {
        return AppPreferences.getLong2("SmsLastSeenTime");
    }
    
    public void disableMakeDefaultTooltip() {
        AppPreferences.putBoolean("CanShowMakeRoloDefaultToolTip", false);
    }
    
    /**
     * True only when Utilities.isIndiaUser() holds and the tooltip flag is not false. The flag
     * defaults to true, so the tooltip shows until disableMakeDefaultTooltip stores false.
     * resetDefaultTooltip removes the key, which restores that default.
     */
    public boolean shouldShowDefaultTooltip() {
        boolean showTooltip = false;
        if (Utilities.isIndiaUser()) {
            showTooltip = AppPreferences.getBoolean2("CanShowMakeRoloDefaultToolTip", true);
        }
        return showTooltip;
    }
    
    public void resetDefaultTooltip() {
        AppPreferences.remove("CanShowMakeRoloDefaultToolTip");
    }
    
    /**
     * Tells the registered listeners that conversations changed, but only once system setup has
     * reached state 109; before that it logs and returns. An exception from one step is printed
     * and swallowed, and the later steps are then skipped.
     */
    public void notifyConversationsChanged() {
        try {
            if (AppPreferences.getSystemSetup() != 109) {
                Utilities.log(5, "Auto merge not done, Abort notifying listeners..");
                return;
            }
            
            // Each listener is fetched from CallStateManager at call time and skipped when null.
            Listeners.OpenListener listener = CallStateManager.getInstance().getActionListener();
            if (listener != null) {
                listener.onOpen();
            }
            
            CallHandler handler = CallStateManager.getInstance().getHandler();
            if (handler != null) {
                handler.handle();
            }
            Utilities.startChromeSync();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private boolean isSendAllowed() {
        return true;
    }
    
    public boolean isMmsSupported() {
        return true;
    }
    
    private boolean isMmsDisabled() {
        return false;
    }
    
    public boolean isNotRestoring() {
        return !isRestoreInProgress();
    }
    
    public boolean isRestoreInProgress() {
        return true;
    }
    
    /**
     * Compared with the number of SMS parts from SmsMessage.calculateLength, and also given to the
     * sending library as its MMS threshold. Text needing 3 parts stays SMS; text needing 4 parts
     * becomes MMS.
     */
    private int getMaxSmsLength() {
        return 3; // maximum number of SMS parts before the text is sent as MMS
    }
    
    /**
     * True only for a non-null, non-empty array whose first entry is 0 or more; later entries are
     * ignored. For example, {-1} and null mean no SIM choice, and {1} selects slot 1.
     */
    private boolean hasSimSlot(int[] simSlots) {
        boolean has = false;
        if (simSlots != null && simSlots.length > 0) {
            if (simSlots[0] >= 0) {
                has = true;
            }
        }
        return has;
    }
    
    public void setDeliveryReceiptPref(boolean set) {
        Utilities.logRoloSms("User turned delivery receipt " + (set ? "ON" : "OFF"));
        AppPreferences.putBoolean("UserPrefDeliveryReceipt", set);
    }
    
    /**
     * Defaults to true when the user has never set it, so delivery reports are on by default.
     */
    public boolean getDeliveryReceiptPref() {
        return AppPreferences.getBoolean2("UserPrefDeliveryReceipt", true);
    }
    
    /**
     * The limit is inclusive: 63 gives false and 64 gives true.
     */
    public boolean isOverLimit(int current) {
        return (current >= 64);
    }
    
    /**
     * Walks the active subscriptions and returns the id of the one in the given slot. Returns -1
     * when none matches, or below API 22, where SubscriptionManager is not available.
     */
    private int findSubIdForSlot(Context context, int simSlot) {
        int subId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager manager = SubscriptionManager.from(context);
            for (SubscriptionInfo info : manager.getActiveSubscriptionInfoList()) {
                subId = info.getSubscriptionId();
                int slotId = info.getSimSlotIndex();
                // This is the line's phone number; it is used only in the log line.
                String carrierName = info.getNumber();
                if (slotId == simSlot) {
                    Utilities.logMmsSms(String.format(Locale.getDefault(), 
                            "Fetched subId for Dual SIM sending: simSlot [%d] subId [%d] from [%s]", simSlot, subId, carrierName));
                    return subId;
                }
            }
        }
        // Reset because, when no slot matched, the loop leaves the last subscription's id in
        // subId.
        subId = -1;
        Utilities.logMmsSms("Failed fetching subId for Dual SIM sending");
        return subId;
    }
    
    /**
     * The action is the package name plus the SMS or MMS suffix. The bare suffix is what is given
     * to BroadcastUtils.addClassName.
     */
    private Intent buildSentIntent(Context context, boolean isSms) {
        String action = isSms ? smsSentAction : mmsSentAction;
        Intent sentIntent = new Intent(context.getPackageName() + action);
        com.klinker.android.send_message.BroadcastUtils.addClassName(context, sentIntent, action);
        return sentIntent;
    }
    
    private Intent buildDeliveredIntent(Context context, boolean isSms) {
        String action = smsDeliveredAction;
        Intent deliveredIntent = new Intent(context.getPackageName() + action);
        com.klinker.android.send_message.BroadcastUtils.addClassName(context, deliveredIntent, action);
        return deliveredIntent;
    }
    
    /**
     * True only when the text needs more SMS parts than getMaxSmsLength(); null or empty text is
     * never long. The first element of calculateLength's result is the part count. Passing false
     * does not force 7-bit encoding, so text with characters outside the GSM alphabet is counted
     * in 16-bit units and needs parts sooner.
     */
    private boolean isLongSms(String message) {
        boolean shouldBeMms = false;
        int max_len = getMaxSmsLength();
        if (message != null && message.length() > 0) {
            int result[] = SmsMessage.calculateLength(message, false);
            int msg_len = result[0];
            shouldBeMms = msg_len > max_len;
            if (shouldBeMms) {
                logInfo("isLongSms: convert to mms (msg_len="+msg_len + ", max_len=" + max_len + ")");
            }
        }
        return shouldBeMms;
    }
    
    /**
     * Attaches media using only the first type and the first URI: 1 for image, 2 for audio, 3 for
     * video. Any other type, or a failure to read the data, leaves the message as it came in.
     */
    private com.klinker.android.send_message.Message attachMedia(final com.klinker.android.send_message.Message msg,
            ArrayList<Integer> typesArray, ArrayList<Uri> uriArray) {
        if (typesArray == null || typesArray.isEmpty()) {
            return msg;
        }
        
        com.klinker.android.send_message.Message modData = msg;
        
        switch (typesArray.get(0)) {
            case 1:
            // The local decode is tried first. When it yields null, the MMS part loader is tried.
            // When both fail, the message is returned without an image.
            Bitmap bitmapImage = MmsHelper.decodeLocalImage(uriArray.get(0));
            if (bitmapImage == null) {
                Utilities.logMmsSms("Failed getting bitmap, forwarded MMS perhaps?");
                Utilities.logMmsSms("Try fetching bitmap using partsURI");
                bitmapImage = MmsHelper.loadMmsImage(uriArray.get(0));
            }
            if (bitmapImage != null) {
                msg.setImage(bitmapImage); // attach the image
                Utilities.logMmsSms("Sending MMS with attachment, size = " 
                        + (bitmapImage.getByteCount()/1024) + " KB");
            } else {
                Utilities.logMmsSms("Abort sending MMS, null bitmap");
            }
            break;
            
            case 2:
            try {
                // Audio and video are read whole into a byte array before being set on the
                // message.
                modData.setAudio(MmsHelper.readFileBytes(uriArray.get(0)));
            } catch (IOException ex) {
                MmsHelper.logMms("addAttachment: caught IOException");
                MmsHelper.logMms(ex.getStackTrace().toString());
            }
                break;
            
            case 3:
            try {
                modData.setVideo(MmsHelper.readFileBytes(uriArray.get(0)));
            } catch (IOException ex) {
                MmsHelper.logMms("addAttachment: caught IOException");
                MmsHelper.logMms(ex.getStackTrace().toString());
            }
            break;
        }
        
        return modData;
    }
    
    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setCallback(Listeners.SubmitListener listener) {
        this.callback = listener;
    }
    
    /**
     * Explains the MMS limitation in an info dialog whose only action, confirm, opens the
     * default-SMS prompt.
     */
    public void showMmsLimitation(final Activity activity) {
        Utilities.logRoloSms("Displaying info about MMS limitation");
        
        String message = "";
        message += ApplicationNekt.getAppContext().getString(R.string.mms_limitation);
        
        String title = activity.getString(R.string.important);
        showInfoDialog(activity, title, message, new ConfirmListener() {
            @Override
            public void onCancel() { }
            @Override
            public void onConfirm() {
                Utilities.logRoloSms("--> MMS limitation OKEYED");
                requestDefaultSmsApp(activity);
            }
        });
    }
    
    private void logGroupSms(String msg) {
        Utilities.log(5, "---> Group SMS (Controller): " + msg);
    }
    
    private void logInfo(String msg) {
        Utilities.log(5, "---> " + msg);
    }
    
    /**
     * Layout: the intro, a blank line, five tab-and-star bullet lines for the features, a blank
     * line, then the footer.
     */
    private String buildDefaultSmsIntroText() {
        final String newLine = "\n\n";
        final String bullet = "\t* ";
        String message = "";
        
        message += ApplicationNekt.getAppContext().getString(R.string.def_sms_intro) + newLine;
        message += bullet + ApplicationNekt.getAppContext().getString(R.string.def_sms_feature1) + "\n";
        message += bullet + ApplicationNekt.getAppContext().getString(R.string.def_sms_feature2) + "\n";
        message += bullet + ApplicationNekt.getAppContext().getString(R.string.def_sms_feature3) + "\n";
        message += bullet + ApplicationNekt.getAppContext().getString(R.string.def_sms_feature4) + "\n";
        message += bullet + ApplicationNekt.getAppContext().getString(R.string.def_sms_feature5) + newLine;
        message += ApplicationNekt.getAppContext().getString(R.string.def_sms_footer);
        return message;
    }
    
    public void initMms(Context context) {
        com.android.mms.MmsConfig.init(context);
        // The send library's debug logging is switched by isMmsDisabled(), which returns false
        // here.
        com.klinker.android.logger.Log.setDebug(isMmsDisabled());
    }
    
    /**
     * Only 0 counts as success.
     */
    public boolean isSuccess(int resultCode) {
        return resultCode == 0;
    }
    
    public int deleteSmsMessages(ArrayList<Integer> messageIdList) {
        if (!Utilities.isSmsPermitted()) {
            Utilities.logInfo("Not deleting SMS, we are not the default SMS app");
            return -1;
        }
        
        Uri messageUri = Telephony.Sms.CONTENT_URI;
        int deleteMessageCount = 0;
        // A failing id is logged and skipped, and the remaining ids are still tried.
        for (int messageId : messageIdList) {
            try {
                ContentResolver contentResolver = ApplicationNekt.getAppContext().getContentResolver();
                Uri deleteUri = Uri.parse("content://sms/" + messageId);
                contentResolver.delete(deleteUri, null, null);
            } catch (Exception ex) {
                Utilities.logSmsDelete("Failed to delete SMS, msg: " + messageId);
                ex.printStackTrace();
                continue;
            }
            deleteMessageCount++;
            Utilities.logSmsDelete("Successfully deleted SMS, id: " + messageId);
        }
        
        Utilities.logSmsDelete("Updating thread..");
        return deleteMessageCount;
    }
    
    public int deleteMmsMessages(ArrayList<Integer> messageIdList) {
        if (!isDefaultSmsApp()) {
            MmsHelper.logMms("deleteMms: failed, Rolo not default");
            return 0;
        }
        
        int deleteMessageCount = 0;
        for (int messageId : messageIdList) {
            try {
                ContentResolver contentResolver = ApplicationNekt.getAppContext().getContentResolver();
                Uri deleteUri = Uri.parse("content://mms/" + messageId);
                contentResolver.delete(deleteUri, null, null);
            } catch (Exception ex) {
                MmsHelper.logMms("deleteMms: " + ex.getMessage() + ", id = " + messageId);
                ex.printStackTrace();
                continue;
            }
            deleteMessageCount++;
            MmsHelper.logMms("deleteMms: Successfully deleted MMS, id = " + messageId);
        }
        return deleteMessageCount;
    }
    
    public Listeners.SubmitListener getCallback() {
        return this.callback;
    }
    
    public void clearCallback() {
        this.callback = null;
    }
    
    /**
     * Runs the same threadID query as lookupThreadId but returns a long. The result is -1 without
     * read permission, the provider's id when a row comes back, and otherwise a random long, which
     * may be negative.
     */
    public long createThreadId(String[] recipients) {
        if (!PermissionHelper.hasReadSmsPermission()) {
            logInfo("(createThreadId) Permission not granted to read SMS");
            return -1L;
        }
        long threadId = -1;
        // The provider answers this URI with the thread for exactly the given recipient set,
        // creating that thread when it does not exist yet.
        Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
        for (String recipient: recipients) {
            uriBuilder.appendQueryParameter("recipient", recipient);
        }
        Uri uri = uriBuilder.build();
        Cursor cursor = ApplicationNekt.getInstance().getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                    cursor.close();
                    logGroupSms("createThreadId: new thread created: " + threadId);
                    return threadId;
                } else {
                    logGroupSms("createThreadId: couldn't read from cursor for URI: " + uri.toString());
                }
            } finally {
                cursor.close();
            }
        }
        // no thread found, fall back to a random threadId
        threadId = new Random().nextLong();
        logGroupSms("createThreadId: NULL cursor for URI: " + uri.toString() + ", so returning random value: " + threadId);
        return threadId;
    }
    
    /**
     * Resolves the thread for the participants' digit-only addresses, in map order.
     */
    private long threadIdFor(ArrayList<MessageRecord> patricipants) {
        return createThreadId(recipientAddresses(patricipants));
    }
    
    private String[] recipientAddresses(ArrayList<MessageRecord> patricipants) {
        String[] addresses = new String[patricipants.size()];
        for (int ii = 0; ii < patricipants.size(); ++ii) {
            MessageRecord rec = patricipants.get(ii);
            // Digits only, as in sendViaRolo's single-recipient path, so group and single sends
            // use the same address form.
            addresses[ii] = Utilities.extractDigits(rec.getNormalizedAddress());
            logGroupSms(String.format("Sending to %s using no %s", rec.getLabel() != null ? rec.getLabel() : "Unknown", rec.getNormalizedAddress()));
        }
        return addresses;
    }
    
    /**
     * Appends the stored signature on its own line. An empty signature leaves the message
     * untouched. A null or empty message with a signature becomes a newline plus the signature.
     * For example, "Hi" with signature "S" gives "Hi\nS".
     */
    public String appendSignature(String message) {
        String signature = getMsgSignature();
        if (Utilities.isEmpty2(signature)) {
            return message;
        }
        message = Utilities.isEmpty2(message) ? "" : message;
        String newLine = "\n";
        message = message + newLine + signature;
        return message;
    }
    
    /**
     * Does nothing on API 21 and later. On older devices the library sets up its default APNs, and
     * once that finishes, the resulting MMSC, port and proxy are logged.
     */
    public void initApns(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MmsHelper.logMms("initApns: skipping for lollipop+ device");
            return;
        }
        com.klinker.android.send_message.ApnUtils.initDefaultApns(context, new com.klinker.android.send_message.ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                MmsConfig config = MmsConfig.getInstance(context, true);
                MmsHelper.logMms(String.format("initApns: mmsc=%s port=%s proxy=%s", config.getMmscUrl(), config.getMmsPort(), config.getMmsProxy()));
            }
        });
    }
    
    /**
     * Offers a switch back to the previous default SMS app. shouldShowDefaultOffer returns true
     * when the offer must be skipped, so a true result returns early. Confirming stores that the
     * offer was shown, and wasOfferShown then stops it from appearing again.
     */
    public void promptSwitchBackDefault(Activity activity) {
        if (shouldShowDefaultOffer()) {
            return;
        }
        Utilities.logInfo("--> OFFER TO SWITCH BACK DEFAULT SMS APP");
        
        String message = ApplicationNekt.getAppContext().getString(R.string.switch_back_sms_offer);
        String title = activity.getString(R.string.important);
        showInfoDialog(activity, title, message, new ConfirmListener() {
            @Override
            public void onCancel() { }
            @Override
            public void onConfirm() {
                Utilities.logInfo("--> OKEYED.. OFFER TO SWITCH BACK DEFAULT SMS APP");
                saveOfferSwitchBack(true);
            }
        });
    }
    
    private void saveOfferSwitchBack(boolean shown) {
        AppPreferences.putBoolean("offerSwitchBackToDefaultSmsApp", shown);
    }
    
    /**
     * Normally written by configureConversationQuery after probing the provider.
     */
    public void setSortedQuerySupported(boolean val) {
        this.sortedQuerySupported = val;
    }
    
    public boolean isSortedQuerySupported() {
        return sortedQuerySupported;
    }
    
    /**
     * Copies the map's values in key insertion order, which LinkedHashMap preserves, so
     * participants keep the order in which they were added.
     */
    private ArrayList<MessageRecord> toMessageList(LinkedHashMap<String, MessageRecord> patricipantsMap) {
        // changing format from LinkedHashMap to ArrayList
        Set<String> keys = patricipantsMap.keySet();
        ArrayList<MessageRecord> patricipants = new ArrayList<MessageRecord>();
        for (String key : keys) {
            MessageRecord rec = patricipantsMap.get(key);
            patricipants.add(rec);
        }
        return patricipants;
    }
    
    /**
     * Probes which conversation query the device's provider accepts. It tries, in order, a
     * date-filtered query with "date DESC LIMIT 20", queryConversations sorted on normalized_date,
     * and an unsorted query. The first that returns rows sets sortedQuerySupported, which becomes
     * false only for the unsorted one. Returns false only without SMS permissions. When every
     * probe is empty or fails, the flag is left as it was and true is still returned.
     */
    public boolean configureConversationQuery() {
        logInfo("configConvQuery: try figuring out which query works");
        if (!PermissionHelper.hasSmsPermissions()) {
            logInfo("configConvQuery: cannot run, no permissions");
            return false;
        }
        
        boolean worked = false;
        Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
        String[] projection = new String[]{"_id","snippet", "date", "read", "message_count", "has_attachment", "recipient_ids", "type"};
        // date > 0 matches every thread with a set date, so an empty answer means either that
        // there are no threads or that the provider does not handle the query.
        String selection = " date " + " > ?";
        
        Cursor cursor = null;
        try {
            Context context = ApplicationNekt.getAppContext().getApplicationContext();
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, projection, selection, new String[] { String.valueOf(0L) }, "date DESC LIMIT " + 20);
        } catch (Exception ex) {
            ex.printStackTrace();
            Utilities.log(5, "---> Error: " + ex.getLocalizedMessage());
        }
        
        // A query that throws leaves cursor null, so it falls through to the next probe like an
        // empty result.
        worked = cursor != null && cursor.getCount() > 0;
        if (worked) {
            logInfo("configConvQuery: reg query works, returned " + cursor.getCount() + " rows");
            setSortedQuerySupported(true);
            cursor.close();
            return true;
        } else if (cursor != null) {
            cursor.close();
        }
        
        // test HTC query
        cursor = queryConversations(uri, projection, 0);
        // Limit 0 adds no limit clause, so this probe differs from the first by sorting on
        // normalized_date.
        worked = cursor != null && cursor.getCount() > 0;
        if (worked) {
            logInfo("configConvQuery: HTC query works, returned " + cursor.getCount() + " rows");
            setSortedQuerySupported(true);
            cursor.close();
            return true;
        } else if (cursor != null) {
            cursor.close();
        }
        
        // test non-sort query
        cursor = queryConversations(uri, projection, -1);
        // Limit -1 passes a null sort order.
        worked = cursor != null && cursor.getCount() > 0;
        if (worked) {
            logInfo("configConvQuery: unsorted query works, returned " + cursor.getCount() + " rows");
            setSortedQuerySupported(false);
            cursor.close();
            return true;
        } else if (cursor != null) {
            cursor.close();
        }
        
        // default to sortedQuery = true
        return true;
    }
    
    /**
     * Returns ApplicationLog.txt at the external storage root only when it exists and is readable;
     * otherwise returns null.
     */
    public File getLogFile() {
        File file = null;
        try {
            file = new File(Environment.getExternalStorageDirectory(), "ApplicationLog.txt");
            if (file.exists() && file.canRead()) {
                logInfo("getKlinkerLogFile: file=" + file.getPath());
                return file;
            }
        } catch (Exception ex) {
            logInfo("getKlinkerLogFile: exception. e=" + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns the cached contact's title for the number, or null when the number is null or no
     * contact is cached for it.
     */
    public String lookupContactName(String normalizedAddress) {
        String contactName = null;
        if (normalizedAddress != null) {
            ContactItem contact = ContactCache.getInstance().getContactByNumber(normalizedAddress);
            if (contact != null) {
                contactName = contact.getTitle();
            }
        }
        return contactName;
    }
    
    /**
     * Compares this package with the system's default SMS package. The first time the app is found
     * to be the default, an analytics event is sent, and a stored flag stops it from being sent
     * again.
     */
    public boolean isDefaultSmsApp() {
        Context context = ApplicationNekt.getAppContext();
        String appPackageName = context.getPackageName();
        // This may return null; calling equals on the app's own package name then gives false
        // rather than throwing.
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
        boolean isDefaultSms = appPackageName.equals(defaultSmsPackageName);
        if (isDefaultSms && !AppPreferences.getBoolean3("KEY_DEF_SMS_APP_EVENT_SENT")) {
            AnalyticsTracker.getInstance().trackEvent("rolo_default_sms_app");
            AppPreferences.putBoolean("KEY_DEF_SMS_APP_EVENT_SENT", true);
        }
        return isDefaultSms;
    }
    
    /**
     * Empty or null signatures are ignored, so clearing must go through clearMsgSignature.
     */
    public void saveMsgSignature(String sign) {
        String key = "keyMsgSignature";
        if (!Utilities.isEmpty2(sign)) {
            AppPreferences.putString(key, sign);
        }
    }
    
    public String getMsgSignature() {
        String signature = AppPreferences.getString("keyMsgSignature");
        // Normalised so callers get "" and never null.
        return Utilities.isEmpty2(signature) ? "" : signature;
    }
    
    /**
     * Stores an empty string rather than removing the key; getMsgSignature reads that as no
     * signature.
     */
    public void clearMsgSignature() {
        MmsHelper.logMms("clearing signature");
        AppPreferences.putString("keyMsgSignature", "");
    }
    
    /**
     * Opens the system dialog that makes this package the default SMS app. The result comes back
     * to the activity's onActivityResult with request code 4.
     */
    private void requestDefaultSmsApp(Activity activity) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ApplicationNekt.getAppContext().getPackageName());
        activity.startActivityForResult(intent, 4);
    }
    
    /**
     * False until the confirm path of promptSwitchBackDefault stores true.
     */
    private boolean wasOfferShown() {
        return AppPreferences.getBoolean2("offerSwitchBackToDefaultSmsApp", false);
    }
    
    private boolean shouldShowDefaultOffer() {
        boolean mmsSupported = isMmsSupported();
        // Data restore that has not finished counts as a restore in progress.
        boolean restoreInProgress = !BackupController.getInstance().isAllDataRestored();
        boolean alreadyShown = wasOfferShown();
        boolean isRoloNotDefaultApp = !Utilities.isSmsPermitted();
        
        // Any single true condition skips the offer; all four values are logged to show which one
        // applied.
        if (mmsSupported || restoreInProgress || alreadyShown || isRoloNotDefaultApp) {
            Utilities.logInfo(
                    String.format("mmsSupported %s : restoreInProgress %s : alreadyShown %s : isRoloNotDefaultApp %s", 
                    mmsSupported, restoreInProgress, alreadyShown, isRoloNotDefaultApp));
            return true;
        }
        return false;
    }
    
    /**
     * Reads message_count for one thread from the simple conversations URI. Returns 0 when the
     * thread is not found or the query fails. A null cursor also gives 0, because the exception it
     * causes is caught.
     */
    public int getConversationMessageCount(String threadId) {
        Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
        Context context = ApplicationNekt.getAppContext();
        ContentResolver resolver = context.getContentResolver();
        
        int count = 0;
        Cursor cursor = null;
        try {
            String whereClause = "_id=?";
            cursor = resolver.query(uri, null, whereClause, new String[]{threadId}, null);
            // Only the first matching row is read.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int colIndex = cursor.getColumnIndexOrThrow("message_count");
                count =  cursor.getInt(colIndex);
            }
        } catch (Exception ex) {
            logInfo("(getConvMsgCount) PANIC: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
