package com.velsalin.rolo.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import android.provider.CallLog;
import android.provider.Telephony;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.PermissionHelper;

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
                    new String[]{Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.IS_SUPER_PRIMARY, Phone.LABEL},
                    Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            while (cursor != null && cursor.moveToNext()) {
                Section phone = new Section();
                phone.setIdentifier(cursor.getString(1));
                phone.setKey(Phone.getTypeLabel(ApplicationNekt.getAppContext().getResources(),
                        cursor.getInt(2), cursor.getString(4)).toString());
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
                    new String[]{Email._ID, Email.ADDRESS, Email.TYPE, Email.LABEL},
                    Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
            while (cursor != null && cursor.moveToNext()) {
                Category email = new Category();
                email.setTitle(cursor.getString(1));
                email.setCode(Email.getTypeLabel(ApplicationNekt.getAppContext().getResources(),
                        cursor.getInt(2), cursor.getString(3)).toString());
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

    /**
     * Writes the restored phone numbers of one raw contact (rawId) of the Rolo contact ctcKey into
     * the phonebook raw contact phonebookId; each number keeps the id of its new phonebook row.
     */
    public void updatePhoneHistory(ArrayList<Section> phones, String phonebookId, String rawId, String ctcKey) {
        if (phones == null) {
            return;
        }
        for (Section phone : phones) {
            if (!isOf(rawId, phone.getTitle()) || Utilities.isEmpty2(phone.getIdentifier())) {
                continue;
            }
            android.content.ContentValues values = dataRow(phonebookId, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, phone.getIdentifier());
            putType(values, phone.getKey(), false);
            values.put(Phone.IS_PRIMARY, phone.getIndent() == 1 ? 1 : 0);
            long id = insertData(values, ctcKey);
            if (id != -1) {
                phone.setValue(String.valueOf(id));
            }
        }
    }

    /** Writes the restored e-mail addresses of one raw contact into the phonebook raw contact. */
    public void updateEmailHistory(ArrayList<Category> emails, String phonebookId, String rawId, String ctcKey) {
        if (emails == null) {
            return;
        }
        for (Category email : emails) {
            if (!isOf(rawId, email.getDescription()) || Utilities.isEmpty2(email.getTitle())) {
                continue;
            }
            android.content.ContentValues values = dataRow(phonebookId, Email.CONTENT_ITEM_TYPE);
            values.put(Email.ADDRESS, email.getTitle());
            putType(values, email.getCode(), true);
            long id = insertData(values, ctcKey);
            if (id != -1) {
                email.setNote(String.valueOf(id));
            }
        }
    }

    /** Writes the restored companies (company and job title) of one raw contact into the phonebook raw contact. */
    public void updateCompanyHistory(ArrayList<com.velsalin.rolo.model.ContactDetail> companies, String phonebookId, String rawId, String ctcKey) {
        if (companies == null) {
            return;
        }
        for (com.velsalin.rolo.model.ContactDetail company : companies) {
            if (!isOf(rawId, company.getCompany())) {
                continue;
            }
            android.content.ContentValues values = dataRow(phonebookId,
                    android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            values.put(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY, company.getFirstName());
            values.put(android.provider.ContactsContract.CommonDataKinds.Organization.TITLE, company.getLastName());
            long id = insertData(values, ctcKey);
            if (id != -1) {
                company.setRowId(id);
            }
        }
    }

    /** Writes the restored postal addresses of one raw contact into the phonebook raw contact. */
    public void updateAddresses(ArrayList<com.velsalin.rolo.model.ContactRecord> addresses, String phonebookId, String rawId, String ctcKey) {
        if (addresses == null) {
            return;
        }
        for (com.velsalin.rolo.model.ContactRecord address : addresses) {
            if (!isOf(rawId, address.getPhoneNumber())) {
                continue;
            }
            android.content.ContentValues values = dataRow(phonebookId, StructuredPostal.CONTENT_ITEM_TYPE);
            values.put(StructuredPostal.FORMATTED_ADDRESS, Utilities.isEmpty2(address.getEmailAddress())
                    ? address.getFullName() : address.getEmailAddress());
            values.put(StructuredPostal.STREET, address.getMiddleName());
            values.put(StructuredPostal.CITY, address.getNickname());
            values.put(StructuredPostal.REGION, address.getCompany());
            values.put(StructuredPostal.POSTCODE, address.getNote());
            values.put(StructuredPostal.COUNTRY, address.getJobTitle());
            long id = insertData(values, ctcKey);
            if (id != -1) {
                address.setRowId(id);
            }
        }
    }

    /** Writes the restored websites of one raw contact into the phonebook raw contact. */
    public void updateWebsites(ArrayList<com.velsalin.rolo.model.ContactEntry> websites, String phonebookId, String rawId, String ctcKey) {
        if (websites == null) {
            return;
        }
        for (com.velsalin.rolo.model.ContactEntry website : websites) {
            if (!isOf(rawId, website.getSubtitle()) || Utilities.isEmpty2(website.getDetail())) {
                continue;
            }
            android.content.ContentValues values = dataRow(phonebookId,
                    android.provider.ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            values.put(android.provider.ContactsContract.CommonDataKinds.Website.URL, website.getDetail());
            values.put(android.provider.ContactsContract.CommonDataKinds.Website.TYPE,
                    toType(website.getNote(), android.provider.ContactsContract.CommonDataKinds.Website.TYPE_OTHER));
            long id = insertData(values, ctcKey);
            if (id != -1) {
                website.setId(id);
            }
        }
    }

    /** Writes the restored events (birthday, anniversary ...) of one raw contact into the phonebook raw contact. */
    public void updateEvents(ArrayList<com.velsalin.rolo.model.Contact> events, String phonebookId, String rawId, String ctcKey) {
        if (events == null) {
            return;
        }
        for (com.velsalin.rolo.model.Contact event : events) {
            if (!isOf(rawId, event.getStreet()) || Utilities.isEmpty2(event.getFirstName())) {
                continue;
            }
            android.content.ContentValues values = dataRow(phonebookId,
                    android.provider.ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            values.put(android.provider.ContactsContract.CommonDataKinds.Event.START_DATE, event.getFirstName());
            values.put(android.provider.ContactsContract.CommonDataKinds.Event.TYPE,
                    toType(event.getMiddleName(), android.provider.ContactsContract.CommonDataKinds.Event.TYPE_OTHER));
            values.put(android.provider.ContactsContract.CommonDataKinds.Event.LABEL, event.getCity());
            long id = insertData(values, ctcKey);
            if (id != -1) {
                event.setSequence(id);
            }
        }
    }

    /** Writes the restored relationships of one raw contact into the phonebook raw contact. */
    public void updateRelationships(ArrayList<com.velsalin.rolo.model.PersonName> relations, String phonebookId, String rawId, String ctcKey) {
        if (relations == null) {
            return;
        }
        for (com.velsalin.rolo.model.PersonName relation : relations) {
            if (!isOf(rawId, relation.getTitle()) || Utilities.isEmpty2(relation.getGiven())) {
                continue;
            }
            android.content.ContentValues values = dataRow(phonebookId,
                    android.provider.ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
            values.put(android.provider.ContactsContract.CommonDataKinds.Relation.NAME, relation.getGiven());
            values.put(android.provider.ContactsContract.CommonDataKinds.Relation.TYPE,
                    toType(relation.getMiddle(), android.provider.ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM));
            values.put(android.provider.ContactsContract.CommonDataKinds.Relation.LABEL, relation.getFamily());
            long id = insertData(values, ctcKey);
            if (id != -1) {
                relation.setId(id);
            }
        }
    }

    /**
     * The phonebook's raw contact id of a contact synced from an account (account name, the
     * contact's id in that account), null when the phonebook holds none.
     */
    public String getRawContactId(String accountName, String sourceId) {
        String rawId = null;
        Cursor raw = null;
        try {
            raw = resolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                    RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.SOURCE_ID + " = ?",
                    new String[]{accountName, sourceId}, null);
            if (raw != null && raw.moveToFirst()) {
                rawId = raw.getString(0);
            }
        } catch (Exception e) {
            log("getRawContactId " + sourceId + ": " + e.getMessage());
        } finally {
            if (raw != null) {
                raw.close();
            }
        }
        return rawId;
    }

    /** Sets the photo of a phonebook raw contact from the image file cred names (its password field). */
    public void updatePhotoForRawContact(com.velsalin.rolo.model.Credentials cred, String rawContactId) {
        Cursor cursor = null;
        try {
            byte[] photo = java.nio.file.Files.readAllBytes(new java.io.File(cred.getPassword()).toPath());
            android.content.ContentValues values = dataRow(rawContactId,
                    android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            values.put(android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            cursor = resolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
                    new String[]{android.provider.ContactsContract.Data._ID},
                    android.provider.ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                            + android.provider.ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{rawContactId, android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
            if (cursor != null && cursor.moveToFirst()) {
                resolver().update(ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, cursor.getLong(0)),
                        values, null, null);
            } else {
                resolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
            }
        } catch (Exception e) {
            log("updatePhotoForRawContact " + rawContactId + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Adds a phone number to the phonebook raw contact; the new row's id, or 1 when it failed. */
    public long insertPhone(Section phone, String phonebookId) {
        android.content.ContentValues values = dataRow(phonebookId, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, phone.getIdentifier());
        putType(values, phone.getKey(), false);
        long id = insertData(values, phonebookId);
        return id == -1 ? 1 : id;
    }

    /** Adds an e-mail address to the phonebook raw contact; the new row's id, or 1 when it failed. */
    public long insertEmail(Category email, String phonebookId) {
        android.content.ContentValues values = dataRow(phonebookId, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, email.getTitle());
        putType(values, email.getCode(), true);
        long id = insertData(values, phonebookId);
        return id == -1 ? 1 : id;
    }

    /** Changes a phonebook number (its data row, the number's value, if it has one) to the number and type given. */
    public void updatePhone(Section phone) {
        if (Utilities.isEmpty2(phone.getValue())) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(Phone.NUMBER, phone.getIdentifier());
        putType(values, phone.getKey(), false);
        updateData(phone.getValue(), values, null, null);
    }

    /** Changes a phonebook e-mail address (its data row, the address's note, if it has one) to the address and type given. */
    public void updateEmail(Category email) {
        if (Utilities.isEmpty2(email.getNote())) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(Email.ADDRESS, email.getTitle());
        putType(values, email.getCode(), true);
        updateData(email.getNote(), values, null, null);
    }

    /** Gives the phonebook raw contact a new name (the provider splits it into its parts). */
    public void renameRawContact(String name, String rawContactId) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        updateData(null, values, android.provider.ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                + android.provider.ContactsContract.Data.MIMETYPE + " = ?", new String[]{rawContactId,
                android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
    }

    /** Removes a number or e-mail address (its data row) from the phonebook: 0 when done, 1 when it failed. */
    public int deleteData(String dataId) {
        return delete(android.provider.ContactsContract.Data.CONTENT_URI, dataId);
    }

    /** Updates the phonebook data row with this id, or the rows the selection picks when there is no id. */
    private void updateData(String dataId, android.content.ContentValues values, String selection, String[] args) {
        try {
            Uri uri = android.provider.ContactsContract.Data.CONTENT_URI;
            resolver().update(dataId == null ? uri : ContentUris.withAppendedId(uri, Long.parseLong(dataId)),
                    values, selection, args);
        } catch (Exception e) {
            log("update of phonebook data " + dataId + ": " + e.getMessage());
        }
    }

    /** The numbers (digits only) of the phonebook contacts that WhatsApp keeps in its own account. */
    public HashSet<String> getWhatsappNumbers() {
        HashSet<String> numbers = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
                    new String[]{Phone.NUMBER},
                    android.provider.ContactsContract.Data.MIMETYPE + " = ? AND "
                            + RawContacts.ACCOUNT_TYPE + " = ?",
                    new String[]{Phone.CONTENT_ITEM_TYPE, "com.whatsapp"}, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = Utilities.extractDigits(cursor.getString(0));
                if (!Utilities.isEmpty2(number)) {
                    numbers.add(number);
                }
            }
        } catch (Exception e) {
            log("getWhatsappNumbers: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return numbers;
    }

    /** Splits the phonebook contact back into its raw contacts (kept apart from now on). */
    public void unmergeContact(String contactId) {
        ArrayList<String> rawIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                    RawContacts.CONTACT_ID + " = ?", new String[]{contactId}, null);
            while (cursor != null && cursor.moveToNext()) {
                rawIds.add(cursor.getString(0));
            }
        } catch (Exception e) {
            log("unmergeContact " + contactId + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        for (int i = 0; i < rawIds.size(); i++) {
            for (int j = i + 1; j < rawIds.size(); j++) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.ContactsContract.AggregationExceptions.TYPE,
                        android.provider.ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE);
                values.put(android.provider.ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, Long.parseLong(rawIds.get(i)));
                values.put(android.provider.ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, Long.parseLong(rawIds.get(j)));
                resolver().update(android.provider.ContactsContract.AggregationExceptions.CONTENT_URI, values, null, null);
            }
        }
    }

    /** A row of the raw contact's data of the given kind. */
    private static android.content.ContentValues dataRow(String rawContactId, String mimeType) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(rawContactId));
        values.put(android.provider.ContactsContract.Data.MIMETYPE, mimeType);
        return values;
    }

    /** Inserts a data row into the phonebook; its id, or -1 when it failed. */
    private long insertData(android.content.ContentValues values, String ctcKey) {
        try {
            Uri uri = resolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
            return uri == null ? -1 : ContentUris.parseId(uri);
        } catch (Exception e) {
            log("restore of " + values.getAsString(android.provider.ContactsContract.Data.MIMETYPE)
                    + " for " + ctcKey + " failed: " + e.getMessage());
            return -1;
        }
    }

    /** Whether a restored row belongs to the raw contact being written (rows without one belong to all). */
    private static boolean isOf(String rawId, String rowRawId) {
        return rawId == null || rowRawId == null || rawId.equals(rowRawId);
    }

    /**
     * Puts the phonebook type of a number's or an e-mail's label ("Mobile", "Work", ... or the type
     * code older rows keep); any other label as its custom label; mobile (an e-mail: home) when it
     * has none. Numbers and e-mails keep type and label in the same columns.
     */
    private static void putType(android.content.ContentValues values, String label, boolean email) {
        android.content.res.Resources res = ApplicationNekt.getAppContext().getResources();
        for (int type = Phone.TYPE_HOME; type <= (email ? Email.TYPE_MOBILE : Phone.TYPE_MMS); type++) {
            if ((email ? Email.getTypeLabel(res, type, null) : Phone.getTypeLabel(res, type, null)).toString().equalsIgnoreCase(label)) {
                values.put(Phone.TYPE, type);
                return;
            }
        }
        int type = Utilities.isEmpty2(label) ? (email ? Email.TYPE_HOME : Phone.TYPE_MOBILE) : toType(label, Phone.TYPE_CUSTOM);
        values.put(Phone.TYPE, type);
        if (type == Phone.TYPE_CUSTOM) {
            values.put(Phone.LABEL, label);
        }
    }

    /** The phonebook type code a restored row keeps as text; fallback when it has none. */
    private static int toType(String type, int fallback) {
        try {
            return Utilities.isEmpty2(type) ? fallback : Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The missed calls in the phone's call log since the user last cleared the missed call
     * notification, newest first.
     */
    public ArrayList<com.velsalin.rolo.model.ProfileItem> getCallLogs() {
        ArrayList<com.velsalin.rolo.model.ProfileItem> calls = new ArrayList<>();
        if (!com.velsalin.rolo.util.PermissionHelper.hasCallLogPermissions()) {
            return calls;
        }
        long since = com.velsalin.rolo.prefs.AppPreferences.getLong("swipeClearMissedCallTime");
        Cursor cursor = resolver().query(android.provider.CallLog.Calls.CONTENT_URI,
                new String[]{android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.DATE},
                android.provider.CallLog.Calls.TYPE + " = ? AND " + android.provider.CallLog.Calls.DATE + " > ?",
                new String[]{String.valueOf(android.provider.CallLog.Calls.MISSED_TYPE), String.valueOf(since)},
                android.provider.CallLog.Calls.DATE + " DESC");
        if (cursor == null) {
            log("no call log for missed calls");
            return calls;
        }
        while (cursor.moveToNext()) {
            com.velsalin.rolo.model.ProfileItem call = new com.velsalin.rolo.model.ProfileItem();
            call.setCaption(cursor.getString(0));
            call.setTimestamp(cursor.getLong(1));
            call.setOwner(com.velsalin.rolo.calllog.CallType.MISSED);
            calls.add(call);
        }
        cursor.close();
        return calls;
    }

    /** Marks the missed calls in the phone's call log as seen. */
    public void clearCallLogs() {
        if (!com.velsalin.rolo.util.PermissionHelper.hasWriteCallLogPermission()) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.CallLog.Calls.NEW, 0);
        int seen = resolver().update(android.provider.CallLog.Calls.CONTENT_URI, values,
                android.provider.CallLog.Calls.TYPE + " = ? AND " + android.provider.CallLog.Calls.NEW + " = 1",
                new String[]{String.valueOf(android.provider.CallLog.Calls.MISSED_TYPE)});
        log("missed calls marked seen: " + seen);
    }

    /** Puts the contact shown on one history row onto another (the first grouped row takes the place of the removed head). */
    public void copyItemDetails(com.velsalin.rolo.model.HistoryItem from, com.velsalin.rolo.model.HistoryItem to) {
        to.setContactId(from.getContactId());
        to.setDisplayName(from.getDisplayName());
        to.setPhotoPath(from.getPhotoPath());
        to.setPhotoThumb(from.getPhotoThumb());
        to.setNameInitials(from.getNameInitials());
        to.setStarred(from.isStarred());
        to.setColorCode(from.getColorCode());
    }

    /** Logs a step of reading the phone's message threads. */
    public static void logThread(String msg) {
        Utilities.log(Log.WARN, "---> Thread: " + msg);
    }

    /** SQL condition on the SMS address column matching any of the numbers (values escaped in place). */
    public static String buildAddressFilter(ArrayList<String> numbers) {
        StringBuilder where = new StringBuilder();
        for (String number : numbers) {
            if (where.length() > 0) {
                where.append(" OR ");
            }
            where.append("address = ").append(android.database.DatabaseUtils.sqlEscapeString(number));
        }
        return where.length() == 0 ? "0" : where.toString();
    }

    /** The addresses of a thread's space-separated recipient ids (canonical addresses), space-separated; null when none is found. */
    public String resolveRecipientAddresses(String recipientIds) {
        if (Utilities.isEmpty2(recipientIds)) {
            return null;
        }
        StringBuilder addresses = new StringBuilder();
        for (String id : recipientIds.trim().split(" ")) {
            String address = resolveRecipientAddress(id);
            if (address != null) {
                if (addresses.length() > 0) {
                    addresses.append(' ');
                }
                addresses.append(address);
            }
        }
        return addresses.length() == 0 ? null : addresses.toString();
    }

    /** The address of the first of a thread's recipient ids (canonical addresses), or null. */
    public String resolveRecipientAddress(String recipientIds) {
        if (Utilities.isEmpty2(recipientIds)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = resolver().query(Uri.parse("content://mms-sms/canonical-addresses"), new String[]{"address"},
                    "_id = ?", new String[]{recipientIds.trim().split(" ")[0]}, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            logThread("recipient lookup failed: " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The address of the latest SMS of a thread, or null. */
    public String resolveThreadAddress(Context context, String threadId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(android.provider.Telephony.Sms.CONTENT_URI, new String[]{"address"},
                    "thread_id = ?", new String[]{threadId}, "date DESC");
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            logThread("thread address lookup failed: " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The edit log kept with a phone number row (contact_data.data12) for the upload to the server:
     * the operation (2 = added), old and new number, old and new type, phonebook ids and the contact ids.
     */
    public String buildEditJson(int operation, String oldValue, String newValue, String oldType, String newType,
                                String phonebookId, String dataId, String contactId, String remoteId) {
        return editLog("phone", operation, oldValue, newValue, oldType, newType, phonebookId, dataId, contactId, remoteId);
    }

    /** The edit log kept with an email row (contact_data.data12), as buildEditJson for numbers. */
    public String buildEditLog(int operation, String oldValue, String newValue, String oldType, String newType,
                               String phonebookId, String dataId, String contactId, String remoteId) {
        return editLog("email", operation, oldValue, newValue, oldType, newType, phonebookId, dataId, contactId, remoteId);
    }

    private String editLog(String kind, int operation, String oldValue, String newValue, String oldType, String newType,
                           String phonebookId, String dataId, String contactId, String remoteId) {
        try {
            org.json.JSONObject log = new org.json.JSONObject();
            log.put("kind", kind);
            log.put("op", operation);
            log.put("old", oldValue);
            log.put("new", newValue);
            log.put("old_type", oldType);
            log.put("new_type", newType);
            log.put("pbid", phonebookId);
            log.put("pb_data_id", dataId);
            log.put("ctcid", contactId);
            log.put("nwid", remoteId);
            log.put("time", System.currentTimeMillis());
            return log.toString();
        } catch (org.json.JSONException e) {
            log("edit log: " + e.getMessage());
            return null;
        }
    }

    /**
     * The phonebook contact with this id as a contact of the phonebook network (1001): name, starred
     * flag, photo, raw contact id, numbers and e-mails; null when it is not in the phonebook.
     */
    public com.velsalin.rolo.model.Publication loadNativeContact(String contactId) {
        Cursor cursor = null;
        try {
            cursor = resolver().query(Contacts.CONTENT_URI,
                    new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.STARRED,
                            Contacts.NAME_RAW_CONTACT_ID},
                    Contacts._ID + " = ?", new String[]{contactId}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                log("loadNativeContact: no phonebook contact " + contactId);
                return null;
            }
            com.velsalin.rolo.model.Publication contact = new com.velsalin.rolo.model.Publication();
            contact.setTitle(cursor.getString(0));
            contact.setPath(cursor.getString(1));
            if (cursor.getString(2) != null) {
                com.velsalin.rolo.model.Credentials photo = new com.velsalin.rolo.model.Credentials();
                photo.setPassword(cursor.getString(2));
                contact.setMetadata(photo);
            }
            contact.setRank(cursor.getInt(3));
            contact.setPublisher(cursor.getString(4));
            contact.setSubtitle(ApplicationNekt.getAppContext().getString(com.velsalin.rolo.R.string.phonebook));
            contact.setRevision(1001);
            contact.setSections(getPhoneRecords(contactId));
            contact.setCategories(getEmailRecords(contactId));
            return contact;
        } catch (Exception e) {
            log("loadNativeContact " + contactId + ": " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Writes the contact (name, numbers, e-mails) into the Google account: the new raw contact's id, or 1 when it failed. */
    public long insertNativeContact(com.velsalin.rolo.model.Publication contact, String accountName) {
        long rawId = addGoogleRawContact(accountName);
        if (rawId == 1) {
            return 1;
        }
        String phonebookId = String.valueOf(rawId);
        if (!Utilities.isEmpty2(contact.getPath())) {
            addNameToContact(contact.getPath(), phonebookId);
        }
        if (contact.getSections() != null) {
            for (Section phone : contact.getSections()) {
                insertPhone(phone, phonebookId);
            }
        }
        if (contact.getCategories() != null) {
            for (Category email : contact.getCategories()) {
                insertEmail(email, phonebookId);
            }
        }
        return rawId;
    }

    /** Adds the app's support contact to the Google account: the new raw contact's id, or 1 when it failed. */
    public long addSupportContact(String accountName) {
        long rawId = addGoogleRawContact(accountName);
        if (rawId != 1) {
            addNameToContact(ApplicationNekt.getAppContext().getString(com.velsalin.rolo.R.string.app_name) + " Support",
                    String.valueOf(rawId));
        }
        return rawId;
    }

    /** The calls from blocked numbers in the phone's call log since the blocked log was last viewed. */
    public ArrayList<ProfileItem> getNewBlockedCallLogs() {
        ArrayList<ProfileItem> calls = new ArrayList<>();
        if (!PermissionHelper.hasCallLogPermissions()) {
            return calls;
        }
        long since = AppPreferences.getLong2("KEY_LAST_VIEWED_TIME_FOR_BLOCKED_LOGS");
        Cursor cursor = resolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE},
                CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(since)}, CallLog.Calls.DATE + " DESC");
        if (cursor == null) {
            log("no call log for blocked calls");
            return calls;
        }
        while (cursor.moveToNext()) {
            ProfileItem call = new ProfileItem();
            call.setCaption(cursor.getString(0));
            call.setTimestamp(cursor.getLong(1));
            call.setOwner(Utilities.getCallType(cursor.getInt(2)));
            if (BlockManager.getInstance().isBlockedCall(call)) {
                calls.add(call);
            }
        }
        cursor.close();
        return calls;
    }

    /** The received SMS from blocked numbers since the blocked log was last viewed. */
    public ArrayList<MessageRecord> getBlockedSmsLogs() {
        ArrayList<MessageRecord> messages = new ArrayList<>();
        if (!PermissionHelper.hasSmsPermissions()) {
            return messages;
        }
        long since = AppPreferences.getLong2("KEY_LAST_VIEWED_TIME_FOR_BLOCKED_LOGS");
        Cursor cursor = resolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY},
                Telephony.Sms.DATE + " > ?", new String[]{String.valueOf(since)}, Telephony.Sms.DATE + " DESC");
        if (cursor == null) {
            log("no SMS inbox for blocked messages");
            return messages;
        }
        boolean smsPermitted = Utilities.isSmsPermitted();
        while (cursor.moveToNext()) {
            MessageRecord message = new MessageRecord();
            String address = cursor.getString(0);
            message.setNormalizedAddress(address != null ? address.replaceAll("\\s", "") : null);
            message.setDate(cursor.getLong(1));
            message.setAddress(cursor.getString(2));
            if (BlockManager.getInstance().isBlockedSms(message, smsPermitted)) {
                messages.add(message);
            }
        }
        cursor.close();
        return messages;
    }

    /** Unread inbox SMS received since the user last looked at the messages, newest first. */
    public ArrayList<com.velsalin.rolo.model.MessageRecord> getUnseenMessages() {
        ArrayList<com.velsalin.rolo.model.MessageRecord> messages = new ArrayList<>();
        long seen = com.velsalin.rolo.ui.support.SmsController.getInstance().getLastSeenTime();
        Cursor c = null;
        try {
            c = resolver().query(android.provider.Telephony.Sms.Inbox.CONTENT_URI, null,
                    "read = 0 AND date > " + seen, null, "date DESC");
            while (c != null && c.moveToNext()) {
                com.velsalin.rolo.model.MessageRecord record = new com.velsalin.rolo.model.MessageRecord();
                String address = c.getString(c.getColumnIndex("address"));
                long date = c.getLong(c.getColumnIndex("date"));
                // the notification reads the sender from the body and the text from the address
                record.setAddress(c.getString(c.getColumnIndex("body")));
                record.setNormalizedAddress(Utilities.normalizeNumber(address));
                record.setBody(address);
                record.setDate(date);
                record.setTimestamp(date);
                record.setThreadId(c.getInt(c.getColumnIndex("thread_id")));
                messages.add(record);
            }
        } catch (Exception e) {
            Utilities.log(Log.WARN, "getUnseenMessages: " + e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
        return messages;
    }

    /** The phonebook network of the running import and the phonebook raw contact ids it saw, for finishImport(). */
    private String importNetworkId;

    private HashSet<String> importedIds;

    /**
     * Imports every phonebook contact into the contact store as a contact of the phonebook network,
     * through the sync manager's import (which merges and saves each one); keeps the raw contact ids
     * seen for finishImport().
     */
    public void importPhonebook(com.velsalin.rolo.feed.ContactSyncManager manager, boolean isFullSync,
                                com.velsalin.rolo.model.entity.MediaClip network) {
        importNetworkId = null;
        importedIds = null;
        ArrayList<com.velsalin.rolo.model.Publication> contacts = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = resolver().query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, null, null, null);
            if (cursor == null) {
                log("importPhonebook: no contacts provider");
                return;
            }
            while (cursor.moveToNext()) {
                com.velsalin.rolo.model.Publication contact = loadNativeContact(cursor.getString(0));
                if (contact != null) {
                    contact.setSubtitle(network.getArtist());
                    contacts.add(contact);
                    if (contact.getPublisher() != null) {
                        seen.add(contact.getPublisher());
                    }
                }
            }
        } catch (Exception e) {
            log("importPhonebook: " + e.getMessage());
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        com.velsalin.rolo.contacts2.ContactStore store = com.velsalin.rolo.contacts2.ContactStore.getInstance();
        HashMap<String, String> accountMap = new HashMap<>();
        for (com.velsalin.rolo.model.entity.MediaClip source : store.getAllSources()) {
            accountMap.put(source.getArtist().toLowerCase() + ":" + source.getDuration(), source.getTitle());
        }
        manager.importContacts(contacts, isFullSync, network, contacts.size(), contacts.size(), null, null,
                accountMap, store.getBidMap(), getWhatsappNumbers());
        importNetworkId = network.getTitle();
        importedIds = seen;
    }

    /** Ends the phonebook import: the network's raw contacts whose phonebook contact is gone are marked deleted. */
    public void finishImport() {
        if (importNetworkId == null || importedIds == null) {
            return;
        }
        com.velsalin.rolo.contacts2.ContactStore store = com.velsalin.rolo.contacts2.ContactStore.getInstance();
        Cursor rows = com.velsalin.rolo.contacts2.ContactDatabase.getInstance().queryRawContactSummaries(importNetworkId);
        int removed = 0;
        while (rows != null && rows.moveToNext()) {
            String phonebookId = rows.getString(rows.getColumnIndex("phonebookid"));
            if (rows.getInt(rows.getColumnIndex("is_deleted")) != 2 && !importedIds.contains(phonebookId)) {
                store.markRawContactDeleted(rows.getString(rows.getColumnIndex("rawid")), null, false);
                removed++;
            }
        }
        if (rows != null) {
            rows.close();
        }
        log("phonebook import done: " + importedIds.size() + " contacts, " + removed + " removed");
        importNetworkId = null;
        importedIds = null;
    }
}
