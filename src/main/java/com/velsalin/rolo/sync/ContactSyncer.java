package com.velsalin.rolo.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads and writes the phone's own contacts through Android's contacts provider: the contact list
 * with its numbers, a contact's phone numbers and emails, the frequent contacts, and deletions.
 */
public class ContactSyncer {

    private static ContactSyncer instance;

    public static synchronized ContactSyncer getInstance() {
        if (instance == null) {
            instance = new ContactSyncer();
        }
        return instance;
    }

    private ContentResolver resolver() {
        return ApplicationNekt.getAppContext().getContentResolver();
    }

    private void log(String msg) {
        Utilities.log(Log.WARN, "---> ContactSyncer: " + msg);
    }

    /**
     * Loads the phonebook's named contacts and puts each of their numbers into entries (normalized
     * number -> entry holding the number and its contact); a contact with a number is marked archived,
     * the flag the contact store also sets for that.
     */
    public ArrayList<ContactItem> loadPhoneEntries(HashMap<String, MessageSummary> entries) {
        LinkedHashMap<String, ContactItem> contacts = new LinkedHashMap<String, ContactItem>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(Contacts.CONTENT_URI,
                    new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI,
                            Contacts.PHOTO_THUMBNAIL_URI, Contacts.STARRED},
                    null, null, Contacts.DISPLAY_NAME + " ASC");
            if (cursor == null) {
                log("loadPhoneEntries: no contacts provider");
                return null;
            }
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (Utilities.isEmpty2(name)) {
                    continue;
                }
                ContactItem item = new ContactItem();
                item.setKey(cursor.getString(0));
                item.setTitle(name);
                item.setSortKey(name);
                item.setSummary(cursor.getString(2));
                item.setDescription(cursor.getString(3));
                item.setFavorite(cursor.getInt(4) == 1);
                contacts.put(item.getKey(), item);
            }
        } catch (Exception e) {
            log("loadPhoneEntries: " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Cursor phones = null;
        try {
            phones = resolver().query(Phone.CONTENT_URI,
                    new String[]{Phone.CONTACT_ID, Phone.NUMBER}, null, null, null);
            while (phones != null && phones.moveToNext()) {
                ContactItem item = contacts.get(phones.getString(0));
                String number = Utilities.stripPhoneFormatting(phones.getString(1));
                if (item == null || Utilities.isEmpty2(number)) {
                    continue;
                }
                item.setArchived(true);
                MessageSummary entry = new MessageSummary();
                entry.setTitle(number);
                entry.setMessage(item);
                entries.put(Utilities.normalizeNumber(number), entry);
            }
        } catch (Exception e) {
            log("loadPhoneEntries: numbers: " + e.getMessage());
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return new ArrayList<ContactItem>(contacts.values());
    }

    /** The contact's phone numbers: number, type, phonebook data id and whether it is the default. */
    public ArrayList<Section> getPhoneRecords(String contactId) {
        ArrayList<Section> numbers = new ArrayList<Section>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(Phone.CONTENT_URI,
                    new String[]{Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.IS_SUPER_PRIMARY},
                    Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            while (cursor != null && cursor.moveToNext()) {
                Section phone = new Section();
                phone.setIdentifier(cursor.getString(1));
                phone.setKey(String.valueOf(cursor.getInt(2)));
                phone.setName(cursor.getString(0));
                phone.setValue(cursor.getString(0));
                phone.setIndent(cursor.getInt(3));
                numbers.add(phone);
            }
        } catch (Exception e) {
            log("getPhoneRecords: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return numbers;
    }

    /** The contact's email addresses: address, type and phonebook data id. */
    public ArrayList<Category> getEmailRecords(String contactId) {
        ArrayList<Category> emails = new ArrayList<Category>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(Email.CONTENT_URI,
                    new String[]{Email._ID, Email.ADDRESS, Email.TYPE},
                    Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
            while (cursor != null && cursor.moveToNext()) {
                Category email = new Category();
                email.setTitle(cursor.getString(1));
                email.setCode(String.valueOf(cursor.getInt(2)));
                email.setKey(cursor.getString(0));
                email.setNote(cursor.getString(0));
                emails.add(email);
            }
        } catch (Exception e) {
            log("getEmailRecords: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return emails;
    }

    /** The starred and most contacted phonebook contacts, as the provider orders them. */
    public ArrayList<GroupedContact> getFrequentContacts(Context context) {
        ArrayList<GroupedContact> frequent = new ArrayList<GroupedContact>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Contacts.CONTENT_STREQUENT_URI,
                    new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.STARRED},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                if (Utilities.isEmpty2(cursor.getString(1))) {
                    continue;
                }
                GroupedContact contact = new GroupedContact();
                contact.setKey(cursor.getString(0));
                contact.setTitle(cursor.getString(1));
                contact.setSummary(cursor.getString(2));
                contact.setFavorite(cursor.getInt(3) == 1);
                frequent.add(contact);
            }
        } catch (Exception e) {
            log("getFrequentContacts: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return frequent;
    }

    /** Deletes one raw contact from the phonebook: 0 when done, 1 when it failed. */
    public int deleteRawContact(String rawContactId) {
        return delete(RawContacts.CONTENT_URI, rawContactId);
    }

    /** Deletes a phonebook contact with all its raw contacts: 0 when done, 1 when it failed. */
    public int deleteNativeContact(String contactId) {
        return delete(Contacts.CONTENT_URI, contactId);
    }

    private int delete(Uri table, String id) {
        try {
            int rows = resolver().delete(ContentUris.withAppendedId(table, Long.parseLong(id)), null, null);
            return rows > 0 ? 0 : 1;
        } catch (Exception e) {
            log("delete " + table + "/" + id + ": " + e.getMessage());
            return 1;
        }
    }

    /** Whether the phonebook still holds the raw contact with this id. */
    public boolean checkRawContactUri(long rawContactId) {
        Cursor cursor = null;
        try {
            cursor = resolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                    new String[]{RawContacts._ID}, null, null, null);
            boolean present = cursor != null && cursor.moveToFirst();
            if (!present) {
                log("raw contact " + rawContactId + " is missing from the phonebook");
            }
            return present;
        } catch (Exception e) {
            log("checkRawContactUri: " + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The Google accounts on the device. */
    public static android.accounts.Account[] getGoogleAccounts() {
        return android.accounts.AccountManager.get(ApplicationNekt.getAppContext()).getAccountsByType("com.google");
    }

    /** Creates an empty raw contact in the Google account; its id, or 1 when it failed. */
    public long addGoogleRawContact(String accountName) {
        try {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(RawContacts.ACCOUNT_TYPE, "com.google");
            values.put(RawContacts.ACCOUNT_NAME, accountName);
            Uri uri = resolver().insert(RawContacts.CONTENT_URI, values);
            return uri == null ? 1 : ContentUris.parseId(uri);
        } catch (Exception e) {
            log("addGoogleRawContact " + accountName + ": " + e.getMessage());
            return 1;
        }
    }

    /** Gives the raw contact its display name: 0 when done, 1 when it failed. */
    public long addNameToContact(String name, String rawContactId) {
        try {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(rawContactId));
            values.put(android.provider.ContactsContract.Data.MIMETYPE,
                    android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
            return resolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values) == null ? 1 : 0;
        } catch (Exception e) {
            log("addNameToContact " + rawContactId + ": " + e.getMessage());
            return 1;
        }
    }

    /** Keeps two raw contacts together as one phonebook contact: 0 when done, 1 when it failed. */
    public int mergeRawContacts(String rawContactId1, String rawContactId2) {
        try {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.ContactsContract.AggregationExceptions.TYPE,
                    android.provider.ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
            values.put(android.provider.ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, Long.parseLong(rawContactId1));
            values.put(android.provider.ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, Long.parseLong(rawContactId2));
            int rows = resolver().update(android.provider.ContactsContract.AggregationExceptions.CONTENT_URI, values, null, null);
            return rows > 0 ? 0 : 1;
        } catch (Exception e) {
            log("mergeRawContacts " + rawContactId1 + "+" + rawContactId2 + ": " + e.getMessage());
            return 1;
        }
    }
}
