package com.velsalin.rolo.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.model.LabeledValue;
import com.velsalin.rolo.model.PrioritizedText;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.sync.ContactGroup;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.sync.GroupsHelper;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * The contacts, search and dialer operations of BackgroundTask: the contact list of the contacts
 * tab, the picker, the search and the dialer; a contact's details; the numbers of a phonebook
 * group; the notes and reminders the search looks through; the number last dialled; a contact
 * added from a number; a contact's default number; the merge cards and the Rologram backup setting;
 * the contacts selected in the contacts tab deleted, blocked or unblocked.
 */
class ContactTasks {

    private ContactTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        switch (type) {
            case 71: case 176: case 180: case 243: case 389:
            case 85: case 136: case 158: case 301: case 840: case 841:
            case 729: case 730: case 731: case 732: case 736: case 737: case 738: case 739:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("unchecked")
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
            case 85:
                // quick add: {name, number, the contact to add the number to or null for a new one} -> saved
                return ContactSyncManager.getInstance().saveContactFromLabeledValue((LabeledValue) arg);
            case 158:
                return saveDefaultNumber((Section) arg);
            case 301:
                return deleteContacts((ArrayList<String>) arg);
            case 840:
                // the numbers of the contacts selected in the contacts tab go on the block list
                return BlockManager.getInstance().addBlockedCtcIds((ArrayList<String>) arg);
            case 841:
                // and come off it
                return BlockManager.getInstance().saveBlockedCtcIds((ArrayList<String>) arg);
            case 136: {
                // {contact or raw contact id, "ctcid" or "rawid"} -> its details for the detail dialog
                String[] params = (String[]) arg;
                return ContactStore.getInstance().buildContactDetails(params[0], params[1]);
            }
            case 729:
                // the merge cards: contacts with the ids of their likely duplicates in their tags
                return ContactStore.getInstance().getSuggestedDuplicates();
            case 736:
                return ContactSyncManager.getInstance().saveMergeAction((ArrayList<Object>) arg);
            case 737:
                return ContactSyncManager.getInstance().getLastMergeAction();
            case 738:
                return ContactSyncManager.getInstance().processPendingMerge();
            case 739:
                return ContactSyncManager.getInstance().clearMergeState();
            case 731:
                return SettingsDao.getInstance().getIntOrDefault("rologramBackUpOption", -1);
            case 730:
                // 12: Rologram (IP message) backup on
                SettingsDao.getInstance().putInt("rologramBackUpOption", (Integer) arg);
                return arg;
            case 732:
                // the IP messages kept so far go with the next backup
                LogsDatabase.getInstance().touchUpdatedTime();
                return null;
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

    /** Deletes the contacts selected in the contacts tab from the store and the phonebook; true when all went. */
    private static Boolean deleteContacts(ArrayList<String> contactIds) {
        boolean deleted = true;
        for (String contactId : contactIds) {
            deleted &= ContactStore.getInstance().deleteContact(contactId, true);
        }
        ContactCache.getInstance().updateCache();
        return deleted;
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

    /**
     * Saves the number picked as its contact's default (indent 1; the contact's other numbers lose
     * the mark) or as no longer the default (indent 0). 0 when saved, 1 when the number's row is gone.
     */
    private static Integer saveDefaultNumber(Section number) {
        ContactDatabase database = ContactDatabase.getInstance();
        ContentValues values = new ContentValues();
        values.put("update_time", System.currentTimeMillis());
        if (number.getIndent() == 1) {
            values.putNull("is_default");
            database.getWritableDatabase().update("contact_data", values, "data_type = 129 AND did != ? AND ctcid = "
                    + "(SELECT ctcid FROM contact_data WHERE did = ?)", new String[]{number.getName(), number.getName()});
            values.put("is_default", 1);
        } else {
            values.putNull("is_default");
        }
        return number.getName() != null && database.updateContactDataById(values, number.getName()) > 0 ? 0 : 1;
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
