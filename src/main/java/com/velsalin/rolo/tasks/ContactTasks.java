package com.velsalin.rolo.tasks;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.model.PrioritizedText;
import com.velsalin.rolo.sync.ContactGroup;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.sync.GroupsHelper;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * The contacts, search and dialer operations of BackgroundTask: the contact list of the contacts
 * tab, the picker, the search and the dialer; a contact's details; the numbers of a phonebook
 * group; the notes and reminders the search looks through; the number last dialled.
 */
class ContactTasks {

    private ContactTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        switch (type) {
            case 71: case 176: case 180: case 243: case 389:
                return true;
            default:
                return false;
        }
    }

    static Object run(Context context, int type, Object arg) {
        switch (type) {
            case 176:
                return loadContactList((PrioritizedText) arg, context);
            case 71:
                // the numbers and details of the contact with this key
                return ContactStore.getInstance().getContactInfo((String) arg);
            case 389:
                return GroupsHelper.getPhoneNumbers(context, ((ContactGroup) arg).id2);
            case 180:
                return searchableNotesAndReminders((ConversationInfo) arg);
            case 243:
                return lastDialledNumber(context);
            default:
                return null;
        }
    }

    /**
     * {the cached contacts, the frequent ones when the picker (mode 3) asks}; the cache is loaded
     * first when it isn't yet. The picker doesn't offer the contact being sent (the request's text).
     */
    private static Object[] loadContactList(PrioritizedText request, Context context) {
        ContactCache cache = ContactCache.getInstance();
        if (!cache.isInitialized()) {
            cache.loadCache();
        }
        ArrayList<ContactItem> contacts = cache.getContacts() != null
                ? new ArrayList<ContactItem>(cache.getContacts()) : new ArrayList<ContactItem>();
        ArrayList<GroupedContact> frequent = null;
        if (request != null && request.getPriority() == 3) {
            frequent = ContactSyncer.getInstance().getFrequentContacts(context);
            if (request.getText() != null) {
                cache.removeContactById(request.getText(), contacts);
                for (int i = frequent.size() - 1; i >= 0; i--) {
                    if (request.getText().equals(frequent.get(i).getKey())) {
                        frequent.remove(i);
                    }
                }
            }
        }
        return new Object[]{contacts, frequent};
    }

    /** {reminders still on, with their flag; notes, with their flag} as the search indexes them. */
    private static Object[] searchableNotesAndReminders(ConversationInfo filter) {
        ConversationInfo reminders = new ConversationInfo();
        reminders.setTitle(filter.getTitle());
        reminders.setStatus(filter.getStatus());
        reminders.setCount(97);
        ConversationInfo notes = new ConversationInfo();
        notes.setTitle(filter.getTitle());
        notes.setStatus(filter.getStatus());
        notes.setCount(96);
        ReminderManager store = ReminderManager.getInstance();
        return new Object[]{store.getRemindersAndFlag(reminders), store.getNotesAndFlag(notes)};
    }

    /** The number of the last outgoing call, or null when there is none or no call log permission. */
    private static String lastDialledNumber(Context context) {
        if (!PermissionHelper.hasCallLogPermissions()) {
            return null;
        }
        String number = null;
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER}, CallLog.Calls.TYPE + " = " + CallLog.Calls.OUTGOING_TYPE,
                null, CallLog.Calls.DATE + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                number = cursor.getString(0);
            }
            cursor.close();
        }
        return Utilities.isEmpty2(number) ? null : number;
    }
}
