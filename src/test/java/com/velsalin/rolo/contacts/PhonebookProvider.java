package com.velsalin.rolo.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test phonebook: Android's contacts provider for Robolectric, which has none. Holds contacts and
 * their phone numbers and emails in memory and answers the queries and deletes of the contacts,
 * phones, emails, strequent and raw contact tables, filtered by contact id where asked, and the
 * changes and deletes of a number or email (its data row), an email added, and a raw contact's name; each contact
 * is its own name raw contact (of the same id, lookup key "key"), starred by its lookup uri, and its
 * photo (content://com.android.contacts/contacts/ID/photo) is read from the file given in setPhoto.
 */
public class PhonebookProvider extends ContentProvider {

    /** Columns: _id, display_name, photo_uri, photo_thumb_uri, starred. */
    public final List<Object[]> contacts = new ArrayList<>();
    /** Columns: _id, contact_id, data1 (number or address), data2 (type), is_super_primary. */
    public final List<Object[]> phones = new ArrayList<>();
    public final List<Object[]> emails = new ArrayList<>();
    /** Columns: _id, title, summ_count, summ_phones, notes. Members: group id, contact id. */
    public final List<Object[]> groups = new ArrayList<>();
    public final List<Object[]> members = new ArrayList<>();
    /** Photo files by contact id. */
    public final java.util.Map<Long, java.io.File> photos = new java.util.HashMap<>();

    public static PhonebookProvider install() {
        return Robolectric.setupContentProvider(PhonebookProvider.class, ContactsContract.AUTHORITY);
    }

    public void addContact(long id, String name, boolean starred, String... numbers) {
        contacts.add(new Object[]{id, name, null, null, starred ? 1 : 0});
        for (String number : numbers) {
            phones.add(new Object[]{100L + phones.size(), id, number, Phone.TYPE_MOBILE, 0});
        }
    }

    /** Gives the contact a photo, read from the file as the phonebook serves it. */
    public void setPhoto(int row, java.io.File picture) {
        contacts.get(row)[2] = "content://" + ContactsContract.AUTHORITY + "/contacts/" + contacts.get(row)[0] + "/photo";
        photos.put((Long) contacts.get(row)[0], picture);
    }

    /** A group of these contacts; its summary counts the members with a number. */
    public void addGroup(long id, String title, String notes, long... contactIds) {
        int withPhones = 0;
        for (long contactId : contactIds) {
            members.add(new Object[]{id, contactId});
            for (Object[] phone : phones) {
                if ((Long) phone[1] == contactId) {
                    withPhones++;
                    break;
                }
            }
        }
        groups.add(new Object[]{id, title, contactIds.length, withPhones, notes});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        if (path.matches("/raw_contacts/\\d+/data")) {
            MatrixCursor lookup = new MatrixCursor(projection);   // contact id, lookup key
            lookup.addRow(new Object[]{Long.parseLong(uri.getPathSegments().get(1)), "key"});
            return lookup;
        }
        if (path.startsWith("/data/phones")) {
            return rows(projection, phones, new String[]{Phone._ID, Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE,
                    Phone.IS_SUPER_PRIMARY}, args);
        }
        if (path.startsWith("/data/emails")) {
            return rows(projection, emails, new String[]{Email._ID, Email.CONTACT_ID, Email.ADDRESS, Email.TYPE,
                    Email.IS_SUPER_PRIMARY}, args);
        }
        if (path.equals("/groups_summary")) {
            return rows(projection, groups, new String[]{"_id", "title", "summ_count", "summ_phones", "notes"}, null);
        }
        if (path.equals("/data")) {
            // group membership rows: the contact ids of the group args[1]
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] member : members) {
                if (String.valueOf(member[0]).equals(args[1])) {
                    cursor.addRow(new Object[]{member[1]});
                }
            }
            return cursor;
        }
        String[] columns = {"_id", "display_name", "photo_uri", "photo_thumb_uri", "starred"};
        if (path.equals("/contacts/strequent")) {
            List<Object[]> starred = new ArrayList<>();
            for (Object[] row : contacts) {
                if ((Integer) row[4] == 1) {
                    starred.add(row);
                }
            }
            return rows(projection, starred, columns, null);
        }
        if (path.startsWith("/contacts") || path.startsWith("/raw_contacts")) {
            List<Object[]> found = contacts;
            if (uri.getPathSegments().size() > 1) {
                found = byId(ContentUris.parseId(uri));
            } else if (selection != null && selection.startsWith("_id") && args != null && args.length == 1) {
                found = byId(Long.parseLong(args[0]));   // "_id = ?" (ContactSyncer.loadNativeContact)
            }
            return rows(projection, found, columns, null);
        }
        return null;
    }

    private List<Object[]> byId(long id) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : contacts) {
            if ((Long) row[0] == id) {
                found.add(row);
            }
        }
        return found;
    }

    /** The rows (of the contact args[0] when given, column 1 being the contact id) in projection's columns. */
    private static Cursor rows(String[] projection, List<Object[]> table, String[] columns, String[] args) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> names = Arrays.asList(columns);
        for (Object[] row : table) {
            if (args != null && args.length > 0 && !String.valueOf(row[1]).equals(args[0])) {
                continue;
            }
            Object[] out = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                int index = projection[i].equals(ContactsContract.Contacts.NAME_RAW_CONTACT_ID) ? 0 : names.indexOf(projection[i]);
                out[i] = index < 0 ? null : row[index];
            }
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (uri.getPath().startsWith("/data/")) {
            long id = ContentUris.parseId(uri);
            int rows = phones.size() + emails.size();
            phones.removeIf(row -> (Long) row[0] == id);
            emails.removeIf(row -> (Long) row[0] == id);
            return rows - phones.size() - emails.size();
        }
        List<Object[]> found = byId(ContentUris.parseId(uri));
        contacts.removeAll(found);
        return found.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!Email.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
            return null;
        }
        // an e-mail added to a raw contact (here the contact of the same id), with its type
        long id = 300L + emails.size();
        emails.add(new Object[]{id, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID),
                values.getAsString(Email.ADDRESS), values.getAsInteger(Email.TYPE), 0});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (uri.getPath().startsWith("/data/")) {
            // a number or e-mail changed in place (data1 the value, data2 its type)
            int changed = 0;
            for (List<Object[]> table : Arrays.asList(phones, emails)) {
                for (Object[] row : table) {
                    if ((Long) row[0] == ContentUris.parseId(uri)) {
                        row[2] = values.getAsString("data1");
                        row[3] = values.getAsInteger("data2");
                        changed++;
                    }
                }
            }
            return changed;
        }
        if (uri.getPath().equals("/data")) {
            // the name row of the raw contact args[0]
            List<Object[]> named = byId(Long.parseLong(args[0]));
            for (Object[] contact : named) {
                contact[1] = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
            }
            return named.size();
        }
        List<Object[]> found = uri.getPath().startsWith("/contacts/lookup/") ? byId(ContentUris.parseId(uri)) : new ArrayList<>();
        for (Object[] contact : found) {
            contact[4] = values.getAsInteger(ContactsContract.Contacts.STARRED);
        }
        return found.size();
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        java.io.File picture = photos.get(Long.parseLong(uri.getPathSegments().get(1)));
        if (picture == null) {
            throw new java.io.FileNotFoundException(uri.toString());
        }
        return android.os.ParcelFileDescriptor.open(picture, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
