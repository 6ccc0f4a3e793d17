package com.velsalin.rolo.messages;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * Test message store: Android's Telephony provider for Robolectric, which has none. One in-memory
 * SQLite database answers content://sms (and its inbox/sent/outbox boxes), content://mms,
 * content://mms-sms/conversations?simple=true (the threads), .../canonical-addresses and
 * .../threadID; an MMS is kept with its parts (content://mms/ID/part, their data in files read and
 * written through content://mms/part/ID) and addresses (content://mms/ID/addr). As on a phone, each stored SMS joins the thread of its address
 * (numbers compared as Android compares them, "+447700900321" = "447700900321"), the thread keeps the latest snippet, date, count and
 * read flag, content://sms/ID is that one SMS, and deleting content://sms/conversations/ID deletes that thread's SMS (-1: none, the
 * threads are only brought up to date).
 */
public class TelephonyProvider extends ContentProvider {

    private SQLiteDatabase db;

    public static TelephonyProvider install() {
        TelephonyProvider provider = Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
        ShadowContentResolver.registerProviderInternal("sms", provider);
        ShadowContentResolver.registerProviderInternal("mms-sms", provider);
        ShadowContentResolver.registerProviderInternal("mms", provider);
        return provider;
    }

    /** Stores an SMS (type 1 received, 2 sent); returns its _id. */
    public long addSms(String address, String body, int type, long date, boolean read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("date", date);
        values.put("read", read ? 1 : 0);
        return ContentUris.parseId(insert(Uri.parse("content://sms"), values));
    }

    /** The SMS rows with this selection, as a cursor the test reads. */
    public Cursor sms(String selection, String... args) {
        return db.query("sms", null, selection, args, null, null, "_id");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, body TEXT, locked INTEGER DEFAULT 0,"
                + " error_code INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, subject TEXT, service_center TEXT,"
                + " protocol INTEGER, reply_path_present INTEGER, creator TEXT)");
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, msg_box INTEGER, m_type INTEGER, sub TEXT,"
                + " ct_t TEXT, m_size INTEGER, text_only INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1,"
                + " type INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0, error INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String table = table(uri);
        if ("mms".equals(table) && uri.getPathSegments().contains("part")) {  // content://mms/part, .../part/ID
            table = "part";
            if (uri.getPathSegments().size() == 2) {
                selection = "_id = " + uri.getLastPathSegment();
            }
        }
        if ("threadID".equals(table)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{threadFor(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        String box = boxSelection(uri);
        if (box != null) {
            selection = selection == null ? box : "(" + selection + ") AND " + box;
        }
        if (idOf(uri) != null && !"part".equals(table)) {
            selection = selection == null ? "_id = " + idOf(uri) : "(" + selection + ") AND _id = " + idOf(uri);
        }
        String limit = null;
        if (sort != null && sort.toUpperCase().contains("LIMIT")) {
            int at = sort.toUpperCase().indexOf("LIMIT");
            limit = sort.substring(at + 5).trim();
            sort = sort.substring(0, at).trim();
        }
        return db.query(table, projection, selection, args, null, null, sort, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        values = new ContentValues(values);
        if ("mms".equals(table)) {
            return insertMms(uri, values);
        }
        if ("sms".equals(table)) {
            Integer type = boxType(uri);
            if (type != null && !values.containsKey("type")) {
                values.put("type", type);
            }
            if (!values.containsKey("thread_id") || values.getAsLong("thread_id") <= 0) {
                values.put("thread_id", threadFor(java.util.Collections.singletonList(values.getAsString("address"))));
            }
        }
        long id = db.insert(table, null, values);
        if ("sms".equals(table)) {
            updateThread(values.getAsLong("thread_id"));
        }
        return ContentUris.withAppendedId(Uri.parse("content://" + table), id);
    }

    /** An MMS (content://mms, .../outbox), one of its parts (content://mms/ID/part) or addresses (.../addr). */
    private Uri insertMms(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        String table = path.size() == 2 ? path.get(1) : "mms";
        if (table.equals("part")) {
            values.put("mid", Long.parseLong(path.get(0)));
        } else if (table.equals("addr")) {
            values.put("msg_id", Long.parseLong(path.get(0)));
        } else if (boxType(uri) != null && !values.containsKey("msg_box")) {
            values.put("msg_box", boxType(uri));
        }
        Cursor columns = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        java.util.Set<String> known = new java.util.HashSet<>();
        while (columns.moveToNext()) {
            known.add(columns.getString(1));
        }
        columns.close();
        values.keySet().retainAll(known);
        long id = db.insert(table, null, values);
        return Uri.parse(table.equals("mms") ? "content://mms/" + id : "content://mms/" + table + "/" + id);
    }

    /** The MMS's parts (of content://mms/ID/part) or the MMS itself, as a cursor the test reads. */
    public Cursor mms(String table, String selection, String... args) {
        return db.query(table, null, selection, args, null, null, "_id");
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        java.io.File file = new java.io.File(getContext().getCacheDir(), "mms_part_" + uri.getLastPathSegment());
        return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        String id = idOf(uri);
        if (id != null) {
            selection = "_id = " + id;
            args = null;
        }
        List<String> path = uri.getPathSegments();
        if ("sms".equals(table) && path.size() == 2 && path.get(0).equals("conversations")) {
            String thread = "thread_id = " + Long.parseLong(path.get(1));
            selection = selection == null ? thread : "(" + selection + ") AND " + thread;
        }
        int count = db.delete(table, selection, args);
        if ("sms".equals(table)) {
            refreshThreads();
            db.execSQL("DELETE FROM threads WHERE _id NOT IN (SELECT thread_id FROM sms)");
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> path = uri.getPathSegments();
        if ("mms".equals(uri.getAuthority()) && path.contains("part")) {   // content://mms/part/ID or content://mms/ID/part
            boolean byId = path.get(0).equals("part");
            return db.update("part", values, (byId ? "_id" : "mid") + " = ?", new String[]{path.get(byId ? 1 : 0)});
        }
        String id = idOf(uri);
        if (id != null) {
            selection = "_id = " + id;
            args = null;
        }
        int count = db.update(table(uri), values, selection, args);
        if ("sms".equals(table(uri))) {
            refreshThreads();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if ("mms-sms".equals(uri.getAuthority())) {
            String first = path.isEmpty() ? "" : path.get(0);
            if (first.equals("canonical-addresses")) {
                return "canonical_addresses";
            }
            return first.equals("threadID") ? "threadID" : "threads";
        }
        return uri.getAuthority();
    }

    private static String idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") && !"mms-sms".equals(uri.getAuthority())
                && !uri.getPathSegments().get(0).equals("conversations") ? last : null;
    }

    private static Integer boxType(Uri uri) {
        String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        switch (box) {
            case "inbox": return 1;
            case "sent": return 2;
            case "draft": return 3;
            case "outbox": return 4;
            default: return null;
        }
    }

    private static String boxSelection(Uri uri) {
        Integer type = "sms".equals(uri.getAuthority()) ? boxType(uri) : null;
        return type == null ? null : "type = " + type;
    }

    /** The thread of these recipients, made when there is none yet. */
    private long threadFor(List<String> recipients) {
        StringBuilder ids = new StringBuilder();
        for (String address : recipients) {
            long id = -1;
            Cursor c = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, "_id");
            while (id < 0 && c.moveToNext()) {
                if (sameAddress(address, c.getString(1))) {
                    id = c.getLong(0);
                }
            }
            c.close();
            if (id < 0) {
                ContentValues v = new ContentValues();
                v.put("address", address);
                id = db.insert("canonical_addresses", null, v);
            }
            ids.append(ids.length() > 0 ? " " : "").append(id);
        }
        Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids = ?", new String[]{ids.toString()},
                null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", ids.toString());
        return db.insert("threads", null, v);
    }

    /** As Android's provider matches a thread's address: numbers by PhoneNumberUtils.compare, others (e-mail) ignoring case. */
    private static boolean sameAddress(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (android.util.Patterns.PHONE.matcher(a).matches() && android.util.Patterns.PHONE.matcher(b).matches()) {
            return android.telephony.PhoneNumberUtils.compare(a, b);
        }
        return a.equalsIgnoreCase(b);
    }

    private void refreshThreads() {
        Cursor c = db.query("threads", new String[]{"_id"}, null, null, null, null, null);
        while (c.moveToNext()) {
            updateThread(c.getLong(0));
        }
        c.close();
    }

    private void updateThread(long threadId) {
        String id = String.valueOf(threadId);
        db.execSQL("UPDATE threads SET message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = ?),"
                + " date = (SELECT MAX(date) FROM sms WHERE thread_id = ?),"
                + " snippet = (SELECT body FROM sms WHERE thread_id = ? ORDER BY date DESC LIMIT 1),"
                + " read = (SELECT COUNT(*) = 0 FROM sms WHERE thread_id = ? AND read = 0) WHERE _id = ?",
                new Object[]{id, id, id, id, id});
    }
}
