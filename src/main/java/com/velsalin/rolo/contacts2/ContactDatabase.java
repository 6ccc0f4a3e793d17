/*
 * Singleton SQLite helper that owns the app's one database handle and wraps the reads and writes
 * for contacts, raw contacts, contact data, buckets, networks, feeds, profiles, reminders,
 * connections and the full-text search tables. getInstance builds it on first use, and the
 * constructor opens the database at once, so SQLiteOpenHelper runs onConfigure and then onCreate
 * for a new file or onUpgrade for an older schema, after which the two T9 letter-to-digit maps are
 * built from the current language word list. Query methods return open Cursors that the caller
 * must close, while the write helpers return row counts, rowids or 0/1 status codes. Batch writers
 * wrap their work in beginTransactionSafely and commitTransaction, names reach fts_vt_contacts
 * through insertT9Entries, and buildUserDataKey gives each new userdatav2 row a distinct key.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.language.T9Language;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.QueuedConnection;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.util.KeywordLookup;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class ContactDatabase extends SQLiteOpenHelper
{
    /**
     * Set once by getInstance. The batch methods call their transaction helpers through this field
     * rather than through this, which is the same object whenever they are reached through the
     * instance getInstance returned.
     */
    private static ContactDatabase instance;
    /**
     * The single open handle behind every statement in the class. setDatabaseMode assigns it,
     * reopenIfClosed assigns it again after closeDatabase, and it is not null once the constructor
     * has returned.
     */
    private SQLiteDatabase db;
    /**
     * Maps a lowercase letter to its keypad digit, built by rebuildT9Maps from the second field of
     * each word-list line; insertT9Entries uses it for the first T9 row of every indexed name.
     */
    private HashMap<Character, Integer> primaryT9Map;
    /**
     * Maps a lowercase letter to a digit from the third field of each word-list line;
     * insertT9Entries uses it only for a second row when the language is not English.
     */
    private HashMap<Character, Integer> secondaryT9Map;
    /**
     * Mode handed to setDatabaseMode; the shown code only ever sets it to READ, here and in
     * reopenIfClosed.
     */
    private AccessMode dbMode = AccessMode.READ;
    /**
     * Last millisecond value used by buildUserDataKey. It is static and only touched under the
     * class lock, so two keys built in the same millisecond still get different numbers.
     */
    private static long lastUserDataKeyTime;

    /**
     * Opens the helper on schema version 22. Each branch of onUpgrade compares oldVersion against
     * numbers up to this one, so raising it needs a matching step there and the same columns in
     * onCreate.
     */
    protected ContactDatabase()
    {
        super(ApplicationNekt.getAppContext(), "nektappDB", null, 22);
        // Opening the handle here is what makes SQLiteOpenHelper create or upgrade the schema, so
        // onConfigure, onCreate or onUpgrade all run inside the first getInstance call, under its
        // class lock.
        setDatabaseMode(dbMode);
        // The maps must exist before any name is indexed: insertT9Entries copies a letter
        // unchanged when a map is null or lacks it, which would leave letters in the digit column.
        rebuildT9Maps();
    }

    /**
     * Moves every userdatav2 row from the old contact id to the new one; unlike
     * updateCtcidForTable it leaves update_time as it was.
     */
    private void replaceCtcidInUserData(String newCtcId, String oldCtcId)
    {
        String sql = "update userdatav2 set ctcid = \"" + newCtcId + "\" WHERE ctcid = \"" + oldCtcId + "\"";
        Cursor cursor = db.rawQuery(sql, null);
        // rawQuery only prepares the UPDATE; stepping the cursor is what executes it, so without
        // this call the table would stay unchanged.
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * IF NOT EXISTS lets onCreate and the upgrade steps for versions below 11 and below 22 all
     * call this without failing on an existing table. user_datakey is UNIQUE, so each insert needs
     * its own buildUserDataKey value.
     */
    private void createUserDataV2Table(SQLiteDatabase database)
    {
        // is_deleted defaults to 1; across this class 1 marks a live row and 2 a soft-deleted one,
        // as the filters and the soft-delete updates show.
        database.execSQL("CREATE TABLE IF NOT EXISTS userdatav2(user_datakey TEXT UNIQUE, user_dataid INTEGER PRIMARY KEY AUTOINCREMENT,ctcid TEXT ,data_type INTEGER ,threadid BLOB ,data1 TEXT ,data2 TEXT ,data3 TEXT ,data4 TEXT ,data5 TEXT ,data6 TEXT ,data7 TEXT ,data8 BLOB,data9 TEXT ,data10 TEXT ,data11 TEXT ,data12 TEXT ,data13 TEXT ,data14 TEXT ,data15 TEXT ,blob_text TEXT,update_time LONG ,status INTEGER ,is_deleted INTEGER DEFAULT 1)");
    }

    /**
     * Re-points one table's rows from oldCtcId to newCtcId and stamps update_time. raw_contacts
     * also records mode as mapping_type with a fresh mapping_time, while rejected_merge, which
     * keeps its ids in ctcid1 and ctcid2, is handed to updateRejectedMergeCtcid.
     */
    private void updateCtcidForTable(String newCtcId, String tableName, String oldCtcId, int mode)
    {
        String sql;
        if (tableName.equalsIgnoreCase("raw_contacts"))
        {
            // Timestamps and mode are embedded as quoted text; SQLite stores them by the columns'
            // declared affinity.
            sql = "update  " + tableName + " set ctcid = \"" + newCtcId + "\" , update_time = \"" + System.currentTimeMillis()
                    + "\",mapping_type = \"" + mode + "\",mapping_time = \"" + System.currentTimeMillis()
                    + "\" WHERE ctcid = \"" + oldCtcId + "\"";
        }
        else
        {
            if (tableName.equalsIgnoreCase("rejected_merge"))
            {
                updateRejectedMergeCtcid(oldCtcId, newCtcId);
                // Return early because rejected_merge has no ctcid column for the generic
                // statement built below.
                return;
            }
            sql = "update  " + tableName + " set ctcid = \"" + newCtcId + "\" , update_time = \"" + System.currentTimeMillis()
                    + "\" WHERE ctcid = \"" + oldCtcId + "\"";
        }
        Cursor cursor = db.rawQuery(sql, null);
        // Stepping the cursor runs the UPDATE; the statement does nothing until this point.
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Attaches the raw ids in selections, a pre-quoted list from toSqlInList, to contactId in the
     * given table. raw_contacts also gets is_self (1 when isContactMySelf, else 2), mapping_type,
     * mapping_time and auto_merge_verify 1; other tables only get ctcid and update_time.
     */
    private void markRawIdsMerged(String contactId, String tableName, String selections, boolean isContactMySelf, int mappingType)
    {
        String sql;
        if (tableName.equalsIgnoreCase("raw_contacts"))
        {
            // The ctcid != contactId guard skips rows already on the target contact, so their
            // timestamps and mapping fields keep their earlier values.
            sql = "update  " + tableName + " set ctcid = \"" + contactId + "\" , "
                    + "is_self = \"" + (isContactMySelf ? 1 : 2) + "\" , "
                    + "update_time = \"" + System.currentTimeMillis() + "\", "
                    + "mapping_type = \"" + mappingType + "\", "
                    + "auto_merge_verify = \"1\", "
                    + "mapping_time = \"" + System.currentTimeMillis() + "\"  WHERE "
                    + "rawid IN (" + selections + ") AND ctcid != \"" + contactId + "\"";
        }
        else
        {
            sql = "update  " + tableName + " set ctcid = \"" + contactId + "\" , update_time = \"" + System.currentTimeMillis()
                    + "\" WHERE rawid IN (" + selections + ") AND ctcid != \"" + contactId + "\"";
        }
        Cursor cursor = db.rawQuery(sql, null);
        // Executes the UPDATE by stepping the cursor, as rawQuery alone does not run it.
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * True when the current row's data10 is non-null; migrateReminders uses it to skip rows that
     * already carry a user id.
     */
    private boolean hasData10(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex("data10")) != null;
    }

    /**
     * Adds one index row per non-empty raw contact name of the contact, each T9-encoded by
     * insertT9Entries, so a search can hit any source name and not only the merged display name.
     */
    private void addRawContactNamesToIndex(String ctcId)
    {
        String sql = "SELECT name FROM raw_contacts WHERE ctcid = \"" + ctcId + "\"";
        Cursor cursor = db.rawQuery(sql, null);
        // Guards a null cursor; the loop then closes the cursor after reading every row.
        if (cursor == null)
        {
            return;
        }
        while (cursor.moveToNext())
        {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (Utilities.isEmpty2(name))
            {
                continue;
            }
            // A new ContentValues per name is needed because insertT9Entries adds t9_display_name
            // to the object it is given.
            ContentValues values = new ContentValues();
            values.put("contact_id", ctcId);
            values.put("display_name", name);
            insertT9Entries(name, values);
        }
        cursor.close();
    }

    /**
     * Returns 0 when the DROP succeeded and 1 when it threw; onUpgrade recreates the table only on
     * 0. With no IF EXISTS, a table that is already gone also yields 1.
     */
    private int dropVirtualTable(String tableName, SQLiteDatabase database)
    {
        String sql = "DROP TABLE " + tableName;
        try
        {
            database.execSQL(sql);
        }
        catch (SQLException e)
        {
            Utilities.log(Log.WARN, "---> PANIC unable to DROP virtual table " + tableName);
            return 1;
        }
        Utilities.log(Log.WARN, "---> VT: " + tableName + " successfully dropped");
        return 0;
    }

    /**
     * Double-checked lazy creation: the unlocked check avoids taking the class lock after the
     * first build, and the second check inside the lock stops two threads that both saw null from
     * constructing twice. The first caller pays for opening and possibly migrating the database.
     */
    public static ContactDatabase getInstance()
    {
        if (instance == null)
        {
            synchronized (ContactDatabase.class)
            {
                if (instance == null)
                {
                    instance = new ContactDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Backfills reminder rows (data_type 103) in userdatav2. Each row without data10 gets a new
     * ReminderManager id in data12, data9 and data13 set to 1, a fresh update_time and, when a
     * user id is stored in preferences, that id in data10.
     */
    private void migrateReminders(SQLiteDatabase database)
    {
        Utilities.log(Log.WARN, "Reminder Migration code started.... ");
        String userId = AppPreferences.getString2("userid");
        // Reads through the handle passed in, so onUpgrade can run it on the database being
        // upgraded before db is assigned.
        Cursor cursor = queryReminderRows(database);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Rows that already have data10 are left alone, so a rerun keeps their data12
                // token; rows processed while no user id was stored keep data10 null and get a new
                // token on the next run.
                if (hasData10(cursor))
                {
                    continue;
                }
                String token = ReminderManager.generateId((String) null);
                String rowId = cursor.getString(cursor.getColumnIndex("user_dataid"));
                // A row whose id reads as null is skipped, since its WHERE clause could not name
                // it.
                if (rowId != null)
                {
                    ContentValues values = new ContentValues();
                    values.put("data12", token);
                    values.put("data9", Integer.valueOf(1));
                    values.put("data13", Integer.valueOf(1));
                    values.put("update_time", Long.valueOf(System.currentTimeMillis()));
                    if (userId != null)
                    {
                        values.put("data10", userId);
                    }
                    // The id is bound as an argument, so exactly the row read above is updated.
                    database.update("userdatav2", values, "user_dataid = ?  ", new String[]
                            {
                                    rowId
                            });
                }
            }
            cursor.close();
        }
        Utilities.log(Log.WARN, "Reminder Migration code ENDED..... ");
    }

    /**
     * All userdatav2 rows of data_type 103. The quoted "103" is read as a string literal, which
     * SQLite converts to a number for the comparison because data_type has INTEGER affinity.
     */
    private Cursor queryReminderRows(SQLiteDatabase database)
    {
        return database.rawQuery("SELECT * FROM userdatav2 WHERE data_type = \"103\"", null);
    }

    /**
     * Adds data16 to data20 to contact_data. ALTER TABLE ADD COLUMN fails on a column that already
     * exists, so onUpgrade runs this only below version 13; new files get the columns from
     * onCreate.
     */
    private void addContactDataColumns(SQLiteDatabase database)
    {
        database.execSQL("ALTER TABLE contact_data ADD COLUMN data16 TEXT");
        database.execSQL("ALTER TABLE contact_data ADD COLUMN data17 TEXT");
        database.execSQL("ALTER TABLE contact_data ADD COLUMN data18 TEXT");
        database.execSQL("ALTER TABLE contact_data ADD COLUMN data19 TEXT");
        database.execSQL("ALTER TABLE contact_data ADD COLUMN data20 TEXT");
    }

    /**
     * Joins the set into a single-quoted, comma-separated list for an SQL IN clause: {"a","b"}
     * gives 'a','b' in HashSet order. An empty set gives an empty string, so the caller's IN ()
     * matches no row.
     */
    private String toSqlInList(HashSet<String> hashSet)
    {
        StringBuilder sb = new StringBuilder();
        int size = hashSet.size();
        int i = 0;
        for (String s : hashSet)
        {
            sb.append("'");
            sb.append(s);
            sb.append("'");
            // The counter leaves out the comma after the last element; with three ids, commas
            // follow only the first two.
            if (i < size - 1)
            {
                sb.append(",");
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Adds raw_contacts data5 to data8; onUpgrade runs it only below version 12, since a second
     * ALTER of the same column would fail.
     */
    private void addRawContactColumnsA(SQLiteDatabase database)
    {
        database.execSQL("ALTER TABLE raw_contacts ADD COLUMN data5 TEXT");
        database.execSQL("ALTER TABLE raw_contacts ADD COLUMN data6 TEXT");
        database.execSQL("ALTER TABLE raw_contacts ADD COLUMN data7 TEXT");
        database.execSQL("ALTER TABLE raw_contacts ADD COLUMN data8 TEXT");
    }

    /**
     * Adds raw_contacts data9 to data12; onUpgrade runs it only below version 16.
     */
    private void addRawContactColumnsB(SQLiteDatabase database)
    {
        database.execSQL("ALTER TABLE raw_contacts ADD COLUMN data9 TEXT");
        database.execSQL("ALTER TABLE raw_contacts ADD COLUMN data10 TEXT");
        database.execSQL("ALTER TABLE raw_contacts ADD COLUMN data11 TEXT");
        database.execSQL("ALTER TABLE raw_contacts ADD COLUMN data12 TEXT");
    }

    /**
     * Gives the legacy userdata table data9 to data15 below version 11, the column set that
     * migrateUserDataToV2 later copies from.
     */
    private void addUserDataColumns(SQLiteDatabase database)
    {
        database.execSQL("ALTER TABLE userdata ADD COLUMN data9 TEXT");
        database.execSQL("ALTER TABLE userdata ADD COLUMN data10 TEXT");
        database.execSQL("ALTER TABLE userdata ADD COLUMN data11 TEXT");
        database.execSQL("ALTER TABLE userdata ADD COLUMN data12 TEXT");
        database.execSQL("ALTER TABLE userdata ADD COLUMN data13 TEXT");
        database.execSQL("ALTER TABLE userdata ADD COLUMN data14 TEXT");
        database.execSQL("ALTER TABLE userdata ADD COLUMN data15 TEXT");
    }

    /**
     * Adds data16 to data20 to profile_data. onUpgrade calls this only when oldVersion is exactly
     * 9, because older files get the whole table from createProfileDataTable and newer ones
     * already have the columns.
     */
    private void addProfileDataColumns(SQLiteDatabase database)
    {
        database.execSQL("ALTER TABLE profile_data ADD COLUMN data16 TEXT");
        database.execSQL("ALTER TABLE profile_data ADD COLUMN data17 TEXT");
        database.execSQL("ALTER TABLE profile_data ADD COLUMN data18 TEXT");
        database.execSQL("ALTER TABLE profile_data ADD COLUMN data19 TEXT");
        database.execSQL("ALTER TABLE profile_data ADD COLUMN data20 TEXT");
    }

    /**
     * Returns null for id 0 without querying, so both public wrappers can give callers a null
     * cursor that they must check.
     */
    private Cursor getUserDataCursor(long ctcDataId)
    {
        if (ctcDataId == 0L)
        {
            return null;
        }
        String sql = "SELECT * FROM userdatav2 WHERE user_dataid = " + ctcDataId;
        return db.rawQuery(sql, null);
    }

    /**
     * pdid is the text primary key and is_deleted defaults to 1. Used by onCreate and by onUpgrade
     * for versions below 9.
     */
    private void createProfileDataTable(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE IF NOT EXISTS profile_data(pdid text PRIMARY KEY ,update_time long, data_type INTEGER ,is_default INTEGER, is_deleted INTEGER DEFAULT 1, nekt_id TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, data16 TEXT, data17 TEXT, data18 TEXT, data19 TEXT, data20 TEXT, blob_text TEXT)");
    }

    /**
     * Keyed by xid; created by onCreate and for versions below 17. queryConnections,
     * updateConnectionById and insertConnectionOrIgnore work on it.
     */
    private void createConnectionsTable(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE IF NOT EXISTS connections(xid text PRIMARY KEY ,update_time long, notified_time long, dconn_time long, status INTEGER ,dconn_by INTEGER ,is_deleted INTEGER DEFAULT 1, init_uuid TEXT, init_uid TEXT, acc_uuid TEXT, acc_uid TEXT, uninstall_time TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, blob_text BLOB )");
    }

    /**
     * number is the primary key, so the table holds at most one row per number; b_type defaults to
     * 1.
     */
    private void createBlockedListTable(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE IF NOT EXISTS blocked_list(blocked_id TEXT, number TEXT PRIMARY KEY, b_type INTEGER DEFAULT 1, created_time long, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, blob_text BLOB, update_time long, is_deleted INTEGER DEFAULT 1)");
    }

    /**
     * Keyed by eid; queryPendingEvents reads it newest first and deleteEvent removes rows by eid.
     */
    private void createEventsTable(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE IF NOT EXISTS events(eid TEXT PRIMARY KEY, update_time long, ename TEXT, edata TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT )");
    }

    // Stores the name with its T9 digit encoding; non-English languages also get a row encoded with the secondary map.
    private void insertT9Entries(String name, ContentValues values)
    {
        // An empty name adds no rows, and values is returned without a t9_display_name.
        if (Utilities.isEmpty2(name))
        {
            return;
        }
        // The language short code picks the lowercasing locale and decides whether a second,
        // secondary-map row is written.
        String languageCode = T9Language.getInstance().getLanguageShortName();
        String lowerName;
        if (languageCode.equalsIgnoreCase("en"))
        {
            lowerName = name.toLowerCase();
        }
        else
        {
            // Lowercasing with the language's own Locale applies its case rules before the lookup,
            // and the maps only hold lowercase keys from rebuildT9Maps.
            lowerName = name.toLowerCase(new Locale(languageCode));
        }
        StringBuilder builder = new StringBuilder();
        // Letters present in the primary map become their digit; spaces, digits, punctuation and
        // unmapped letters are copied. Example: with b mapped to 2 and o to 6, "Bob" lowercases to
        // "bob" and encodes to "262".
        for (int index = 0; index < lowerName.length(); index++)
        {
            char ch = lowerName.charAt(index);
            if (Character.isAlphabetic(ch) && primaryT9Map != null && primaryT9Map.containsKey(ch))
            {
                builder.append(primaryT9Map.get(Character.valueOf(ch)));
            }
            else
            {
                builder.append(ch);
            }
        }
        values.put("t9_display_name", builder.toString());
        try
        {
            // SQLiteDatabase.insert reports SQL errors by returning -1 rather than throwing, so
            // the catch only sees other failures; when it fires, no second-language row is
            // attempted.
            db.insert("fts_vt_contacts", null, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "---> VT: insert failed  : " + e.getMessage());
            return;
        }
        // Non-English languages get a second row for the same contact_id and display_name, encoded
        // with the secondary map, so a digit sequence typed for either layout can match.
        if (!languageCode.equalsIgnoreCase("en"))
        {
            // The builder is reset and reused; values is inserted again with only t9_display_name
            // replaced.
            builder.setLength(0);
            for (int index = 0; index < lowerName.length(); index++)
            {
                char ch = lowerName.charAt(index);
                if (Character.isAlphabetic(ch) && secondaryT9Map != null && secondaryT9Map.containsKey(ch))
                {
                    builder.append(secondaryT9Map.get(Character.valueOf(ch)));
                }
                else
                {
                    builder.append(ch);
                }
            }
            values.put("t9_display_name", builder.toString());
            try
            {
                db.insert("fts_vt_contacts", null, values);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Utilities.log(Log.WARN, "---> VT: insert failed  : " + e.getMessage());
            }
        }
    }

    /**
     * Type 129 contact_data rows whose data1 is still null, with data3, did and is_deleted in that
     * column order.
     */
    public Cursor queryUnlinkedContactData()
    {
        return db.rawQuery("SELECT data3, did, is_deleted FROM contact_data WHERE data1 is null AND data_type = \"129\"", null);
    }

    /**
     * Image fields of a contact's raw contacts, limited to rows that have a cached image, a URL or
     * both.
     */
    public Cursor queryRawContactImages(String ctcId)
    {
        String sql = "SELECT  image_url, image_cache, nwid, is_deleted FROM raw_contacts WHERE (ctcid = \"" + ctcId
                + "\") AND ((image_cache IS NOT NULL) OR (image_url IS NOT NULL))";
        return db.rawQuery(sql, null);
    }

    /**
     * Live type 136 contact_data rows where the caller-named column equals value; column is placed
     * in the SQL as written, so it has to be a real column of contact_data.
     */
    public Cursor queryEntryData(String value, String column)
    {
        String sql = "SELECT * FROM contact_data WHERE " + column + " = \"" + value
                + "\"  AND is_deleted = \"1\" AND data_type = \"136\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Removes a contact's rows from a full-text table by contact_id. Returns 0 once the DELETE has
     * run and 1 if it threw.
     */
    public int deleteVirtualContact(String tableName, String ctcId)
    {
        String sql = "DELETE FROM " + tableName + " WHERE contact_id = \"" + ctcId + "\"";
        Cursor cursor;
        try
        {
            cursor = db.rawQuery(sql, null);
            // Stepping the cursor executes the DELETE.
            cursor.moveToFirst();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "---> VT: delete failed for contact: " + ctcId + " : " + e.getMessage());
            return 1;
        }
        Utilities.log(Log.WARN, "---> VT: Deleted contact: " + ctcId);
        if (cursor != null)
        {
            cursor.close();
        }
        return 0;
    }

    /**
     * Contact ids of raw contacts that have both data3 and a phonebookid.
     */
    public Cursor queryLinkedPhonebookCtcids()
    {
        return db.rawQuery("SELECT ctcid FROM raw_contacts WHERE data3 IS NOT NULL AND phonebookid IS NOT NULL", null);
    }

    /**
     * Raw ids belonging to one network.
     */
    public Cursor queryRawIdsByNetwork(String nwId)
    {
        String sql = "SELECT  rawid FROM raw_contacts WHERE nwid = \"" + nwId + "\" ";
        return db.rawQuery(sql, null);
    }

    public Cursor queryContactDataWithPbId()
    {
        return db.rawQuery("SELECT ctcid FROM contact_data WHERE data13 IS NOT NULL AND pb_data_id IS NOT NULL", null);
    }

    /**
     * Distinct contact ids from one network, limited to rows with is_self 2, the value
     * markRawIdsMerged writes when isContactMySelf is false.
     */
    public Cursor queryDistinctCtcidsByNetwork(String currentAccountId)
    {
        String sql = "SELECT DISTINCT ctcid FROM raw_contacts WHERE nwid = \"" + currentAccountId + "\" AND is_self = \"2\"";
        return db.rawQuery(sql, null);
    }

    /**
     * whereClause and orderByClause are appended with no separator, so the caller supplies
     * keywords and leading spaces, e.g. " WHERE data_type = 125" and " ORDER BY update_time".
     * Returns null instead of throwing when the statement fails.
     */
    public Cursor queryProfileData(String whereClause, String orderByClause)
    {
        String sql = "SELECT * FROM profile_data" + whereClause + orderByClause;
        try
        {
            return db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            Utilities.log(Log.WARN, "---> ProfileDBManager: query failed [" + sql + "]");
            Utilities.log(Log.WARN, e.getMessage());
            return null;
        }
    }

    /**
     * Distinct contact ids of live raw contacts that have no sourceid.
     */
    public Cursor queryOrphanCtcids()
    {
        return db.rawQuery("SELECT DISTINCT ctcid FROM raw_contacts WHERE sourceid is null  AND is_deleted = \"1\"", null);
    }

    // True when one of the contact's raw contacts comes from a network of type 1003 or 1004.
    public boolean isSpecialNetworkContact(String ctcId)
    {
        String sql = "SELECT nwid FROM raw_contacts WHERE ctcid = \"" + ctcId + "\"";
        Cursor cursor = db.rawQuery(sql, null);
        boolean found = false;
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                // One network lookup per raw row; type is stored in a TEXT column and getInt
                // converts it for the comparison.
                Cursor networkCursor = queryNetworkByNwid(cursor.getString(cursor.getColumnIndex("nwid")));
                if (networkCursor != null && networkCursor.moveToFirst())
                {
                    int type = networkCursor.getInt(networkCursor.getColumnIndex("type"));
                    if (type == 1003 || type == 1004)
                    {
                        // The inner cursor is closed before the break, because the close after
                        // this block is skipped on that path.
                        networkCursor.close();
                        found = true;
                        break;
                    }
                }
                // Closes the network cursor for rows that did not match, including ones whose
                // lookup returned no row.
                if (networkCursor != null)
                {
                    networkCursor.close();
                }
            }
            while (cursor.moveToNext());
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return found;
    }

    /**
     * Ids of contacts marked is_self 1 that are not soft-deleted.
     */
    public Cursor querySelfContacts()
    {
        return db.rawQuery("SELECT  ctcid FROM contacts WHERE is_self = \"1\" AND is_deleted != \"2\"", null);
    }

    public Cursor queryRawContactsForContact(String ctcId)
    {
        return queryRawContacts(ctcId, false);
    }

    /**
     * One-row cursor whose single column counts live contacts with num_review_pending above 0.
     */
    public Cursor countContactsPendingReview()
    {
        return db.rawQuery("SELECT COUNT(ctcid)  FROM contacts WHERE is_deleted != \"2\" AND num_review_pending > 0", null);
    }

    /**
     * True only when the contact row exists and is_follow is 2, the value setFollowState writes
     * for follow; the default 1 and a missing row both give false.
     */
    public boolean isFollowing(String contactId)
    {
        String sql = "SELECT is_follow FROM contacts WHERE ctcid = \"" + contactId + "\"";
        Cursor cursor = db.rawQuery(sql, null);
        boolean isFollowing = cursor != null && cursor.moveToNext()
                && cursor.getInt(cursor.getColumnIndex("is_follow")) == 2;
        if (cursor != null)
        {
            cursor.close();
        }
        return isFollowing;
    }

    /**
     * Returns 1 as soon as any raw contact of the contact has is_favourite 1, otherwise 0, which
     * includes a contact with no raw rows at all.
     */
    public int getFavouriteFlag(String contactId)
    {
        String sql = "SELECT is_favourite FROM raw_contacts WHERE ctcid = \"" + contactId + "\"";
        Cursor cursor = db.rawQuery(sql, null);
        int flag = 0;
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                if (cursor.getInt(cursor.getColumnIndex("is_favourite")) == 1)
                {
                    flag = 1;
                    break;
                }
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return flag;
    }

    /**
     * Ids of live contacts (is_deleted 1).
     */
    public Cursor queryLiveContactIds()
    {
        return db.rawQuery("SELECT ctcid FROM contacts WHERE is_deleted = 1", null);
    }

    /**
     * Summary columns of every contact, soft-deleted ones included, so callers read is_deleted
     * themselves.
     */
    public Cursor queryAllContactsSummary()
    {
        return db.rawQuery("SELECT ctcid,image_url,image_cache,image_src_nwid,display_name,hint_text,is_deleted FROM contacts", null);
    }

    /**
     * Raw contacts of one contact whose auto_merge_verify is 1.
     */
    public Cursor queryAutoMergeVerifiedRaw(String ctcId)
    {
        String sql = "SELECT * FROM raw_contacts WHERE auto_merge_verify = \"1\" AND ctcid = \"" + ctcId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Contacts whose update_time is later than auto_merge_time; auto_merge_time defaults to 0, so
     * a row never given one appears once its update_time is positive.
     */
    public Cursor queryUpdatedContacts()
    {
        return db.rawQuery("SELECT ctcid,image_url,image_cache,image_src_nwid,display_name,hint_text,is_deleted FROM contacts WHERE (update_time > auto_merge_time)", null);
    }

    /**
     * Full contacts row for one id; queryContactByCtcid and queryContactRecord build the same
     * statement.
     */
    public Cursor queryContactById(String ctcid)
    {
        String sql = "SELECT * FROM contacts WHERE ctcid = \"" + ctcid + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Live contacts with is_follow 2, the followed value from setFollowState.
     */
    public Cursor queryDeletedFollowedCtcids()
    {
        return db.rawQuery("SELECT ctcid FROM contacts WHERE is_deleted = \"1\" AND is_follow = \"2\"", null);
    }

    public Cursor queryContactByCtcid(String ctcid)
    {
        String sql = "SELECT * FROM contacts WHERE ctcid = \"" + ctcid + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Key and id of live buckets that have a tag_id.
     */
    public Cursor queryDeletedTaggedBuckets()
    {
        return db.rawQuery("SELECT key, bid FROM bucket WHERE tag_id IS NOT NULL    AND is_deleted = \"1\"", null);
    }

    /**
     * Full raw contact row by rawid, the table's primary key, so at most one row.
     */
    public Cursor queryRawContactByRawId(String rawId)
    {
        String sql = "SELECT * FROM raw_contacts WHERE rawid = \"" + rawId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Key and id of every live bucket, tagged or not.
     */
    public Cursor queryDeletedBuckets()
    {
        return db.rawQuery("SELECT key, bid FROM bucket WHERE is_deleted = \"1\"", null);
    }

    /**
     * Summary of one contact, returned only while is_follow is 1, the value setFollowState writes
     * for unfollow.
     */
    public Cursor queryFollowedContactSummary(String ctcId)
    {
        String sql = "SELECT ctcid,image_url,image_cache,image_src_nwid,display_name,is_deleted FROM contacts WHERE ctcid = \""
                + ctcId + "\" AND is_follow = \"1\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Type 129 rows with their is_deleted, data3, did and data18, deleted rows included.
     */
    public Cursor queryContactDataSummaries()
    {
        return db.rawQuery("SELECT is_deleted,data3,did,data18 FROM contact_data WHERE data_type = \"129\"", null);
    }

    /**
     * Soft-deletes every bucket mapping of the contact: the rows stay, is_deleted becomes 2 and
     * update_time is refreshed so time-based readers such as queryTableUpdatedSince pick up the
     * change.
     */
    public void deleteBucketMappingsForContact(String contactId)
    {
        ContentValues updateVals = new ContentValues();
        updateVals.put("update_time", Long.valueOf(System.currentTimeMillis()));
        updateVals.put("is_deleted", Integer.valueOf(2));
        db.update("bucket_mapping", updateVals, "ctcid =?  ", new String[]
                {
                        contactId
                });
    }

    /**
     * Raw contacts marked favourite, with is_deleted so callers can skip removed ones.
     */
    public Cursor queryFavouriteRawContacts()
    {
        return db.rawQuery("SELECT is_deleted,ctcid FROM raw_contacts WHERE is_favourite = \"1\"", null);
    }

    /**
     * Key, id and is_deleted of each bucket mapping of one contact.
     */
    public Cursor queryBucketMappingsForContact(String ctcId)
    {
        String sql = "SELECT key, bmid, is_deleted FROM bucket_mapping WHERE ctcid = \"" + ctcId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * All contacts with a matches value, ordered by display name; queryContactsWithMatchesLimited
     * returns the first 40 of the same list.
     */
    public Cursor queryContactsWithMatches()
    {
        return db.rawQuery("SELECT ctcid,matches,is_deleted FROM contacts WHERE matches IS NOT NULL  ORDER BY display_name", null);
    }

    /**
     * A contact's type 129 rows with default entries (higher is_default) first.
     */
    public Cursor queryContactDataByCtcid(String ctcId)
    {
        String sql = "SELECT *  FROM contact_data WHERE ctcid = \"" + ctcId
                + "\" AND data_type = \"129\" ORDER BY is_default DESC";
        return db.rawQuery(sql, null);
    }

    public Cursor queryContactsWithMatchesLimited()
    {
        return db.rawQuery("SELECT ctcid,matches,is_deleted FROM contacts WHERE matches IS NOT NULL  ORDER BY display_name LIMIT 40", null);
    }

    /**
     * Live type 129 rows of one contact whose data18 is "1", default entries first.
     */
    public Cursor queryDeletedPrimaryData(String ctcId)
    {
        String sql = "SELECT is_deleted,data3 FROM contact_data WHERE data18 = \"1\" AND ctcid = \"" + ctcId
                + "\"  AND data_type = \"129\"  AND is_deleted = \"1\" ORDER BY is_default DESC";
        return db.rawQuery(sql, null);
    }

    public Cursor queryDeletedType133Data()
    {
        return db.rawQuery("SELECT ctcid, data1, data2 FROM contact_data WHERE is_deleted = \"1\" AND data_type = \"133\"", null);
    }

    /**
     * db.query builds the SELECT from the column array; the selection is formatted with the
     * contact id in double quotes.
     */
    public Cursor queryBucketMappingBids(String contactId)
    {
        String[] columns = new String[]
                {
                        "bid", "is_deleted"
                };
        // Returns bid and is_deleted of every mapping of the contact, deleted ones included.
        return db.query("bucket_mapping", columns, String.format("ctcid= \"%s\"", contactId), null, null, null, null);
    }

    public Cursor queryDeletedType135Data()
    {
        return db.rawQuery("SELECT ctcid, data1 FROM contact_data WHERE is_deleted = \"1\" AND data_type = \"135\"", null);
    }

    /**
     * Ids of live mappings in one bucket, built the same way through db.query.
     */
    public Cursor queryActiveBucketMappingIds(String bucketId)
    {
        String[] columns = new String[]
                {
                        "bmid"
                };
        return db.query("bucket_mapping", columns, String.format("bid = \"%s\" AND is_deleted = \"1\"", bucketId), null, null, null, null);
    }

    public Cursor queryDeletedType131Data()
    {
        return db.rawQuery("SELECT ctcid, data11 FROM contact_data WHERE is_deleted = \"1\" AND data_type = \"131\"", null);
    }

    /**
     * Sets auto_merge_verify to 1 on every raw contact of the contact and refreshes update_time.
     */
    public void markRawContactAutoMergeVerified(String contactId)
    {
        ContentValues updateVals = new ContentValues();
        updateVals.put("update_time", Long.valueOf(System.currentTimeMillis()));
        updateVals.put("auto_merge_verify", Integer.valueOf(1));
        db.update("raw_contacts", updateVals, "ctcid =? ", new String[]
                {
                        contactId
                });
    }

    public Cursor queryDeletedType130Data()
    {
        return db.rawQuery("SELECT ctcid, data1 FROM contact_data WHERE is_deleted = \"1\" AND data_type = \"130\"", null);
    }

    public Cursor queryDeletedType132Data()
    {
        return db.rawQuery("SELECT ctcid, data1 FROM contact_data WHERE is_deleted = \"1\" AND data_type = \"132\"", null);
    }

    public Cursor queryPhoneTags()
    {
        return db.rawQuery("SELECT ctcid, data1 FROM contact_data WHERE is_deleted = \"1\" AND data_type = \"129\"", null);
    }

    /**
     * A contact's type 131 rows, deleted ones included.
     */
    public Cursor queryNameRows(String ctcId)
    {
        String sql = "SELECT * FROM contact_data WHERE ctcid = \"" + ctcId + "\" AND data_type = \"131\"";
        return db.rawQuery(sql, null);
    }

    /**
     * A contact's type 132 rows, deleted ones included.
     */
    public Cursor queryEmailRows(String ctcId)
    {
        String sql = "SELECT * FROM contact_data WHERE ctcid = \"" + ctcId + "\" AND data_type = \"132\"";
        return db.rawQuery(sql, null);
    }

    /**
     * A contact's type 134 rows, deleted ones included.
     */
    public Cursor queryAddressRows(String ctcId)
    {
        String sql = "SELECT * FROM contact_data WHERE ctcid = \"" + ctcId + "\" AND data_type = \"134\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Raw id, contact id and is_deleted of each raw contact of the contact.
     */
    public Cursor queryRawContactDeletedIds(String ctcId)
    {
        String sql = "SELECT rawid, ctcid, is_deleted FROM raw_contacts WHERE ctcid = \"" + ctcId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Sets status -1 on every userdatav2 row of the contact, of any data_type; the listing queries
     * here exclude status -1.
     */
    public void markUserDataDismissed(String ctcId)
    {
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(-1));
        values.put("update_time", Long.valueOf(System.currentTimeMillis()));
        db.update("userdatav2", values, "ctcid =? ", new String[]
                {
                        ctcId
                });
    }

    /**
     * Type 101 rows whose data1 is neither "1" nor "-1".
     */
    public Cursor queryUserDataPending()
    {
        return db.rawQuery("SELECT * FROM userdatav2 WHERE data_type = \"101\" AND data1 != \"1\" AND data1 != \"-1\" ", null);
    }

    public Cursor queryContactRecord(String ctcContactKey)
    {
        String sql = "SELECT * FROM contacts WHERE ctcid = \"" + ctcContactKey + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Type 101 rows with data1 above 1 or equal to 0, highest user_dataid first.
     */
    public Cursor queryUserDataSorted()
    {
        return db.rawQuery("SELECT * FROM userdatav2 WHERE data_type = \"101\" AND (data1 > 1 OR data1 = 0) ORDER BY user_dataid DESC", null);
    }

    /**
     * Rejected merge pairs in which the contact appears on either side.
     */
    public Cursor queryRejectedMergesForContact(String ctcId)
    {
        String sql = "SELECT * FROM rejected_merge WHERE ctcid1 = \"" + ctcId + "\" OR ctcid2 = \"" + ctcId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * data6 of type 101 rows whose data1 is "3" or "4".
     */
    public Cursor queryData6ForType101()
    {
        return db.rawQuery("SELECT data6 FROM userdatav2 WHERE data_type = \"101\" AND (data1 = \"3\" OR data1 = \"4\" )", null);
    }

    /**
     * Type 131 rows of one raw contact.
     */
    public Cursor queryContactDataByRawIdType131(String rawCtcId)
    {
        String sql = "SELECT * FROM contact_data WHERE rawid = \"" + rawCtcId + "\"  AND data_type = \"131\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Type 101 rows whose data1 is 3 or 2.
     */
    public Cursor queryUserData101Matches()
    {
        return db.rawQuery("SELECT * FROM userdatav2 WHERE data_type = 101 AND ( data1 = 3 OR data1 = 2)", null);
    }

    public Cursor queryContactDataByRawIdType132(String rawCtcId)
    {
        String sql = "SELECT * FROM contact_data WHERE rawid = \"" + rawCtcId + "\"  AND data_type = \"132\"";
        return db.rawQuery(sql, null);
    }

    public Cursor queryContactDataByRawIdType133(String rawCtcId)
    {
        String sql = "SELECT * FROM contact_data WHERE rawid = \"" + rawCtcId + "\"  AND data_type = \"133\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Two passes over type 101 rows. The first clears data2 on all of them; the second reuses
     * values with data1 = -1 added and applies it only where data7 is null or empty, so those rows
     * end with data2 empty and data1 -1.
     */
    public void resetUserDataLinks()
    {
        ContentValues values = new ContentValues();
        values.put("data2", "");
        String[] selectionArgs =
                {
                        String.valueOf(101)
                };
        db.update("userdatav2", values, "data_type = ?  ", selectionArgs);
        String[] retryArgs =
                {
                        String.valueOf(101), ""
                };
        values.put("data1", Integer.valueOf(-1));
        // The empty-string argument is bound for the data7 = ? test, so an empty data7 is treated
        // like a null one.
        db.update("userdatav2", values, "data_type = ? AND (data7 is null OR data7 = ? )", retryArgs);
    }

    public Cursor queryContactDataByRawIdType134(String rawCtcId)
    {
        String sql = "SELECT * FROM contact_data WHERE rawid = \"" + rawCtcId + "\"  AND data_type = \"134\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Nulls image_cache in both contact tables while leaving image_url untouched.
     */
    public void clearImageCaches()
    {
        ContentValues values = new ContentValues();
        values.putNull("image_cache");
        db.update("contacts", values, null, null);
        db.update("raw_contacts", values, null, null);
    }

    /**
     * Returns the number of rows changed, 0 when no row has that id.
     */
    public int updateUserDataRowById(long userDataId, ContentValues updateValues)
    {
        return db.update("userdatav2", updateValues, "user_dataid = ? ", new String[]
                {
                        Long.toString(userDataId)
                });
    }

    /**
     * Only type 0 is handled: it updates rows whose data2 is "100" or "101". Any other type
     * changes nothing and returns 0.
     */
    public int updateUserDataByFlag(ContentValues updateValues, int type)
    {
        if (type == 0)
        {
            return db.update("userdatav2", updateValues, "data2 = ? or data2 = ? ", new String[]
                    {
                            String.valueOf(100), String.valueOf(101)
                    });
        }
        return 0;
    }

    /**
     * rejected_merge keeps ids in ctcid1 and ctcid2, so both are matched there; every other table
     * is matched on ctcid.
     */
    public int updateCtcidRowsInTable(String contactId, ContentValues values, String tableName)
    {
        if (tableName.equalsIgnoreCase("rejected_merge"))
        {
            return db.update(tableName, values, "ctcid1 =? OR ctcid2 =? ", new String[]
                    {
                            contactId, contactId
                    });
        }
        return db.update(tableName, values, "ctcid =? ", new String[]
                {
                        contactId
                });
    }

    /**
     * columnName is placed in the SQL as written while value is bound, so only the value is
     * escaped.
     */
    public int updateTableByColumn(String tableName, ContentValues values, String columnName, String value)
    {
        return db.update(tableName, values, columnName + " =?", new String[]
                {
                        value
                });
    }

    /**
     * Updates profile_data rows matched on nektId and returns the count.
     */
    public int updateProfileByNektId(String nektId, ContentValues values, boolean unused)
    {
        return db.update("profile_data", values, "nekt_id =? ", new String[]
                {
                        nektId
                });
    }

    /**
     * Inserts all rows in one transaction, each with a newly built user_datakey that replaces any
     * key the caller set. Returns valuesArray.length, the number of rows handed to insert.
     */
    public int bulkInsertUserData(ContentValues[] valuesArray)
    {
        Utilities.debugLog("Begin transaction");
        instance.beginTransactionSafely();
        int count = 0;
        for (ContentValues values : valuesArray)
        {
            // A new key per row keeps the UNIQUE user_datakey column from rejecting rows of the
            // same batch against each other.
            values.put("user_datakey", buildUserDataKey());
            db.insert("userdatav2", null, values);
            count++;
        }
        instance.commitTransaction();
        Utilities.debugLog("End transaction, inserted " + count + " rows ");
        return count;
    }

    /**
     * Network rows of one type; null if the query throws, so callers must check.
     */
    public Cursor queryNetworkByType(int networkType)
    {
        Cursor cursor;
        try
        {
            String sql = "SELECT * FROM network WHERE type = \"" + networkType + "\"";
            cursor = db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in getNetworkTableCursor : " + e.getMessage());
            cursor = null;
        }
        return cursor;
    }

    /**
     * An empty vendorId drops the name filter, giving the same rows as queryNetworkByType.
     */
    public Cursor queryNetworkByTypeAndName(int networkType, String vendorId)
    {
        Cursor cursor;
        try
        {
            String sql;
            if (!Utilities.isEmpty2(vendorId))
            {
                sql = "SELECT * FROM network WHERE type = \"" + networkType + "\" AND name = \"" + vendorId + "\"";
            }
            else
            {
                sql = "SELECT * FROM network WHERE type = \"" + networkType + "\"";
            }
            cursor = db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in getNetworkTableCursor : " + e.getMessage());
            cursor = null;
        }
        return cursor;
    }

    /**
     * Feed rows of the listed contacts, newest first. feedType 79 keeps only feedType 26, 80 keeps
     * every other feedType, and -1 or any other value applies no type filter. Returns null if the
     * query fails.
     */
    public Cursor queryFeedsByType(int feedType, ArrayList<String> ctcIds)
    {
        String subQuery = "";
        // Copying into a set drops duplicate ids before the IN list is built; an empty list gives
        // IN () and no rows.
        HashSet<String> idSet = new HashSet<>(0);
        idSet.addAll(ctcIds);
        String selection = toSqlInList(idSet);
        if (feedType == 79)
        {
            subQuery = " AND feedType = \"26\"";
        }
        else if (feedType == 80)
        {
            subQuery = " AND feedType <> \"26\"";
        }
        else if (feedType == -1)
        {
            subQuery = "";
        }
        Cursor cursor = null;
        try
        {
            String sql = "SELECT * FROM feedTable WHERE ctcid IN (" + selection + ") " + subQuery + " ORDER BY feedTimeStamp DESC";
            cursor = db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in getFeedTable : " + e.getMessage());
        }
        return cursor;
    }

    /**
     * Returns null for id 0, as getUserDataCursor does.
     */
    public Cursor fetchUserDataRow(long contactDataId)
    {
        return getUserDataCursor(contactDataId);
    }

    /**
     * Looks up a type 131 profile row: by pdid (getLookupKey) when it is set; otherwise by
     * getSortKey together with data11 equal to getFullName, returning null when the full name is
     * empty.
     */
    public Cursor queryProfileType131(ContactRecord profileData)
    {
        String pdid = profileData.getLookupKey();
        String sql;
        if (pdid != null)
        {
            sql = "SELECT * FROM profile_data WHERE data_type = \"131\" AND pdid = \"" + pdid + "\"";
        }
        else
        {
            String key = profileData.getFullName();
            if (Utilities.isEmpty2(key))
            {
                return null;
            }
            sql = "SELECT * FROM profile_data WHERE data_type = \"131\" AND nekt_id = \"" + profileData.getSortKey() + "\" AND data11 =\""
                    + key + "\"";
        }
        return db.rawQuery(sql, null);
    }

    /**
     * Looks up a type 133 profile row: by pdid from getAlias when set; otherwise by getNameKey
     * with data7 equal to getNameKeyOf, or null when that key is empty.
     */
    public Cursor queryProfileType133(ContactDetail profileData)
    {
        String pdid = profileData.getAlias();
        String sql;
        if (pdid != null)
        {
            sql = "SELECT * FROM profile_data WHERE data_type = \"133\" AND pdid = \"" + pdid + "\"";
        }
        else
        {
            String key = profileData.getNameKeyOf();
            if (Utilities.isEmpty2(key))
            {
                return null;
            }
            sql = "SELECT * FROM profile_data WHERE data_type = \"133\" AND nekt_id = \"" + profileData.getNameKey() + "\" AND data7 =\""
                    + key + "\"";
        }
        return db.rawQuery(sql, null);
    }

    /**
     * Looks up a type 135 profile row: by pdid from getKey when set; otherwise by getDisplayName
     * with data1 equal to getIsbn, or null when that value is empty.
     */
    public Cursor queryProfileType135(Identifier profileData)
    {
        String pdid = profileData.getKey();
        String sql;
        if (pdid != null)
        {
            sql = "SELECT * FROM profile_data WHERE data_type = \"135\" AND pdid = \"" + pdid + "\"";
        }
        else
        {
            String key = profileData.getIsbn();
            if (Utilities.isEmpty2(key))
            {
                return null;
            }
            sql = "SELECT * FROM profile_data WHERE data_type = \"135\" AND nekt_id = \"" + profileData.getDisplayName() + "\" AND data1 =\""
                    + key + "\"";
        }
        return db.rawQuery(sql, null);
    }

    /**
     * Looks up a type 130 profile row: by pdid from getKey when set; otherwise by getHeading with
     * data1 equal to getTitle, or null when the title is empty.
     */
    public Cursor queryProfileType130(Category profileData)
    {
        String pdid = profileData.getKey();
        String sql;
        if (pdid != null)
        {
            sql = "SELECT * FROM profile_data WHERE data_type = \"130\" AND pdid = \"" + pdid + "\"";
        }
        else
        {
            String key = profileData.getTitle();
            if (Utilities.isEmpty2(key))
            {
                return null;
            }
            sql = "SELECT * FROM profile_data WHERE data_type = \"130\" AND nekt_id = \"" + profileData.getHeading() + "\" AND data1 =\""
                    + key + "\"";
        }
        return db.rawQuery(sql, null);
    }

    /**
     * Looks up a type 129 profile row: by pdid from getName when set; otherwise by getHeading with
     * data1 equal to the cleaned getIdentifier, or null when that is empty.
     */
    public Cursor queryProfileType129(Section profileData)
    {
        String pdid = profileData.getName();
        String sql;
        if (pdid != null)
        {
            sql = "SELECT * FROM profile_data WHERE data_type = \"129\" AND pdid = \"" + pdid + "\"";
        }
        else
        {
            String rawNumber = profileData.getIdentifier();
            if (Utilities.isEmpty2(rawNumber))
            {
                return null;
            }
            // data1 is compared with the cleaned number rather than the raw one;
            // queryContactDataByData1Encoded also runs its input through normalizeNumber.
            String number = Utilities.normalizeNumber(Utilities.removeSpecialChars(rawNumber));
            sql = "SELECT * FROM profile_data WHERE data_type = \"129\" AND nekt_id = \"" + profileData.getHeading() + "\" AND data1 =\""
                    + number + "\"";
        }
        return db.rawQuery(sql, null);
    }

    /**
     * Looks up a type 136 profile row: by pdid from getLabel when set; otherwise by getName with
     * data1 equal to getDetail, or null when the detail is empty.
     */
    public Cursor queryProfileType136(ContactEntry profileData)
    {
        String pdid = profileData.getLabel();
        String sql;
        if (pdid != null)
        {
            sql = "SELECT * FROM profile_data WHERE data_type = \"136\" AND pdid = \"" + pdid + "\"";
        }
        else
        {
            String key = profileData.getDetail();
            if (Utilities.isEmpty2(key))
            {
                return null;
            }
            sql = "SELECT * FROM profile_data WHERE data_type = \"136\" AND nekt_id = \"" + profileData.getName() + "\" AND data1 =\""
                    + key + "\"";
        }
        return db.rawQuery(sql, null);
    }

    /**
     * Pages type 102 rows newest first. A getLastRead of 0 asks for the first page, every row with
     * update_time above 0; any other value fetches rows strictly older than it, e.g. 5000 gives
     * update_time < 5000.
     */
    public Cursor queryUserDataType102(ConversationInfo convoInfo, String s, int limit)
    {
        String contactId = convoInfo.getTitle();
        int status = convoInfo.getStatus();
        long lastReadTimestamp = convoInfo.getLastRead();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM userdatav2 WHERE ");
        builder.append("data_type = 102");
        if (lastReadTimestamp == 0L)
        {
            builder.append(" AND update_time > " + lastReadTimestamp);
        }
        else
        {
            builder.append(" AND update_time < " + lastReadTimestamp);
        }
        // A contact id takes precedence: the data4 text search on s is used only when the contact
        // id is empty, and with both empty no row filter is added.
        if (!Utilities.isEmpty2(contactId))
        {
            builder.append(" AND ctcid = \"" + contactId + "\"");
        }
        else if (!Utilities.isEmpty2(s))
        {
            builder.append(" AND data4 LIKE \"%" + s + "%\"");
        }
        // Status 3 selects only status 3 rows; any other status shows the rows that are not -1, 0
        // or 3.
        if (status == 3)
        {
            builder.append(" AND status == 3");
        }
        else
        {
            builder.append(" AND status != -1");
            builder.append(" AND status != 0");
            builder.append(" AND status != 3");
        }
        builder.append(" ORDER BY update_time DESC");
        // limit caps the page; the next page passes the oldest update_time seen as the new
        // getLastRead.
        builder.append(" LIMIT " + limit);
        return db.rawQuery(builder.toString(), null);
    }

    /**
     * Full raw contact rows of one contact.
     */
    public Cursor queryRawContactsByCtcid(String ctcid)
    {
        String sql = "SELECT * FROM raw_contacts WHERE ctcid = \"" + ctcid + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Feed rows of one contact, newest first, with the same feedType rules as queryFeedsByType;
     * null if the query fails.
     */
    public Cursor queryFeedsByCtcid(String cntId, int filterCriteria)
    {
        String subQuery = "";
        if (filterCriteria == 79)
        {
            subQuery = " AND feedType = \"26\"";
        }
        else if (filterCriteria == 80)
        {
            subQuery = " AND feedType <> \"26\"";
        }
        else if (filterCriteria == -1)
        {
            subQuery = "";
        }
        Cursor cursor;
        try
        {
            String sql = "SELECT * FROM feedTable WHERE ctcid = \"" + cntId + "\" " + subQuery + " ORDER BY feedTimeStamp DESC";
            cursor = db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in getFeedTable : " + e.getMessage());
            cursor = null;
        }
        return cursor;
    }

    /**
     * Builds the sync query over userdatav2. direction 96 reads type 102 rows whose data3 is 0 and
     * times them by update_time; 98 reads types 102 and 103 with any data3; any other direction
     * reads types 102 and 103 with non-zero data3. Time bounds, status and order are then added.
     */
    public Cursor queryUserDataForSync(String usrCtcid, int status, int direction, long minTime, long maxTime)
    {
        String timeColumn = "data3";
        String sql;
        if (direction == 96)
        {
            sql = "SELECT * FROM userdatav2 WHERE data_type = 102 AND data3 = 0";
            timeColumn = "update_time";
        }
        else if (direction == 98)
        {
            sql = "SELECT * FROM userdatav2 WHERE (data_type = 102 OR data_type = 103)";
        }
        else
        {
            sql = "SELECT * FROM userdatav2 WHERE (data_type = 102 OR data_type = 103) AND data3 != 0";
        }
        if (!Utilities.isEmpty2(usrCtcid))
        {
            sql = sql + " AND ctcid = \"" + usrCtcid + "\"";
        }
        // Status 1 is widened to statuses 1 to 4; any other status is matched exactly.
        if (status == 1)
        {
            sql += " AND (status = " + status;
            sql += " OR status = 2";
            sql += " OR status = 3";
            sql += " OR status = 4)";
        }
        else
        {
            sql += " AND status = " + status;
        }
        // A bound of 0 means no bound. BETWEEN includes both ends while the single-bound forms are
        // strict. Example: direction 97, status 1, minTime 100, maxTime 0 adds data3 > 100 and,
        // below, ORDER BY data3 ASC.
        if (minTime != 0L && maxTime != 0L)
        {
            sql += " AND " + timeColumn + " BETWEEN " + minTime + " AND " + maxTime;
        }
        else if (minTime != 0L)
        {
            sql += " AND " + timeColumn + " > " + minTime;
        }
        else if (maxTime != 0L)
        {
            sql += " AND " + timeColumn + " < " + maxTime;
        }
        // For status 1, direction 96 orders by the time column newest first and other directions
        // oldest first; otherwise 98 orders by update_time then data3 and the rest by update_time.
        if (status == 1)
        {
            if (direction == 96)
            {
                sql += " ORDER BY " + timeColumn + " DESC";
            }
            else
            {
                sql += " ORDER BY " + timeColumn + " ASC";
            }
        }
        else if (direction == 98)
        {
            sql += " ORDER BY update_time ASC, data3 ASC";
        }
        else
        {
            sql += " ORDER BY update_time ASC";
        }
        return db.rawQuery(sql, null);
    }

    /**
     * Rows of types 102 and 103 with non-zero data3 and one exact status, within an optional data3
     * window where 0 means unbounded, oldest data3 first.
     */
    public Cursor queryUserData103Range(String ctcId, int status, long minTime, long maxTime)
    {
        String sql = "SELECT * FROM userdatav2 WHERE (data_type = 102 OR data_type = 103) AND data3 != 0";
        if (!Utilities.isEmpty2(ctcId))
        {
            sql = sql + " AND ctcid = \"" + ctcId + "\"";
        }
        sql += " AND status = " + status;
        if (minTime != 0L && maxTime != 0L)
        {
            sql += " AND data3 BETWEEN " + minTime + " AND " + maxTime;
        }
        else if (minTime != 0L)
        {
            sql += " AND data3 > " + minTime;
        }
        else if (maxTime != 0L)
        {
            sql += " AND data3 < " + maxTime;
        }
        sql += " ORDER BY data3 ASC";
        return db.rawQuery(sql, null);
    }

    /**
     * Both branches build the same statement: rows strictly newer than syncBaseLine, so a row
     * stamped exactly at the baseline is not returned.
     */
    public Cursor queryTableUpdatedSince(String tableName, long syncBaseLine)
    {
        String sql;
        if (tableName.equalsIgnoreCase("settings"))
        {
            sql = "SELECT * FROM " + tableName + " WHERE update_time > " + syncBaseLine;
        }
        else
        {
            sql = "SELECT * FROM " + tableName + " WHERE update_time > " + syncBaseLine;
        }
        return db.rawQuery(sql, null);
    }

    /**
     * First page when updateTime is 0, otherwise feeds at or before updateTime (inclusive, unlike
     * the strict update_time paging of queryUserDataType102), newest first and capped at limit.
     */
    public Cursor queryFeedsSince(String ctcId, long updateTime, int limit)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM feedTable WHERE ctcid = \"" + ctcId + "\" ");
        if (updateTime == 0L)
        {
            builder.append(" AND feedTimeStamp > " + updateTime);
        }
        else
        {
            builder.append(" AND feedTimeStamp <= " + updateTime);
        }
        builder.append(" ORDER BY feedTimeStamp DESC");
        builder.append(" LIMIT " + limit);
        return db.rawQuery(builder.toString(), null);
    }

    /**
     * feedSyncTable rows for one contact and network contact pair; null if the query fails.
     */
    public Cursor queryFeedSyncByNtwId(String ntwContactId, String contactId)
    {
        Cursor cursor;
        try
        {
            String sql = "SELECT * FROM feedSyncTable WHERE ctcid = \"" + contactId + "\" AND ntwContId = \"" + ntwContactId + "\"";
            cursor = db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in getFeedCursor : " + e.getMessage());
            cursor = null;
        }
        return cursor;
    }

    /**
     * Live raw contacts of one contact limited to the given networks; an empty set gives IN () and
     * no rows.
     */
    public Cursor queryRawContactsInNetworks(String ctcId, HashSet<String> nwIds)
    {
        String sql = "SELECT * FROM raw_contacts WHERE ctcid = \"" + ctcId + "\"  AND nwid IN (" + toSqlInList(nwIds)
                + ") AND is_deleted = \"1\"";
        return db.rawQuery(sql, null);
    }

    /**
     * With excludeDefaultNetwork set, rows of the network id returned by ContactStore's
     * getSelfNetworkId are dropped; that id is inserted unquoted.
     */
    public Cursor queryRawContacts(String ctcId, boolean excludeDefaultNetwork)
    {
        String sql = excludeDefaultNetwork
                ? "SELECT  * FROM raw_contacts WHERE (ctcid = \"" + ctcId + "\") AND nwid != " + ContactStore.getInstance().getSelfNetworkId()
                : "SELECT  * FROM raw_contacts WHERE (ctcid = \"" + ctcId + "\")";
        return db.rawQuery(sql, null);
    }

    /**
     * Matches of the listed contacts, deduplicated and capped at 40 by display name.
     */
    public Cursor queryContactsMatchesForList(ArrayList<String> ids)
    {
        HashSet<String> idSet = new HashSet<>(0);
        idSet.addAll(ids);
        String sql = "SELECT ctcid,matches,is_deleted FROM contacts WHERE matches IS NOT NULL AND ctcid IN (" + toSqlInList(idSet)
                + ")  ORDER BY display_name LIMIT 40";
        return db.rawQuery(sql, null);
    }

    /**
     * Distinct contact ids with each mapping's is_deleted, for the given buckets.
     */
    public Cursor queryContactIdsInBuckets(HashSet<String> bucketIds)
    {
        String sql = "SELECT DISTINCT ctcid,is_deleted FROM bucket_mapping WHERE bid IN (" + toSqlInList(bucketIds) + ")";
        return db.rawQuery(sql, null);
    }

    /**
     * activeOnly adds status = 1; returns null instead of throwing.
     */
    public Cursor queryRemindersWithData15(boolean activeOnly)
    {
        String sql = activeOnly
                ? "SELECT * FROM userdatav2 WHERE data_type = 103 AND data15 IS NOT NULL  AND status = 1"
                : "SELECT * FROM userdatav2 WHERE data_type = 103 AND data15 IS NOT NULL ";
        try
        {
            return db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            Utilities.log(Log.WARN, "--------------> DB EXCEPTION: " + e.getMessage());
            Utilities.log(Log.WARN, "--------------> DB EXCEPTION: " + e.getStackTrace());
            return null;
        }
    }

    // Each word-list line is "digit,primaryLetters,secondaryLetters".
    public void rebuildT9Maps()
    {
        // New maps replace the old ones, so letters of a previously loaded language do not linger;
        // names already indexed keep their old digits until rebuildSearchIndex runs.
        ArrayList<String> alphList = T9Language.getInstance().getLanguageWordList();
        secondaryT9Map = new HashMap<>();
        primaryT9Map = new HashMap<>();

        for (String s : alphList)
        {
            if (Utilities.isEmpty2(s))
            {
                continue;
            }
            // Each non-empty line needs at least three comma fields and a numeric first field: a
            // line with fewer fields throws ArrayIndexOutOfBoundsException in one of the passes
            // and a non-numeric first field throws NumberFormatException, ending the rebuild.
            String[] split = s.split(",");
            String token = split[1].trim();
            // The tokens "null" and "+" carry no letters, so they add nothing to the primary map.
            if (Utilities.isEmpty2(token) || token.equalsIgnoreCase("null") || token.equalsIgnoreCase("+"))
            {
                continue;
            }
            for (char ch : token.trim().toLowerCase().toCharArray())
            {
                // Example: the line "2,abc,xyz" maps a, b and c to 2 here; a letter listed on two
                // lines ends up with the later line's digit.
                primaryT9Map.put(ch, Integer.valueOf(split[0]));
            }
        }

        for (String s : alphList)
        {
            if (Utilities.isEmpty2(s))
            {
                continue;
            }
            String[] split = s.split(",");
            // The secondary pass reads the third field and skips only empty and "null" tokens;
            // "2,abc,xyz" maps x, y and z to 2.
            String token = split[2].trim();
            if (Utilities.isEmpty2(token) || token.equalsIgnoreCase("null"))
            {
                continue;
            }
            for (char ch : token.trim().toLowerCase().toCharArray())
            {
                secondaryT9Map.put(ch, Integer.valueOf(split[0]));
            }
        }
    }

    /**
     * Insert errors are logged and dropped, so the caller is not told of a failed feed row.
     */
    public void insertFeedRow(ContentValues values)
    {
        try
        {
            db.insert("feedTable", null, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in insertFeedTable : " + e.getMessage());
        }
    }

    /**
     * Updates one userdatav2 row by its bound id.
     */
    public void updateUserDataRow(ContentValues values, long userDataId)
    {
        String[] selectionArgs =
                {
                        String.valueOf(userDataId)
                };
        db.update("userdatav2", values, "user_dataid = ?  ", selectionArgs);
    }

    /**
     * Updates the profile row with this pdid, the table's primary key.
     */
    public void updateProfileRecord(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    /**
     * Updates one contact and logs the changed row count with the id.
     */
    public void updateContactAndLogDownload(ContentValues val, String ctcId, String eTag)
    {
        int count = db.update("contacts", val, "ctcid =? ", new String[]
                {
                        ctcId
                });
        Utilities.log(Log.WARN, "S3-Download " + ctcId + " " + count);
    }

    /**
     * READ takes getReadableDatabase and WRITE getWritableDatabase; any other value keeps the
     * current handle. Either call opens the file if needed, running onConfigure and then onCreate
     * or onUpgrade first.
     */
    public void setDatabaseMode(AccessMode mode)
    {
        switch (mode)
        {
            case READ:
                db = getReadableDatabase();
                break;
            case WRITE:
                db = getWritableDatabase();
                break;
            default:
                break;
        }
    }

    /**
     * Applies values to every feedSyncTable row of the contact; errors are logged.
     */
    public void updateFeedSyncAccess(String ctcId, ContentValues values)
    {
        try
        {
            String[] whereArgs =
                    {
                            ctcId
                    };
            db.update("feedSyncTable", values, "ctcid = ?  ", whereArgs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in updateLastAccessTime : " + e.getMessage());
        }
    }

    /**
     * Only two names get a statement: fts_vt_contacts with contact_id, t9_display_name and
     * display_name, and fts_vt_note_rem with nr_id and nr_searchable_data; any other name leaves
     * sql null. SQL errors are logged and the method returns without rethrowing.
     */
    public void createVirtualTable(String tableName, SQLiteDatabase database)
    {
        String sql = "CREATE VIRTUAL TABLE IF NOT EXISTS " + tableName + " USING fts4 (nr_id, nr_searchable_data)";
        String contactsSql = "CREATE VIRTUAL TABLE IF NOT EXISTS " + tableName
                + " USING fts4 (contact_id, t9_display_name, display_name)";
        if (tableName.equals("fts_vt_contacts"))
        {
            sql = contactsSql;
        }
        else if (!tableName.equals("fts_vt_note_rem"))
        {
            sql = null;
        }
        try
        {
            database.execSQL(sql);
        }
        catch (SQLException e)
        {
            Utilities.log(Log.WARN, "---> PANIC unable to create virtual table " + tableName);
            Utilities.log(Log.WARN, "---> " + e.getMessage());
            return;
        }
        Utilities.log(Log.WARN, "---> VT: " + tableName + " created or already exists");
    }

    /**
     * Indexes one contact: a row with its display name but no T9 column, then T9 rows for each raw
     * contact name and plain rows for the names that lookup returns for its key.
     */
    public void addContactToVirtualTable(String tableName, ContactItem contact, KeywordLookup lookup)
    {
        instance.beginTransactionSafely();
        ContentValues values = new ContentValues();
        values.put("contact_id", contact.getKey());
        values.put("display_name", contact.getTitle());
        try
        {
            db.insert(tableName, null, values);
            addRawContactNamesToIndex(contact.getKey());
            addProfileNamesToIndex(contact.getKey(), lookup.getListsForKey(contact.getKey()));
        }
        catch (Exception e)
        {
            // The failure path commits too, so rows written before the exception stay in the
            // index.
            e.printStackTrace();
            Utilities.log(Log.WARN, "---> VT: add contact failed  : " + e.getMessage());
            instance.commitTransaction();
            return;
        }
        instance.commitTransaction();
        Utilities.log(Log.WARN, "---> VT: successfully added contact" + contact.getKey());
    }

    /**
     * Moves a contact id across raw_contacts, contact_data, rejected_merge and userdatav2, one
     * statement per table, with no transaction opened here.
     */
    public void updateCtcidAcrossTables(String newCtcId, String oldCtcId, int mode)
    {
        updateCtcidForTable(newCtcId, "raw_contacts", oldCtcId, mode);
        updateCtcidForTable(newCtcId, "contact_data", oldCtcId, mode);
        updateCtcidForTable(newCtcId, "rejected_merge", oldCtcId, mode);
        replaceCtcidInUserData(newCtcId, oldCtcId);
    }

    /**
     * Updates the feedSyncTable row for one contact and network contact pair.
     */
    public void updateFeedSyncRow(String ctcId, String ntwContId, ContentValues values)
    {
        db.update("feedSyncTable", values, "ctcid = \"" + ctcId + "\" AND ntwContId = \"" + ntwContId + "\"", null);
    }

    /**
     * Renames a rawid in the given table, matching the old value as a bound argument.
     */
    public void updateRawIdColumn(String newRawId, String oldRawId, String tableName)
    {
        ContentValues values = new ContentValues();
        values.put("rawid", newRawId);
        db.update(tableName, values, "rawid = ? ", new String[]
                {
                        String.valueOf(oldRawId)
                });
    }

    /**
     * Rewrites every row whose columnName holds oldValue so it holds newValue.
     */
    public void updateStateColumn(String newValue, String oldValue, String tableName, String columnName)
    {
        ContentValues values = new ContentValues();
        values.put(columnName, newValue);
        // feedTable and feedSyncTable have no update_time column in the onCreate schema, and
        // userdatav2 is excluded as well, so only the other tables get a fresh update_time.
        if (!tableName.equalsIgnoreCase("feedTable") && !tableName.equalsIgnoreCase("feedSyncTable")
                && !tableName.equalsIgnoreCase("userdatav2"))
        {
            values.put("update_time", Long.valueOf(System.currentTimeMillis()));
        }
        db.update(tableName, values, columnName + " = ? ", new String[]
                {
                        String.valueOf(oldValue)
                });
    }

    /**
     * Adds one plain row per name without t9_display_name, so these names are found only by
     * display_name searches. A null or empty list adds nothing, and each failed insert is logged
     * without stopping the rest.
     */
    public void addProfileNamesToIndex(String ctcId, ArrayList<String> names)
    {
        if (names != null && names.size() != 0)
        {
            for (String name : names)
            {
                ContentValues values = new ContentValues();
                values.put("contact_id", ctcId);
                values.put("display_name", name);
                try
                {
                    db.insert("fts_vt_contacts", null, values);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Utilities.log(Log.WARN, "---> VT: insert profile info failed  : " + e.getMessage());
                }
            }
        }
    }

    // Inserts each row; on a constraint clash the existing row matched by keyColumn is updated instead.
    public void insertOrUpdateRows(String tableName, ArrayList<ContentValues> rows, String keyColumn)
    {
        instance.beginTransactionSafely();
        for (ContentValues values : rows)
        {
            try
            {
                // CONFLICT_FAIL makes a duplicate key throw SQLiteConstraintException, which
                // insertWithOnConflict passes on to the catch below.
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_FAIL);
            }
            catch (SQLiteConstraintException e)
            {
                // Falls back to updating the row whose keyColumn equals this row's own value; e.g.
                // keyColumn "key" with value "k1" updates WHERE key = 'k1'.
                db.update(tableName, values, keyColumn + " = ?", new String[]
                        {
                                values.getAsString(keyColumn)
                        });
            }
            catch (Exception e)
            {
                // Any other error skips just this row and the loop goes on.
                e.printStackTrace();
                Utilities.log(Log.WARN, "Exception in " + tableName + " : " + e.getMessage());
            }
        }
        // All rows' outcomes are committed together.
        instance.commitTransaction();
    }

    /**
     * Moves the listed raw ids onto contactId in raw_contacts and in contact_data with the same
     * quoted selection; an empty set changes nothing.
     */
    public void updateContactsForSet(String contactId, HashSet<String> idStringSet, boolean isContactMySelf, int mappingType, boolean unused)
    {
        String selections = toSqlInList(idStringSet);
        markRawIdsMerged(contactId, "raw_contacts", selections, isContactMySelf, mappingType);
        markRawIdsMerged(contactId, "contact_data", selections, isContactMySelf, mappingType);
    }

    /**
     * Soft-deletes bucket mappings by bmid with is_deleted 2 and a fresh update_time; an empty
     * collection gives IN () and changes nothing.
     */
    public void markBucketMappingsDeleted(Collection<String> bmIds)
    {
        HashSet<String> hashSet = new HashSet<>(0);
        hashSet.addAll(bmIds);
        String selections = toSqlInList(hashSet);
        ContentValues contentValues = new ContentValues();
        contentValues.put("update_time", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("is_deleted", Integer.valueOf(2));
        db.update("bucket_mapping", contentValues, "bmid IN (" + selections + ")", null);
    }

    public Cursor queryContactDataType135(String rawCtcId)
    {
        String sql = "SELECT * FROM contact_data WHERE rawid = \"" + rawCtcId + "\"  AND data_type = \"135\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Nulls version on every raw contact.
     */
    public void clearRawContactVersions()
    {
        ContentValues values = new ContentValues();
        values.putNull("version");
        db.update("raw_contacts", values, null, null);
    }

    public Cursor queryDeletedContactDataType136(String rawCtcId)
    {
        String sql = "SELECT * FROM contact_data WHERE rawid = \"" + rawCtcId
                + "\"  AND is_deleted = \"1\" AND data_type = \"136\"";
        return db.rawQuery(sql, null);
    }

    /**
     * values is cleared before the second update because contacts has no version column; it only
     * gets image_cache nulled.
     */
    public void clearVersionAndImageCache()
    {
        ContentValues values = new ContentValues();
        values.putNull("version");
        values.putNull("image_cache");
        db.update("raw_contacts", values, null, null);
        values.clear();
        values.putNull("image_cache");
        db.update("contacts", values, null, null);
    }

    public Cursor querySettingsByKey(String key)
    {
        String sql = "SELECT * FROM settings WHERE key = \"" + key + "\" ";
        return db.rawQuery(sql, null);
    }

    /**
     * Clears cached fields in contacts, raw_contacts and contact_data; vals is cleared between
     * tables because contact_data lacks columns such as phonebookid and image_cache. Returns true
     * whenever no exception is thrown.
     */
    public boolean clearAllCachedData()
    {
        ContentValues values = new ContentValues();
        values.putNull("image_cache");
        db.update("contacts", values, null, null);

        ContentValues vals = new ContentValues();
        vals.putNull("image_cache");
        vals.putNull("version");
        vals.putNull("phonebookid");
        vals.putNull("data2");
        vals.putNull("data3");
        db.update("raw_contacts", vals, null, null);

        vals.clear();
        vals.putNull("pb_data_id");
        vals.putNull("data12");
        vals.putNull("data13");
        db.update("contact_data", vals, null, null);
        return true;
    }

    /**
     * Raw contacts not soft-deleted that have data8 set.
     */
    public Cursor queryRawContactsWithData8()
    {
        String sql = "SELECT * FROM raw_contacts WHERE is_deleted != 2 AND data8 IS NOT NULL";
        return db.rawQuery(sql, null);
    }

    /**
     * Raw contacts of one network, not soft-deleted, that have an image_url but a null or empty
     * image_cache.
     */
    public Cursor queryRawContactsWithoutCache(String nwId)
    {
        String sql = "SELECT * FROM raw_contacts WHERE nwid = '" + nwId + "'";
        sql += " AND image_url != \"\"";
        sql += " AND is_deleted != 2";
        sql += " AND ( image_cache is null OR image_cache = \"\" )";
        return db.rawQuery(sql, null);
    }

    /**
     * Deletes type 104 rows whose data2 is 1 and returns the count; more than one deleted row is
     * logged as unexpected, so a single such row is the expected state.
     */
    public int deleteNotificationRows()
    {
        int rows = db.delete("userdatav2", "data_type = ? AND data2 = ?", new String[]
                {
                        Integer.toString(104), Integer.toString(1)
                });
        if (rows > 1)
        {
            Utilities.log(Log.WARN, "deleteNotification: Unexpected: Detected more than 1 row");
        }
        return rows;
    }

    /**
     * Raw contacts of one network, not soft-deleted, with a cached image but no image_url.
     */
    public Cursor queryRawContactsMissingUrl(String nwId)
    {
        String sql = "SELECT * FROM raw_contacts WHERE nwid = '" + nwId + "'";
        sql += " AND image_cache != \"\"";
        sql += " AND is_deleted != 2";
        sql += " AND image_url is null";
        return db.rawQuery(sql, null);
    }

    /**
     * Type 106 rows not at status 130 and not soft-deleted, newest data3 first.
     */
    public Cursor queryType106Data()
    {
        String sql = "SELECT * FROM userdatav2 WHERE data_type = 106 AND status != 130 AND is_deleted != 2 ORDER BY data3 DESC";
        return db.rawQuery(sql, null);
    }

    /**
     * Sets is_self 1 on the contact, the value markRawIdsMerged writes for isContactMySelf;
     * update_time is not changed.
     */
    public void markContactSelf(String ctcId)
    {
        ContentValues values = new ContentValues();
        values.put("is_self", Integer.valueOf(1));
        db.update("contacts", values, "ctcid = ? ", new String[]
                {
                        ctcId
                });
    }

    /**
     * Type 106 rows whose status is below 120.
     */
    public Cursor queryType106Active()
    {
        String sql = "SELECT * FROM userdatav2 WHERE data_type = 106 AND status < 120";
        return db.rawQuery(sql, null);
    }

    public Cursor queryRawContactsOfCtcid(String ctcId)
    {
        String sql = "SELECT *  FROM raw_contacts WHERE ctcid = \"" + ctcId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Type 104 rows with data2 1 and status 1.
     */
    public Cursor queryActiveType104()
    {
        String sql = "SELECT * FROM userdatav2 WHERE data_type = 104 AND data2 = 1 AND status = 1";
        return db.rawQuery(sql, null);
    }

    /**
     * Package-private count of distinct raw ids that are not soft-deleted; an empty excludedNwId
     * counts every network.
     */
    Cursor countRawContacts(String excludedNwId)
    {
        String sql;
        if (Utilities.isEmpty2(excludedNwId))
        {
            sql = "SELECT COUNT(DISTINCT rawid) FROM raw_contacts where is_deleted != \"2\"";
        }
        else
        {
            sql = "SELECT COUNT(DISTINCT rawid) FROM raw_contacts where is_deleted != \"2\" AND nwid != \"" + excludedNwId + "\"";
        }
        return db.rawQuery(sql, null);
    }

    /**
     * Same filters as countRawContacts but counts distinct ctcid values.
     */
    Cursor countMergedContacts(String excludedNwId)
    {
        String sql;
        if (Utilities.isEmpty2(excludedNwId))
        {
            sql = "SELECT COUNT(DISTINCT ctcid) FROM raw_contacts where is_deleted != \"2\"";
        }
        else
        {
            sql = "SELECT COUNT(DISTINCT ctcid) FROM raw_contacts where is_deleted != \"2\" AND nwid != \"" + excludedNwId + "\"";
        }
        return db.rawQuery(sql, null);
    }

    /**
     * Rebuilds fts_vt_contacts from scratch inside one transaction: clear it, write the T9 rows of
     * each contact's title, then add raw contact names and profile names, and log the final row
     * count.
     */
    public void rebuildSearchIndex()
    {
        KeywordLookup lookup = new KeywordLookup();
        instance.beginTransactionSafely();
        // If the table cannot be cleared, the transaction is committed with no changes and the old
        // index rows stay.
        if (clearVirtualTable("fts_vt_contacts") != 0)
        {
            instance.commitTransaction();
            return;
        }
        // Passes the inverse of PREF_SHOW_NO_NUMBER_CONTACTS, default false and so true, to
        // getContactList.
        ArrayList<ContactItem> contacts = Utilities.getContactList(!AppPreferences.getBoolean("PREF_SHOW_NO_NUMBER_CONTACTS", false));
        for (ContactItem contact : contacts)
        {
            if (Utilities.isEmpty2(contact.getTitle()))
            {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("contact_id", contact.getKey());
            values.put("display_name", contact.getTitle());
            insertT9Entries(contact.getTitle(), values);
        }
        // A second pass adds raw-name and profile-name rows after every title row is in place;
        // contacts with an empty title are skipped here too.
        for (ContactItem contact : contacts)
        {
            if (Utilities.isEmpty2(contact.getTitle()))
            {
                continue;
            }
            addRawContactNamesToIndex(contact.getKey());
            addProfileNamesToIndex(contact.getKey(), lookup.getListsForKey(contact.getKey()));
        }
        instance.commitTransaction();
        Utilities.log(Log.WARN, "---> VT: successfully loaded, total entries: " + instance.countRows("fts_vt_contacts"));
    }

    /**
     * Deletes every row but keeps the table; 0 on success, 1 if the delete threw.
     */
    public int clearVirtualTable(String tableName)
    {
        try
        {
            db.delete(tableName, null, null);
            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "---> VT: cleanup failed : " + tableName + " : " + e.getMessage());
            return 1;
        }
    }

    public Cursor queryContactDataWithData14()
    {
        return db.rawQuery("SELECT * FROM contact_data WHERE data14 IS NOT NULL ", null);
    }

    /**
     * Returns 0 if the query fails, whereas countReminderRows and countType102Rows return -1 in
     * that case.
     */
    public int countType111Rows()
    {
        Cursor cursor = null;
        int rowCount = 0;
        try
        {
            cursor = db.rawQuery("SELECT COUNT(*) FROM userdatav2 WHERE data_type = 111", null);
            if (cursor != null)
            {
                // COUNT(*) yields exactly one row, so after moving to it the value can be read.
                cursor.moveToNext();
                rowCount = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, e.getMessage());
        }
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        return rowCount;
    }

    /**
     * Returns -1 when the cursor is null or empty; the table name is concatenated, so it must name
     * a real table.
     */
    public int countRows(String tableName)
    {
        String sql = "SELECT COUNT(*) FROM " + tableName;
        Cursor cursor = db.rawQuery(sql, null);
        int count = -1;
        if (cursor == null)
        {
            return -1;
        }
        if (cursor.moveToFirst())
        {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Blocked numbers that are not soft-deleted, newest update first; null on failure.
     */
    public Cursor queryBlockedList()
    {
        String sql = "SELECT * FROM blocked_list WHERE is_deleted != 2 ORDER BY update_time DESC ";
        try
        {
            return db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            Utilities.log(Log.WARN, "---> fetchBlockList(): failed query: " + sql);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null whereClause returns every connection; otherwise the caller's text follows WHERE as
     * written. Newest update first, null on failure.
     */
    public Cursor queryConnections(String whereClause)
    {
        String sql;
        if (whereClause != null)
        {
            sql = "SELECT * FROM connections WHERE " + whereClause;
        }
        else
        {
            sql = "SELECT * FROM connections";
        }
        sql += " ORDER BY update_time DESC ";
        try
        {
            return db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            Utilities.log(Log.WARN, "---> fetchConnections(): failed query: " + sql);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every event row, newest update first; null on failure.
     */
    public Cursor queryPendingEvents()
    {
        String sql = "SELECT * FROM events ORDER BY update_time DESC ";
        try
        {
            return db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            Utilities.log(Log.WARN, "---> fetchPendingEvents(): failed query: " + sql);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * whereClause is appended with no separator, so it must start with a space and its own WHERE;
     * null on failure.
     */
    public Cursor queryProfilesWhere(String whereClause)
    {
        String sql = "SELECT * FROM profile_data" + whereClause;
        try
        {
            return db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            Utilities.log(Log.WARN, "---> ProfileDBManager: getAllProfiles query failed [" + sql + "]");
            Utilities.log(Log.WARN, e.getMessage());
            return null;
        }
    }

    /**
     * matchExpression is inserted as written, so the caller passes a complete FTS4 query literal;
     * offsets() adds the match positions as the first column.
     */
    public Cursor queryFts(String matchExpression)
    {
        String sql = "SELECT  offsets(fts_vt_note_rem), nr_id , nr_searchable_data FROM fts_vt_note_rem WHERE nr_searchable_data MATCH "
                + matchExpression;
        return db.rawQuery(sql, null);
    }

    /**
     * Removes one event by its eid.
     */
    public void deleteEvent(String eventId)
    {
        db.delete("events", "eid =? ", new String[]
                {
                        eventId
                });
    }

    /**
     * Hard-deletes one userdatav2 row and logs the count, 0 when the id is absent.
     */
    public int deleteUserDataById(long reminderId)
    {
        int rows = db.delete("userdatav2", "user_dataid = ? ", new String[]
                {
                        Long.toString(reminderId)
                });
        Utilities.log(Log.WARN, "Deleted note/reminder count: " + rows + " Id: " + reminderId);
        return rows;
    }

    /**
     * Updates one userdatav2 row by id and returns the count.
     */
    public int updateUserDataValues(long userDataId, ContentValues updateContent)
    {
        return db.update("userdatav2", updateContent, "user_dataid = ? ", new String[]
                {
                        Long.toString(userDataId)
                });
    }

    public int updateTableByCtcid(String contactId, ContentValues values, String tableName)
    {
        return db.update(tableName, values, "ctcid =? ", new String[]
                {
                        contactId
                });
    }

    /**
     * follow stores 2 and unfollow 1, the values isFollowing and queryDeletedFollowedCtcids test;
     * returns the changed row count.
     */
    public int setFollowState(String ctcId, boolean follow)
    {
        ContentValues values = new ContentValues();
        int followValue;
        if (follow)
        {
            followValue = 2;
        }
        else
        {
            followValue = 1;
        }
        values.put("is_follow", Integer.valueOf(followValue));
        values.put("update_time", Long.valueOf(System.currentTimeMillis()));
        return db.update("contacts", values, "ctcid =? ", new String[]
                {
                        ctcId
                });
    }

    /**
     * Counts only inserts that returned a positive rowid. An exception stops the loop, but the
     * rows inserted so far are still committed.
     */
    public int insertNotesAndReminders(ArrayList<ContentValues> rows)
    {
        instance.beginTransactionSafely();
        int count = 0;
        try
        {
            for (ContentValues values : rows)
            {
                if (db.insert("fts_vt_note_rem", null, values) > 0L)
                {
                    count++;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "---> VT: insert note or rem failed  : " + e.getMessage());
        }
        instance.commitTransaction();
        return count;
    }

    /**
     * Pages of 15 live contacts needing review, by name; offset is a row count, e.g. 30 for the
     * third page.
     */
    public Cursor queryContactsPendingPage(int offset)
    {
        String sql = "SELECT ctcid, num_review_pending FROM contacts WHERE is_deleted != \"2\" AND num_review_pending > 0  ORDER BY display_name LIMIT 15 OFFSET "
                + offset;
        return db.rawQuery(sql, null);
    }

    /**
     * Type 103 rows with non-zero data3 later than getLastSent (every such row when it is 0),
     * soonest first, with the same contact, search and status rules as queryUserDataType102.
     */
    public Cursor queryUserData103Filtered(ConversationInfo convoInfo, String s, int limit)
    {
        String contactId = convoInfo.getTitle();
        int status = convoInfo.getStatus();
        long reminderTime = convoInfo.getLastSent();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM userdatav2 WHERE ");
        builder.append("data_type = 103");
        builder.append(" AND data3 != 0");
        if (reminderTime == 0L)
        {
            builder.append(" AND data3 > " + reminderTime);
        }
        else
        {
            builder.append(" AND data3 > " + reminderTime);
        }
        if (!Utilities.isEmpty2(contactId))
        {
            builder.append(" AND ctcid = \"" + contactId + "\"");
        }
        else if (!Utilities.isEmpty2(s))
        {
            builder.append(" AND data4 LIKE \"%" + s + "%\"");
        }
        if (status == 3)
        {
            builder.append(" AND status == 3");
        }
        else
        {
            builder.append(" AND status != -1");
            builder.append(" AND status != 0");
            builder.append(" AND status != 3");
        }
        builder.append(" ORDER BY data3 ASC");
        builder.append(" LIMIT " + limit);
        return db.rawQuery(builder.toString(), null);
    }

    /**
     * The live bucket id stored for a key.
     */
    public Cursor queryBucketIdByKey(String contactKey, int tagId)
    {
        String sql = "SELECT bid FROM bucket WHERE key = \"" + contactKey + "\" AND is_deleted = \"1\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Raw contacts matched by phonebookid and network.
     */
    public Cursor queryRawContactsByPhonebookNetwork(String unused, String nwId, String phonebookId)
    {
        String sql = "SELECT * FROM raw_contacts WHERE phonebookid = \"" + phonebookId + "\"  AND nwid = \"" + nwId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * contacts rows for the given ids that still have is_deleted 1; an empty set matches nothing.
     */
    public Cursor queryContactsInSetDeleted(HashSet<String> deletedChildContacts)
    {
        String sql = "SELECT * FROM contacts WHERE ctcid IN (" + toSqlInList(deletedChildContacts) + ")  AND is_deleted = \"1\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Type 101 rows with status 10 or 11 and data1 at least 5, plus data1 equal to 2 when
     * includeStatus2 is set.
     */
    public Cursor queryUserData101Status(boolean includeStatus2)
    {
        String sql = "SELECT * FROM userdatav2 WHERE data_type = 101 AND ("
                + (includeStatus2 ? "data1 >= 5 OR data1 == 2" : "data1 >= 5")
                + ") AND (status == 10 OR status == 11)";
        return db.rawQuery(sql, null);
    }

    /**
     * Insert errors are logged and dropped.
     */
    public void insertFeedSyncRow(ContentValues values)
    {
        try
        {
            db.insert("feedSyncTable", null, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in insertFeedSyncTable : " + e.getMessage());
        }
    }

    public void updateProfileStatus(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    /**
     * Removes every cached feed of one contact, leaving feedSyncTable alone, unlike
     * clearFeedCacheForContact.
     */
    public void deleteFeedsForCtcid(String ctcId)
    {
        String[] whereArgs = new String[]
                {
                        ctcId
                };
        db.delete("feedTable", "ctcid = ? ", whereArgs);
    }

    /**
     * update_time is written into the caller's values object before the update, so that object is
     * changed.
     */
    public void updateNetwork(String nwId, ContentValues values)
    {
        String[] whereArgs =
                {
                        nwId
                };
        values.put("update_time", Long.valueOf(System.currentTimeMillis()));
        db.update("network", values, "nwid = ? ", whereArgs);
    }

    /**
     * True when at least one feedSyncTable row exists for the pair; false when there is none or
     * the query fails.
     */
    public boolean isFeedSyncExisting(String ctcId, String ntwContId)
    {
        Cursor cursor = null;
        boolean exists = false;
        try
        {
            String sql = "SELECT * FROM feedSyncTable WHERE ctcid = \"" + ctcId + "\" AND ntwContId = \"" + ntwContId + "\"";
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext())
            {
                exists = true;
            }
            if (cursor != null)
            {
                cursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (cursor != null)
            {
                cursor.close();
            }
            Utilities.log(Log.WARN, "Exception in isContactExistAlready : " + e.getMessage());
        }
        return exists;
    }

    /**
     * Applies values to type 103 rows with status 1 whose data3 is at or before time, returning
     * the count.
     */
    public int markDueReminders(long time, ContentValues values)
    {
        return db.update("userdatav2", values, "data_type = ? AND data3 <= ? AND status = ? ", new String[]
                {
                        String.valueOf(103), Long.toString(time), String.valueOf(1)
                });
    }

    /**
     * Applies values to every userdatav2 row.
     */
    public int updateAllUserData(ContentValues values)
    {
        return db.update("userdatav2", values, null, null);
    }

    public int updateRawIdRows(String rawId, ContentValues val, String tableName)
    {
        return db.update(tableName, val, "rawid =? ", new String[]
                {
                        rawId
                });
    }

    /**
     * Returns the new rowid or -1, since insert reports failure that way.
     */
    public long insertRow(String tableName, ContentValues values)
    {
        return db.insert(tableName, null, values);
    }

    /**
     * Type 101 rows whose data1 equals status.
     */
    public Cursor queryUserDataByData1(int status)
    {
        String sql = "SELECT * FROM userdatav2 WHERE data_type = \"101\" AND data1 = \"" + status + "\" ";
        return db.rawQuery(sql, null);
    }

    public Cursor queryUserDataRowById(long userDataId)
    {
        return getUserDataCursor(userDataId);
    }

    /**
     * Full-text search of fts_vt_contacts after sanitizeAlphanumeric. Types 1 to 3 search
     * display_name and 4 to 6 the T9 digit column; a leading ^ (types 2 and 4) ties the phrase to
     * the column start and the trailing * asks for a prefix match. Example: type 1 with "ann lee"
     * builds the phrase "ann NEAR lee*".
     */
    public Cursor searchVirtualContacts(String searchString, int type)
    {
        String sanitized = Utilities.sanitizeAlphanumeric(searchString);
        String matchExpression;
        String searchColumn;
        switch (type)
        {
            case 1:
                matchExpression = "\"" + sanitized.replaceAll(" ", " NEAR ") + "*\"";
                searchColumn = "display_name";
                break;
            case 2:
                matchExpression = "\"^" + sanitized + "*\"";
                searchColumn = "display_name";
                break;
            case 3:
                matchExpression = "\"" + sanitized + "*\"";
                searchColumn = "display_name";
                break;
            case 4:
                matchExpression = "\"^" + sanitized + "*\"";
                searchColumn = "t9_display_name";
                break;
            case 5:
                matchExpression = "\"" + sanitized + "*\"";
                searchColumn = "t9_display_name";
                break;
            case 6:
                matchExpression = "\"" + sanitized + "*\"";
                searchColumn = "t9_display_name";
                break;
            // Any other type leaves the column and expression null.
            default:
                matchExpression = null;
                searchColumn = null;
                break;
        }
        String sql = "SELECT  offsets(fts_vt_contacts), contact_id , display_name FROM fts_vt_contacts WHERE " + searchColumn
                + " MATCH " + matchExpression;
        return db.rawQuery(sql, null);
    }

    /**
     * Live mappings of the given buckets with bid, ctcid, is_deleted and key.
     */
    public Cursor queryBucketMappingsForBids(HashSet<String> bucketIds)
    {
        String sql = "SELECT bid,ctcid,is_deleted,key FROM bucket_mapping WHERE bid IN (" + toSqlInList(bucketIds)
                + ") AND is_deleted = \"1\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Type 104 rows except status 202, and 200 as well when asked, newest data3 first.
     */
    public Cursor queryUserData104Active(boolean excludeStatus200)
    {
        String sql = "SELECT * FROM userdatav2 WHERE data_type = 104 AND status != 202";
        sql = (excludeStatus200 ? sql + " AND status != 200" : sql) + " ORDER BY data3 DESC";
        return db.rawQuery(sql, null);
    }

    /**
     * Reopens in READ mode only when the handle has been closed; an open handle is left as it is.
     */
    public void reopenIfClosed()
    {
        if (db.isOpen())
        {
            return;
        }
        dbMode = AccessMode.READ;
        setDatabaseMode(dbMode);
    }

    public void updateProfileRow(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    /**
     * Clears both feed tables for one contact; errors are logged.
     */
    public void clearFeedCacheForContact(String ctcId)
    {
        try
        {
            String[] whereArgs =
                    {
                            ctcId
                    };
            db.delete("feedTable", "ctcid = ? ", whereArgs);
            db.delete("feedSyncTable", "ctcid = ? ", whereArgs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in clearFeedCache contact : " + e.getMessage());
        }
    }

    /**
     * Removes a contact's feeds from one network contact only.
     */
    public void cleanupOldFeedEntries(String contId, String ntwContId)
    {
        try
        {
            String[] whereArgs = new String[]
                    {
                            contId, ntwContId
                    };
            db.delete("feedTable", "ctcid = ? AND ntwContId = ? ", whereArgs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in cleanupOldEntries contact : " + e.getMessage());
        }
    }

    public int updateReminderDueStatus(long userDataId, ContentValues values)
    {
        return db.update("userdatav2", values, "user_dataid = ? ", new String[]
                {
                        String.valueOf(userDataId)
                });
    }

    /**
     * Updates the contact_data row with this did and returns the count.
     */
    public int updateContactDataById(ContentValues vals, String did)
    {
        return db.update("contact_data", vals, "did =? ", new String[]
                {
                        did
                });
    }

    /**
     * Matches rows whose columnName equals the value being written for that column, so values must
     * contain columnName; values with key k1 updates WHERE key = 'k1'.
     */
    public int updateRowsByColumnValue(String tableName, ContentValues values, String columnName)
    {
        return db.update(tableName, values, columnName + " = ?  ", new String[]
                {
                        values.getAsString(columnName)
                });
    }

    /**
     * Stores a queued connection request token, found in data1, after removing any earlier rows
     * with the same token, so one row per token remains.
     */
    public long insertQueuedConnReqToken(ContentValues values)
    {
        String token = values.getAsString("data1");
        values.put("user_datakey", buildUserDataKey());
        // fetchQueuedConnData returns null on error, in which case nothing is deleted before the
        // insert.
        ArrayList<QueuedConnection> queued = fetchQueuedConnData(token);
        if (queued != null && queued.size() > 0)
        {
            Utilities.log(Log.WARN, "(insertQueuedConnReqToken): deleting existing rows for: " + token);
            for (QueuedConnection entry : queued)
            {
                // deleteQueuedConnReqToken removes every userdatav2 row with this data1 on the
                // first pass, whatever its data_type; later passes find nothing and log the
                // failure message.
                deleteQueuedConnReqToken(token);
            }
        }
        return db.insert("userdatav2", null, values);
    }

    /**
     * REPLACE deletes any row that clashes on a unique key and inserts the new one; returns the
     * new rowid or -1.
     */
    public long insertRowWithReplace(String tableName, ContentValues vals)
    {
        return db.insertWithOnConflict(tableName, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Type 129 rows updated at or after updateTime.
     */
    public Cursor queryContactDataSince(long updateTime)
    {
        String sql = "SELECT *  FROM contact_data WHERE data_type = \"129\" AND update_time >= \"" + updateTime + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * One-row count of status 3 rows of types 102 and 103 for a contact, or for a data4 substring
     * when the id is empty; with both empty it counts every such row.
     */
    public Cursor countRemindersForContact(String ctcId, String title)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT COUNT(*) FROM userdatav2 WHERE ");
        builder.append("(data_type = 103");
        builder.append(" OR data_type = 102)");
        if (!Utilities.isEmpty2(ctcId))
        {
            builder.append(" AND ctcid = \"" + ctcId + "\"");
        }
        else if (!Utilities.isEmpty2(title))
        {
            builder.append(" AND data4 LIKE \"%" + title + "%\"");
        }
        builder.append(" AND status == 3");
        return db.rawQuery(builder.toString(), null);
    }

    // Rows of data_type 555 map to type 2011, data_type 666 to 2013; a null token returns all of them.
    public ArrayList<QueuedConnection> fetchQueuedConnData(String token)
    {
        String sql = "SELECT * FROM userdatav2 WHERE (data_type = 555 OR data_type = 666)";
        ArrayList<QueuedConnection> list = new ArrayList<>();
        Cursor cursor;
        try
        {
            cursor = db.rawQuery(sql, null);
            if (cursor == null)
            {
                return list;
            }
            int typeIndex = cursor.getColumnIndex("data_type");
            int data1Index = cursor.getColumnIndex("data1");
            int data2Index = cursor.getColumnIndex("data2");
            while (cursor.moveToNext())
            {
                String data1 = cursor.getString(data1Index);
                // Filtering by token happens here rather than in SQL: rows with empty data1 are
                // skipped, and a non-null token keeps only exact matches.
                if (Utilities.isEmpty2(data1) || token != null && !data1.equals(token))
                {
                    continue;
                }
                int type = cursor.getInt(typeIndex) == 555 ? 2011 : 2013;
                // data2 holds the queue time and is read as a long.
                Long time = cursor.getLong(data2Index);
                list.add(new QueuedConnection(type, data1, time.longValue()));
            }
        }
        catch (Exception e)
        {
            Utilities.log(Log.WARN, "(fetchQueuedConnData(): " + e.getMessage());
            // An error returns null rather than the rows gathered so far, unlike
            // fetchQueuedConnData2.
            return null;
        }
        cursor.close();
        return list;
    }

    /** The queued connection requests as feed cards: type 2011 or 2013, the token as payload, the queue time. */
    public ArrayList<ListEntry> fetchQueuedConnData2(String token)
    {
        ArrayList<ListEntry> cards = new ArrayList<>();
        String sql = "SELECT * FROM userdatav2 WHERE (data_type = 555 OR data_type = 666)";
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(sql, null);
            // The null check ends the loop at once for a null cursor.
            while (cursor != null && cursor.moveToNext())
            {
                String data1 = cursor.getString(cursor.getColumnIndex("data1"));
                if (Utilities.isEmpty2(data1) || token != null && !data1.equals(token))
                {
                    continue;
                }
                int type = cursor.getInt(cursor.getColumnIndex("data_type")) == 555 ? 2011 : 2013;
                cards.add(new ListEntry(type, data1, cursor.getLong(cursor.getColumnIndex("data2"))));
            }
        }
        catch (Exception e)
        {
            // Errors are logged and the cards read so far are returned.
            Utilities.log(Log.WARN, "(fetchQueuedConnData2(): " + e.getMessage());
        }
        finally
        {
            // The finally block closes the cursor on both the normal and the error path.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return cards;
    }

    /**
     * After this call every method using db fails until reopenIfClosed or setDatabaseMode opens a
     * new handle.
     */
    public void closeDatabase()
    {
        db.close();
    }

    /**
     * Marks the listed raw contacts auto_merge_verify 1 and stamps update_time and mapping_time,
     * without touching ctcid; an empty set matches no row.
     */
    public void markRawContactsMerged(HashSet<String> rawIds)
    {
        String selections = toSqlInList(rawIds);
        long currentTimeMillis = System.currentTimeMillis();
        String sql = "update  raw_contacts set update_time = \"" + currentTimeMillis
                + "\", auto_merge_verify = \"1\", mapping_time = \"" + System.currentTimeMillis()
                + "\"  WHERE rawid IN (" + selections + ")";
        Cursor cursor = db.rawQuery(sql, null);
        // Stepping the cursor runs the UPDATE.
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Deletes by data1 alone, across all data types, and logs whether anything matched; returns
     * the count.
     */
    public int deleteQueuedConnReqToken(String token)
    {
        int rows = db.delete("userdatav2", "data1 = ? ", new String[]
                {
                        token
                });
        if (rows > 0)
        {
            Utilities.log(Log.WARN, "(deleteQueuedConnReqToken) Deleted token: " + token);
        }
        else
        {
            Utilities.log(Log.WARN, "(deleteQueuedConnReqToken) Failed deleting token: " + token);
        }
        return rows;
    }

    /**
     * Adds a new user_datakey to the caller's values, overwriting one already there, and inserts;
     * returns the rowid or -1.
     */
    public long insertUserDataRow(ContentValues val)
    {
        val.put("user_datakey", buildUserDataKey());
        return db.insert("userdatav2", null, val);
    }

    public Cursor queryContactsSince(long updateTime)
    {
        String sql = "SELECT ctcid,image_url,image_cache,image_src_nwid,display_name,hint_text,is_deleted FROM contacts WHERE update_time >= "
                + updateTime;
        return db.rawQuery(sql, null);
    }

    /**
     * One-row count of type 102 rows not at status -1 or 0, for a contact or, when the id is
     * empty, a data4 substring.
     */
    public Cursor countUserData102(String contactName, String title)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT COUNT(*) FROM userdatav2 WHERE ");
        builder.append("data_type = 102");
        if (!Utilities.isEmpty2(contactName))
        {
            builder.append(" AND ctcid = \"" + contactName + "\"");
        }
        else if (!Utilities.isEmpty2(title))
        {
            builder.append(" AND data4 LIKE \"%" + title + "%\"");
        }
        builder.append(" AND status != -1");
        builder.append(" AND status != 0");
        return db.rawQuery(builder.toString(), null);
    }

    /**
     * Starts a non-exclusive transaction. Errors are only logged, so the caller carries on without
     * a transaction and the matching commitTransaction then throws and logs instead.
     */
    public void beginTransactionSafely()
    {
        try
        {
            db.beginTransactionNonExclusive();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "beginTransaction exception " + e.getLocalizedMessage());
        }
    }

    /**
     * Updates one userdatav2 row; the quoted id is converted to a number for the INTEGER key.
     */
    public void updateUserDataByQuotedId(long userDataId, ContentValues values)
    {
        db.update("userdatav2", values, "user_dataid = \"" + userDataId + "\"", null);
    }

    /**
     * Updates the contact_data row with this did.
     */
    public void updateDataRecord(ContentValues contactDataUpdate, String ctcDataId)
    {
        db.update("contact_data", contactDataUpdate, "did =? ", new String[]
                {
                        ctcDataId
                });
    }

    /**
     * Updates the rejected_merge row with this rid.
     */
    public void updateRejectedMerge(String rejectId, ContentValues values)
    {
        db.update("rejected_merge", values, "rid =? ", new String[]
                {
                        rejectId
                });
    }

    /**
     * Same as insertUserDataRow: a new key is set on values before the insert.
     */
    public long insertUserDataKeyed(ContentValues val)
    {
        val.put("user_datakey", buildUserDataKey());
        return db.insert("userdatav2", null, val);
    }

    /**
     * Full userdatav2 row by id; unlike getUserDataCursor, id 0 is still queried.
     */
    public Cursor findUserDataById(long userDataId)
    {
        String sql = "SELECT * FROM userdatav2 WHERE user_dataid = " + userDataId;
        return db.rawQuery(sql, null);
    }

    /**
     * Type 105 rows with status 1, 2 or 4 whose data6 contains ctcId anywhere, matched as a
     * substring, soonest data3 first.
     */
    public Cursor queryPendingReminders(String ctcId)
    {
        String sql = "SELECT * FROM userdatav2 WHERE ( status = \"1\" OR status = \"2\" OR status = \"4\" ) AND data_type = \"105\" AND data6 LIKE \"%"
                + ctcId + "%\" ORDER BY data3 ASC";
        return db.rawQuery(sql, null);
    }

    /**
     * One-row count of type 103 rows not at status -1 or 0, for a contact or a data4 substring.
     */
    public Cursor countRemindersByCtcidOrNumber(String ctcId, String title)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT COUNT(*) FROM userdatav2 WHERE ");
        builder.append("data_type = 103");
        if (!Utilities.isEmpty2(ctcId))
        {
            builder.append(" AND ctcid = \"" + ctcId + "\"");
        }
        else if (!Utilities.isEmpty2(title))
        {
            builder.append(" AND data4 LIKE \"%" + title + "%\"");
        }
        builder.append(" AND status != -1");
        builder.append(" AND status != 0");
        return db.rawQuery(builder.toString(), null);
    }

    /**
     * Lets waiting threads use the database in the middle of a transaction; errors are logged.
     */
    public void yieldIfContended()
    {
        try
        {
            db.yieldIfContendedSafely();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "yieldIfContendedSafely exception " + e.getLocalizedMessage());
        }
    }

    public void updateProfileRecordByPdid(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    public void updateContactDataRow(String ctcDataId, ContentValues vals)
    {
        db.update("contact_data", vals, "did =? ", new String[]
                {
                        ctcDataId
                });
    }

    /**
     * Applies values to every type 103 row with status 2 and returns the count.
     */
    public int markReminderNotified(ContentValues updateValues)
    {
        int rows = db.update("userdatav2", updateValues, "status = ? AND data_type = ? ", new String[]
                {
                        String.valueOf(2), String.valueOf(103)
                });
        Utilities.log(Log.WARN, "Reminder Notify status to Viewed status updated rows count: " + rows);
        return rows;
    }

    /**
     * Gives ctcId to every userdatav2 row, of any data_type, whose data4 contains phoneNumber; the
     * pattern is bound, but % and _ inside phoneNumber still act as LIKE wildcards.
     */
    public int updateCtcidByPhoneNumber(String ctcId, String phoneNumber)
    {
        ContentValues updateValues = new ContentValues();
        updateValues.put("ctcid", ctcId);
        updateValues.put("update_time", Long.valueOf(System.currentTimeMillis()));
        String pattern = "%" + phoneNumber + "%";
        int rows = db.update("userdatav2", updateValues, "data4 LIKE ?", new String[]
                {
                        pattern
                });
        Utilities.log(Log.WARN, "Target id updated using phone number: " + rows);
        return rows;
    }

    public Cursor fetchUserDataById(long userDataId)
    {
        String sql = "SELECT * FROM userdatav2 WHERE user_dataid = " + userDataId;
        return db.rawQuery(sql, null);
    }

    /**
     * key is appended unquoted, so it must already be a valid SQL literal such as a number or a
     * quoted string.
     */
    public Cursor queryReminderByData12(String key)
    {
        String sql = " AND data12 = " + key;
        return db.rawQuery("SELECT * FROM userdatav2 WHERE data_type = 103" + sql, null);
    }

    /**
     * Marks the transaction successful and ends it, which commits; without a preceding
     * beginTransactionSafely both calls throw and are only logged.
     */
    public void commitTransaction()
    {
        try
        {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "setTransactionSuccessful exception " + e.getLocalizedMessage());
        }
    }

    /**
     * Ends without marking success, so the transaction's changes are rolled back.
     */
    public void rollbackTransaction()
    {
        try
        {
            db.endTransaction();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "endTransaction exception " + e.getLocalizedMessage());
        }
    }

    public void updateContactDataByDidD(ContentValues vals, String did)
    {
        db.update("contact_data", vals, "did =? ", new String[]
                {
                        did
                });
    }

    public void updateContactDataByDid(String did, ContentValues vals)
    {
        db.update("contact_data", vals, "did =? ", new String[]
                {
                        did
                });
    }

    /**
     * Applies values to status 3 rows of types 102 and 103 and returns the count.
     */
    public int markDraftsActive(ContentValues updateValues)
    {
        int rows = db.update("userdatav2", updateValues, "(data_type = ? OR data_type = ? ) AND status = ? ", new String[]
                {
                        String.valueOf(102), String.valueOf(103), String.valueOf(3)
                });
        Utilities.log(Log.WARN, "Reminder Draft status to Active status updated rows count: " + rows);
        return rows;
    }

    /**
     * The network row for one nwid, its primary key; null if the query throws.
     */
    public Cursor queryNetworkByNwid(String nwId)
    {
        Cursor cursor;
        try
        {
            String sql = "SELECT * FROM network WHERE nwid = \"" + nwId + "\"";
            cursor = db.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in getNetworkTableCursor : " + e.getMessage());
            cursor = null;
        }
        return cursor;
    }

    /**
     * Data rows of one raw contact under one contact.
     */
    public Cursor queryContactDataByRawIdAndCtcid(String ctcId, String rawCtcId)
    {
        String sql = "SELECT * FROM contact_data WHERE rawid = \"" + rawCtcId + "\" AND ctcid = \"" + ctcId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Reads a type 103 row into a ConversationInfo whose id is -1 when nothing is found.
     */
    public ConversationInfo readReminderById(long userdataId)
    {
        ConversationInfo convoInfo = new ConversationInfo();
        String sql = "SELECT data8, ctcid, data13, data4 FROM userdatav2 WHERE data_type = 103 AND user_dataid = '" + userdataId
                + "'";
        // -1 stays as the id when no row matches: getLong on a cursor with no current row throws
        // before setId runs, and the exception is caught.
        convoInfo.setId(-1L);
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(sql, null);
            if (cursor != null)
            {
                cursor.moveToNext();
                // Columns follow the SELECT order: data8 becomes the id, ctcid the title, data13
                // the kind and data4 the summary.
                convoInfo.setId(cursor.getLong(0));
                convoInfo.setTitle(cursor.getString(1));
                convoInfo.setKind(cursor.getInt(2));
                convoInfo.setSummary(cursor.getString(3));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, e.getMessage());
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return convoInfo;
    }

    /**
     * Runs the reminder backfill on the open handle, outside onUpgrade.
     */
    public void runReminderMigration()
    {
        migrateReminders(db);
    }

    public void updateProfileRecordStatus(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    public void updateRawContactByRawId(String rawCtcId, ContentValues val)
    {
        String[] whereArgs =
                {
                        rawCtcId
                };
        db.update("raw_contacts", val, "rawid = ?  ", whereArgs);
    }

    /**
     * Applies values to every status 1 row, of any data_type, whose data3 is before the current
     * time.
     */
    public int migratePastReminders(ContentValues values)
    {
        int rows = db.update("userdatav2", values, "status = ? AND data3 < ? ", new String[]
                {
                        String.valueOf(1), String.valueOf(System.currentTimeMillis())
                });
        Utilities.log(Log.WARN, "Past&Active reminders migrated to Viewed status updated rows count: " + rows);
        return rows;
    }

    /**
     * Returns 0 when at least one row changed and 1 when none did, the reverse of a row count.
     */
    public int updateRawContactResult(ContentValues updatedValues, String rawId)
    {
        if (db.update("raw_contacts", updatedValues, "rawid =? ", new String[]
                {
                        rawId
                }) > 0)
        {
            return 0;
        }
        return 1;
    }

    public Cursor queryContactDataDeletedType130(String value, String column)
    {
        String sql = "SELECT * FROM contact_data WHERE " + column + " = \"" + value
                + "\" AND data_type = \"130\" AND is_deleted = \"1\"";
        return db.rawQuery(sql, null);
    }

    public void migrateUserDataToV2()
    {
        // The preference flag makes the copy run at most once; it is set even when no cursor came
        // back.
        if (AppPreferences.getBoolean3("KEY_IS_USERDATA_MIGRATED_V2"))
        {
            return;
        }
        Utilities.log(Log.WARN, "Migrate userdata to userdatav2");
        Cursor cursor = db.rawQuery("SELECT * FROM userdata WHERE is_deleted != 2", null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                ContentValues values = new ContentValues();
                // A new key and update_time are written; user_dataid is not copied, so copied rows
                // get new autoincrement ids.
                values.put("user_datakey", buildUserDataKey());
                values.put("ctcid", cursor.getString(cursor.getColumnIndex("ctcid")));
                values.put("data_type", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("data_type"))));
                values.put("threadid", cursor.getBlob(cursor.getColumnIndex("threadid")));
                values.put("data1", cursor.getString(cursor.getColumnIndex("data1")));
                values.put("data2", cursor.getString(cursor.getColumnIndex("data2")));
                values.put("data3", cursor.getString(cursor.getColumnIndex("data3")));
                values.put("data4", cursor.getString(cursor.getColumnIndex("data4")));
                values.put("data5", cursor.getString(cursor.getColumnIndex("data5")));
                values.put("data6", cursor.getString(cursor.getColumnIndex("data6")));
                values.put("data7", cursor.getString(cursor.getColumnIndex("data7")));
                values.put("data8", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("data8"))));
                values.put("data9", cursor.getString(cursor.getColumnIndex("data9")));
                values.put("data10", cursor.getString(cursor.getColumnIndex("data10")));
                values.put("data11", cursor.getString(cursor.getColumnIndex("data11")));
                values.put("data12", cursor.getString(cursor.getColumnIndex("data12")));
                values.put("data13", cursor.getString(cursor.getColumnIndex("data13")));
                values.put("data14", cursor.getString(cursor.getColumnIndex("data14")));
                values.put("data15", cursor.getString(cursor.getColumnIndex("data15")));
                values.put("blob_text", cursor.getString(cursor.getColumnIndex("blob_text")));
                values.put("update_time", Long.valueOf(System.currentTimeMillis()));
                values.put("status", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("status"))));
                values.put("is_deleted", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("is_deleted"))));
                db.insert("userdatav2", null, values);
            }
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("is_deleted", Integer.valueOf(2));
            values.put("update_time", Long.valueOf(System.currentTimeMillis()));
            // An empty where clause updates every userdata row, soft-deleting the old copies,
            // including rows already at 2.
            db.update("userdata", values, "", null);
        }
        AppPreferences.putBoolean("KEY_IS_USERDATA_MIGRATED_V2", true);
        Utilities.log(Log.WARN, "Migrate userdata to userdatav2: Done");
    }

    /**
     * Nulls last_sync for one network.
     */
    public void clearNetworkLastSync(String nwId)
    {
        ContentValues val = new ContentValues();
        val.putNull("last_sync");
        db.update("network", val, "nwid = ? ", new String[]
                {
                        nwId
                });
    }

    public void updateRawContactsByCtcid(String ctcId, ContentValues val)
    {
        String[] whereArgs =
                {
                        ctcId
                };
        db.update("raw_contacts", val, "ctcid = ?  ", whereArgs);
    }

    public int updateRawContactRowStatus(ContentValues updateValues, String rawId)
    {
        if (db.update("raw_contacts", updateValues, "rawid =? ", new String[]
                {
                        rawId
                }) > 0)
        {
            return 0;
        }
        return 1;
    }

    public Cursor queryProfileType127(String nektId)
    {
        String sql = "SELECT * FROM profile_data WHERE data_type = \"127\" AND nekt_id = \"" + nektId + "\"";
        return db.rawQuery(sql, null);
    }

    public Cursor queryRawContactsByData(String data6, String data5)
    {
        String sql = "SELECT * FROM raw_contacts WHERE data6 = \"" + data6 + "\"  AND data5 = \"" + data5 + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Builds a user_datakey from the installid preference and a millisecond value that is unique
     * within the process.
     */
    public String buildUserDataKey()
    {
        long time = System.currentTimeMillis();
        synchronized (ContactDatabase.class)
        {
            // Example: if the previous key used 1000 and the clock still reads 1000, or has gone
            // back, this key uses 1001, so values keep increasing within one millisecond.
            if (time <= lastUserDataKeyTime)
            {
                time = lastUserDataKeyTime + 1;
            }
            lastUserDataKeyTime = time;
        }
        // The key takes the form installid, underscore, then the time value.
        return AppPreferences.getString2("installid") + "_" + time;
    }

    /**
     * Inserts a network row; failures are reported by insert's return value, which is discarded
     * here.
     */
    public void insertNetwork(ContentValues vals)
    {
        db.insert("network", null, vals);
    }

    public void updateContactsRowByCtcid(String ctcId, ContentValues val)
    {
        String[] whereArgs =
                {
                        ctcId
                };
        db.update("contacts", val, "ctcid = ?  ", whereArgs);
    }

    public Cursor queryProfileType140(String nektId)
    {
        String sql = "SELECT * FROM profile_data WHERE data_type = \"140\" AND nekt_id = \"" + nektId + "\"";
        return db.rawQuery(sql, null);
    }

    public Cursor queryRawContactBySource(String sourceId, String nwId)
    {
        String sql = "SELECT * FROM raw_contacts WHERE sourceid = \"" + sourceId + "\"  AND nwid = \"" + nwId + "\"";
        return db.rawQuery(sql, null);
    }

    public void clearFeedCaches()
    {
        try
        {
            db.delete("feedTable", null, null);
            db.delete("feedSyncTable", null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in clearCache : " + e.getMessage());
        }
    }

    /**
     * Applies values to every contact.
     */
    public void updateAllContacts(ContentValues values)
    {
        db.update("contacts", values, null, null);
    }

    public void updateProfileByPdidC(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    public void updateContactsByCtcid(String ctcId, ContentValues val)
    {
        String[] whereArgs =
                {
                        ctcId
                };
        db.update("contacts", val, "ctcid = ?  ", whereArgs);
    }

    /**
     * Updates a settings row by key and returns the count.
     */
    public int updateSettingsByKey(String key, ContentValues values)
    {
        return db.update("settings", values, "key = ? ", new String[]
                {
                        key
                });
    }

    public long insertUserData(ContentValues val)
    {
        val.put("user_datakey", buildUserDataKey());
        return db.insert("userdatav2", null, val);
    }

    /**
     * Type 105 rows with status 2.
     */
    public Cursor queryPendingNotifications()
    {
        return db.rawQuery("SELECT * FROM userdatav2 WHERE status = \"2\" AND data_type = \"105\"", null);
    }

    public Cursor queryProfileType128(String nektId)
    {
        String sql = "SELECT * FROM profile_data WHERE data_type = \"128\" AND nekt_id = \"" + nektId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Live raw ids of one contact in one network, most recently updated first.
     */
    public Cursor queryActiveRawIds(String ctcId, String nwId)
    {
        String sql = "SELECT rawid FROM raw_contacts WHERE nwid = \"" + nwId + "\"  AND ctcid = \"" + ctcId
                + "\"  AND is_deleted = \"1\" ORDER BY update_time DESC";
        return db.rawQuery(sql, null);
    }

    public void updateProfileByPdidD(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    /**
     * Type 105 rows with status 1, 2 or 4, soonest data3 first.
     */
    public Cursor queryActiveReminders()
    {
        return db.rawQuery("SELECT * FROM userdatav2 WHERE ( status = \"1\" OR status = \"2\" OR status = \"4\" ) AND data_type = \"105\" ORDER BY data3 ASC", null);
    }

    public Cursor queryProfileType125(String nektId)
    {
        String sql = "SELECT * FROM profile_data WHERE data_type = \"125\" AND nekt_id = \"" + nektId + "\"";
        return db.rawQuery(sql, null);
    }

    public Cursor queryRawVersionsBySource(String nwId, String sourceId)
    {
        String sql = "SELECT  version,ctcid FROM raw_contacts WHERE nwid = \"" + nwId + "\" AND sourceid = \"" + sourceId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Applies values to type 101 rows with status 11.
     */
    public void resetPendingNotifications(ContentValues values)
    {
        String[] selectionArgs =
                {
                        String.valueOf(101), String.valueOf(11)
                };
        db.update("userdatav2", values, "data_type = ? AND status = ? ", selectionArgs);
    }

    public void updateProfileByPdid(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    public void updateContactDataByDidB(String did, ContentValues vals)
    {
        db.update("contact_data", vals, "did = ? ", new String[]
                {
                        did
                });
    }

    /**
     * Returns the changed row count, or 0 if the update threw.
     */
    public int updateConnectionById(String connId, ContentValues val)
    {
        try
        {
            return db.update("connections", val, "xid = ?  ", new String[]
                    {
                            connId
                    });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public long insertUserDataValues(ContentValues val)
    {
        val.put("user_datakey", buildUserDataKey());
        return db.insert("userdatav2", null, val);
    }

    /**
     * Status 1 type 105 rows whose data3 is later than 24 hours (86400000 ms) before now, which
     * includes future times.
     */
    public Cursor queryRecentReminders()
    {
        String sql = "SELECT * FROM userdatav2 WHERE status = \"1\" AND data_type = \"105\" AND data3 > \""
                + (System.currentTimeMillis() - 86400000L) + "\"";
        return db.rawQuery(sql, null);
    }

    public Cursor queryProfileByNektId(String nektId)
    {
        String sql = "SELECT * FROM profile_data WHERE nekt_id = \"" + nektId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Version, contact id, raw id and data3 of raw contacts matched by network and phonebook id.
     */
    public Cursor queryRawVersionsByPhonebook(String nwId, String phonebookId)
    {
        String sql = "SELECT  version,ctcid,rawid,data3 FROM raw_contacts WHERE nwid = \"" + nwId
                + "\" AND phonebookid = \"" + phonebookId + "\"";
        return db.rawQuery(sql, null);
    }

    public void updateProfileByPdidSafe(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    /**
     * Count of type 103 rows; -1 if the query fails.
     */
    public int countReminderRows()
    {
        Cursor cursor = null;
        int rowCount = -1;
        try
        {
            cursor = db.rawQuery("SELECT COUNT(*) FROM userdatav2 WHERE data_type = 103", null);
            if (cursor != null)
            {
                cursor.moveToNext();
                rowCount = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, e.getMessage());
        }
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        return rowCount;
    }

    /**
     * The rowid from insert is only logged; the return is 0 when no exception was thrown and 1
     * when one was.
     */
    public int insertMetadataRow(ContentValues insertValues)
    {
        insertValues.put("user_datakey", buildUserDataKey());
        long ret;
        try
        {
            ret = db.insert("userdatav2", null, insertValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "---> metadatacollector: failed inserting row ");
            Utilities.log(Log.WARN, "---> metadatacollector: " + e.getMessage());
            return 1;
        }
        Utilities.log(Log.WARN, "---> metadataCollector: row inserted : " + ret);
        return 0;
    }

    /**
     * Contact id and is_deleted of type 130 rows with this data1.
     */
    public Cursor queryContactDataByData1Type130(String data1)
    {
        String sql = "SELECT ctcid,is_deleted FROM contact_data WHERE data_type = \"130\" AND data1 = \"" + data1 + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Matches the pair in either order, so (a, b) also finds a row stored as (b, a).
     */
    public Cursor queryRejectedMergePair(String ctcId1, String ctcId2)
    {
        String sql = "SELECT  * FROM rejected_merge WHERE (ctcid1 = \"" + ctcId1 + "\" AND ctcid2 = \"" + ctcId2
                + "\" ) OR (ctcid1 = \"" + ctcId2 + "\" AND ctcid2 = \"" + ctcId1 + "\" )";
        return db.rawQuery(sql, null);
    }

    public void updateProfileByPdidB(ContentValues vals, String pdid)
    {
        db.update("profile_data", vals, "pdid =? ", new String[]
                {
                        pdid
                });
    }

    /**
     * Runs each time a connection is configured, before onCreate or onUpgrade; turns write-ahead
     * logging off and logs, without failing, if that is refused.
     */
    @Override
    public void onConfigure(SQLiteDatabase database)
    {
        super.onConfigure(database);
        try
        {
            database.disableWriteAheadLogging();
        }
        catch (Exception e)
        {
            Utilities.log(Log.WARN, "Could not disable WAL");
            Utilities.log(Log.WARN, "Reason: " + e.getMessage());
        }
    }

    /**
     * Builds the whole version-22 schema for a new file; onUpgrade does not run for it, so each
     * column an upgrade step adds must also appear here.
     */
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE feedTable(fid INTEGER PRIMARY KEY AUTOINCREMENT,ctcid TEXT ,ntwContId TEXT ,feedPostId TEXT ,feedTimeStamp INTEGER ,nwid TEXT ,feedType INTEGER ,isFollower TEXT ,customFeedObject TEXT )");
        database.execSQL("CREATE TABLE feedSyncTable(fid INTEGER PRIMARY KEY AUTOINCREMENT,ctcid TEXT ,ntwContId TEXT ,lastQueryTimeSatamp TEXT ,lastAccessedTimeSatamp TEXT )");
        database.execSQL("CREATE TABLE network(nwid text PRIMARY KEY ,type TEXT ,name TEXT ,last_sync long, status INTEGER ,access_token TEXT ,total_contacts INTEGER, import_type INTEGER, blob_text TEXT, cur_index INTEGER, update_time long, is_deleted INTEGER )");
        database.execSQL("CREATE TABLE raw_contacts(rawid text PRIMARY KEY ,name TEXT ,nwid TEXT ,ctcid TEXT ,update_time long, is_deleted INTEGER DEFAULT 1, is_favourite INTEGER DEFAULT 0, image_url TEXT ,image_cache TEXT ,sourceid TEXT ,data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, is_self INTEGER DEFAULT 2, auto_merge_verify INTEGER DEFAULT 1, version INTEGER ,phonebookid INTEGER ,mapping_time long, mapping_type INTEGER, dob TEXT, description TEXT, screen_name TEXT, whatsapp_id TEXT, blob_text TEXT)");
        // Indexes cover the columns the lookups filter on: ctcid, nwid with sourceid, rawid,
        // data_type with data1, bucket keys and ids, tag names and match pairs.
        database.execSQL("CREATE INDEX index_raw_ctc_ctc_id ON raw_contacts(ctcid)");
        database.execSQL("CREATE INDEX index_raw_ctc_nw_id_source_id ON raw_contacts(nwid,sourceid)");
        database.execSQL("CREATE TABLE contacts(ctcid text PRIMARY KEY,display_name TEXT ,update_time long, matches TEXT, scores TEXT, auto_merge_time long DEFAULT 0, image_url TEXT ,image_cache TEXT ,image_src_nwid TEXT ,is_deleted INTEGER DEFAULT 1, is_follow INTEGER DEFAULT 1, hint_text TEXT, num_review_pending INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, is_self INTEGER DEFAULT 2, blob_text TEXT)");
        database.execSQL("CREATE TABLE contact_data(did text PRIMARY KEY ,rawid TEXT ,ctcid TEXT ,update_time long, data_type INTEGER ,is_default INTEGER, is_deleted INTEGER DEFAULT 1, pb_data_id TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, data16 TEXT, data17 TEXT, data18 TEXT, data19 TEXT, data20 TEXT, blob_text TEXT)");
        database.execSQL("CREATE INDEX index_ctc_data_ctc_id ON contact_data(ctcid)");
        database.execSQL("CREATE INDEX index_ctc_data_raw_ctc_id ON contact_data(rawid)");
        database.execSQL("CREATE INDEX index_ctc_data_type_data ON contact_data(data_type, data1)");
        database.execSQL("CREATE TABLE bucket(bid text PRIMARY KEY ,key TEXT ,buc_type TEXT ,tag_id text, update_time long, is_deleted INTEGER DEFAULT 1, blob_text TEXT)");
        database.execSQL("CREATE INDEX index_bucket_buc_key ON bucket (key)");
        database.execSQL("CREATE TABLE bucket_mapping(bmid text PRIMARY KEY ,bid TEXT ,key TEXT ,ctcid TEXT ,update_time long, is_deleted INTEGER DEFAULT 1, blob_text TEXT)");
        database.execSQL("CREATE INDEX index_bucket_map_ctc_id ON bucket_mapping(ctcid)");
        database.execSQL("CREATE INDEX index_bucket_map_buc_id ON bucket_mapping(bid)");
        database.execSQL("CREATE TABLE known_keywords(tag_id text PRIMARY KEY ,tag_name TEXT ,tag_type INTEGER ,update_time long, is_disabled INTEGER DEFAULT 1, blob_text TEXT)");
        database.execSQL("CREATE INDEX index_keywords_tag_name ON known_keywords(tag_name)");
        database.execSQL("CREATE TABLE possible_matches(match_id text PRIMARY KEY ,ctcid1 TEXT ,ctcid2 TEXT ,first_ctc_name TEXT ,update_time long, score int DEFAULT 0, is_deleted INTEGER DEFAULT 1, blob_text TEXT)");
        database.execSQL("CREATE INDEX index_possible_ctc1_ctc2 ON possible_matches(ctcid1, ctcid2)");
        createProfileDataTable(database);
        createConnectionsTable(database);
        createBlockedListTable(database);
        createEventsTable(database);
        database.execSQL("CREATE TABLE rejected_merge(rid text PRIMARY KEY ,ctcid1 TEXT ,ctcid2 TEXT ,update_time long, is_deleted INTEGER DEFAULT 1, is_skipped INTEGER, blob_text TEXT)");
        database.execSQL("CREATE INDEX index_reject_ctc1 ON rejected_merge(ctcid1)");
        database.execSQL("CREATE INDEX index_reject_ctc2 ON rejected_merge(ctcid2)");
        // The legacy userdata table is created too, so migrateUserDataToV2 has a table to read on
        // a new install.
        database.execSQL("CREATE TABLE IF NOT EXISTS userdata(user_dataid INTEGER PRIMARY KEY AUTOINCREMENT,ctcid TEXT ,data_type INTEGER ,threadid BLOB ,data1 TEXT ,data2 TEXT ,data3 TEXT ,data4 TEXT ,data5 TEXT ,data6 TEXT ,data7 TEXT ,data8 BLOB,data9 TEXT ,data10 TEXT ,data11 TEXT ,data12 TEXT ,data13 TEXT ,data14 TEXT ,data15 TEXT ,blob_text TEXT,update_time LONG ,status INTEGER ,is_deleted INTEGER DEFAULT 1)");
        createUserDataV2Table(database);
        database.execSQL("CREATE INDEX index_user_ctc ON userdatav2(ctcid)");
        database.execSQL("CREATE TABLE IF NOT EXISTS settings(key TEXT PRIMARY KEY,value TEXT ,update_time LONG ,is_deleted INTEGER )");
        // createVirtualTable logs rather than throws on failure, so a missing full-text table does
        // not stop creation.
        createVirtualTable("fts_vt_contacts", database);
        createVirtualTable("fts_vt_note_rem", database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Only one of these three full-text steps runs: below 8 both tables are created, 8 to 10
        // drop and recreate fts_vt_contacts with its current columns, and 11 to 17 create
        // fts_vt_note_rem.
        if (oldVersion < 8)
        {
            createVirtualTable("fts_vt_contacts", database);
            createVirtualTable("fts_vt_note_rem", database);
        }
        else if (oldVersion < 11)
        {
            if (dropVirtualTable("fts_vt_contacts", database) == 0)
            {
                createVirtualTable("fts_vt_contacts", database);
            }
            else
            {
                Utilities.log(Log.WARN, "---> PANIC onUpgrade: failed altering virtual table");
            }
        }
        else if (oldVersion < 18)
        {
            Utilities.log(Log.WARN, "---> Creating fts_vt_note_rem as part of migration to new version: " + newVersion);
            createVirtualTable("fts_vt_note_rem", database);
        }
        // Version 9 gets only the new profile_data columns, while versions below 9 get the full
        // table.
        if (oldVersion == 9)
        {
            addProfileDataColumns(database);
        }
        else if (oldVersion < 9)
        {
            createProfileDataTable(database);
        }
        // The remaining steps are independent ifs, so an old file passes every step it needs.
        // Example: from 15 the steps for below 16, 17, 18, 19, 21 and 22 run, adding raw_contacts
        // data9 to data12, is_skipped, connections, fts_vt_note_rem, blocked_list, events and
        // userdatav2.
        if (oldVersion < 11)
        {
            addUserDataColumns(database);
            // userdatav2 is created before migrateReminders queries it; the later step for
            // versions below 22 then does nothing because of IF NOT EXISTS.
            createUserDataV2Table(database);
            migrateReminders(database);
        }
        if (oldVersion < 12)
        {
            addRawContactColumnsA(database);
        }
        if (oldVersion < 13)
        {
            Utilities.log(Log.WARN, "Db migration for adding columns in ctcDATA tble(16-20)");
            addContactDataColumns(database);
        }
        if (oldVersion < 16)
        {
            Utilities.log(Log.WARN, "Db migration adding column in Rwctc table(9-12)");
            addRawContactColumnsB(database);
        }
        if (oldVersion < 16)
        {
            Utilities.log(Log.WARN, "Adding skipped column in RejectMerge table");
            // New files already have is_skipped from onCreate, so this ALTER runs only on upgrade.
            database.execSQL("ALTER TABLE rejected_merge ADD COLUMN is_skipped INTEGER");
        }
        if (oldVersion < 17)
        {
            Utilities.log(Log.WARN, "DB migration for adding CONNECTION table.");
            createConnectionsTable(database);
        }
        if (oldVersion < 19)
        {
            Utilities.log(Log.WARN, "DB migration for adding BLOCKED_LIST table.");
            createBlockedListTable(database);
        }
        if (oldVersion < 21)
        {
            Utilities.log(Log.WARN, "DB migration for adding events table.");
            createEventsTable(database);
        }
        if (oldVersion < 22)
        {
            Utilities.log(Log.WARN, "DB Creating userdataTablev2");
            createUserDataV2Table(database);
        }
    }

    /**
     * Count of type 102 rows; -1 if the query fails.
     */
    public int countType102Rows()
    {
        Cursor cursor = null;
        int rowCount = -1;
        try
        {
            cursor = db.rawQuery("SELECT COUNT(*) FROM userdatav2 WHERE data_type = 102", null);
            if (cursor != null)
            {
                cursor.moveToNext();
                rowCount = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, e.getMessage());
        }
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
        return rowCount;
    }

    /**
     * Inserts with REPLACE, so an existing row with the same xid is swapped for the new values; -1
     * on exception.
     */
    public long insertConnectionOrIgnore(ContentValues val)
    {
        try
        {
            return db.insertWithOnConflict("connections", null, val, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1L;
        }
    }

    /**
     * Type 130 rows of one raw contact.
     */
    public Cursor queryContactDataByRawIdType130(String rawCtcId)
    {
        String sql = "SELECT *  FROM contact_data WHERE rawid = \"" + rawCtcId + "\" AND data_type = \"130\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Mappings of either of two contacts, deleted ones included.
     */
    public Cursor queryBucketRows(String contactId, String childCtc)
    {
        String sql = "SELECT bid,ctcid,is_deleted,key FROM bucket_mapping WHERE (ctcid = \"" + contactId + "\" OR ctcid = \""
                + childCtc + "\")";
        return db.rawQuery(sql, null);
    }

    public void updateContactDataValues(ContentValues vals, String did)
    {
        db.update("contact_data", vals, "did = ?  ", new String[]
                {
                        did
                });
    }

    /**
     * Type 103 rows whose data11 is 1 or 4.
     */
    public Cursor queryRemindersByData11()
    {
        String sql = "SELECT * FROM userdatav2 WHERE data_type = 103 AND (data11 = 1 OR data11 = 4)";
        return db.rawQuery(sql, null);
    }

    /**
     * Data rows of one contact with data13 set.
     */
    public Cursor queryContactDataWithData13(String ctcId)
    {
        String sql = "SELECT * FROM contact_data WHERE ctcid = \"" + ctcId + "\" AND data13 IS NOT NULL ";
        return db.rawQuery(sql, null);
    }

    /**
     * Live type 129 rows where the caller-named column equals value, default entries first.
     */
    public Cursor queryContactDataType129Deleted(String value, String column)
    {
        String sql = "SELECT * FROM contact_data WHERE " + column + " = \"" + value
                + "\"  AND data_type = \"129\"  AND is_deleted = \"1\" ORDER BY is_default DESC";
        return db.rawQuery(sql, null);
    }

    /**
     * Type 103 rows at status 3, soonest data3 first.
     */
    public Cursor queryRemindersActiveOrdered()
    {
        String sql = "SELECT * FROM userdatav2 WHERE data_type = 103 AND status = 3 ORDER BY data3 ASC";
        return db.rawQuery(sql, null);
    }

    /**
     * The number goes through normalizeNumber, the same step queryProfileType129 applies before
     * comparing data1.
     */
    public Cursor queryContactDataByData1Encoded(String phoneNumber)
    {
        String sql = "SELECT ctcid,is_deleted,data3 FROM contact_data WHERE data_type = \"129\" AND data1 =\""
                + Utilities.normalizeNumber(phoneNumber) + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * is_deleted and sourceid of a contact's raw rows in one network.
     */
    public Cursor queryRawContactSource(String ctcId, String nwId)
    {
        String sql = "SELECT is_deleted,sourceid from raw_contacts where ctcid = \"" + ctcId + "\"  AND nwid = \"" + nwId
                + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Type 102 rows with data11 1, data10 set and status other than -1.
     */
    public Cursor queryType102WithData10()
    {
        return db.rawQuery("SELECT * FROM userdatav2 WHERE data_type = 102 AND data11 = 1 AND status != -1 AND data10 IS NOT NULL", null);
    }

    public Cursor queryContactDataType129ByRawId(String rawCtcId)
    {
        String sql = "SELECT * FROM contact_data WHERE rawid = \"" + rawCtcId + "\" AND data_type = \"129\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Moves userdatav2 rows from oldCtcId to contactId and refreshes update_time, unlike
     * replaceCtcidInUserData.
     */
    public void updateUserDataCtcid(String oldCtcId, String contactId)
    {
        ContentValues values = new ContentValues();
        values.put("update_time", Long.valueOf(System.currentTimeMillis()));
        values.put("ctcid", contactId);
        db.update("userdatav2", values, "ctcid =? ", new String[]
                {
                        oldCtcId
                });
    }

    /**
     * Type 102 rows with data10 set and status other than -1.
     */
    public Cursor queryType102WithoutStatus()
    {
        return db.rawQuery("SELECT * FROM userdatav2 WHERE data_type = 102 AND status != -1 AND data10 IS NOT NULL", null);
    }

    /**
     * data3 and is_deleted of a contact's type 129 rows.
     */
    public Cursor queryContactDataDataThree(String ctcId)
    {
        String sql = "SELECT data3, is_deleted FROM contact_data WHERE ctcid = \"" + ctcId + "\" AND data_type = \"129\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Each side is updated separately because a row can hold the old id in ctcid1, ctcid2 or both;
     * only the ctcid1 update refreshes update_time.
     */
    public void updateRejectedMergeCtcid(String oldCtcId, String newCtcId)
    {
        ContentValues values = new ContentValues();
        values.put("update_time", Long.valueOf(System.currentTimeMillis()));
        values.put("ctcid1", newCtcId);
        db.update("rejected_merge", values, "ctcid1 =? ", new String[]
                {
                        oldCtcId
                });
        ContentValues secondValues = new ContentValues();
        secondValues.put("ctcid2", newCtcId);
        db.update("rejected_merge", secondValues, "ctcid2 =? ", new String[]
                {
                        oldCtcId
                });
    }

    /** True while a network's contacts are being imported (its status is 201 until the import ends with 202). */
    public boolean isNetworkImportInProgress()
    {
        Cursor cursor = db.rawQuery("SELECT nwid FROM network WHERE status = 201", null);
        if (cursor == null)
        {
            return false;
        }
        // getCount runs the query, and any network row at status 201 counts.
        boolean inProgress = cursor.getCount() > 0;
        cursor.close();
        return inProgress;
    }

    /**
     * Every network row; null if the query throws.
     */
    public Cursor queryAllNetworks()
    {
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT * FROM network", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in getNetworkTableCursor : " + e.getMessage());
        }
        return cursor;
    }

    public Cursor queryRawContactByRawIdSimple(String rawId)
    {
        String sql = "SELECT * FROM raw_contacts WHERE rawid = \"" + rawId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Live type 131 rows where the caller-named column equals value.
     */
    public Cursor queryContactDataDeletedType131(String value, String column)
    {
        String sql = "SELECT * FROM contact_data WHERE " + column + " = \"" + value
                + "\"  AND is_deleted = \"1\" AND data_type = \"131\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Raw id, contact id, phonebook id and is_deleted of one network's raw contacts.
     */
    public Cursor queryRawContactSummaries(String nwId)
    {
        String sql = "SELECT rawid, ctcid , phonebookid , is_deleted FROM raw_contacts WHERE nwid = \"" + nwId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Live type 132 rows where the caller-named column equals value.
     */
    public Cursor queryPersonNameData(String value, String column)
    {
        String sql = "SELECT * FROM contact_data WHERE " + column + " = \"" + value
                + "\"  AND is_deleted = \"1\" AND data_type = \"132\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Nulls last_sync on every network of type 1001.
     */
    public void clearNetworkLastSyncType1001()
    {
        ContentValues val = new ContentValues();
        val.putNull("last_sync");
        db.update("network", val, "type = ? ", new String[]
                {
                        String.valueOf(1001)
                });
    }

    /**
     * Raw id, contact id and is_deleted of one network's raw contacts.
     */
    public Cursor queryContactsForNetwork(String nwId)
    {
        String sql = "SELECT rawid, ctcid , is_deleted FROM raw_contacts WHERE nwid = \"" + nwId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Live type 133 rows where the caller-named column equals value.
     */
    public Cursor queryContactDetailData(String value, String column)
    {
        String sql = "SELECT * FROM contact_data WHERE " + column + " = \"" + value
                + "\"  AND is_deleted = \"1\" AND data_type = \"133\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Nulls last_sync on every network.
     */
    public void clearAllNetworkLastSync()
    {
        ContentValues val = new ContentValues();
        val.putNull("last_sync");
        db.update("network", val, null, null);
    }

    public Cursor queryProfileType125All()
    {
        return db.rawQuery("SELECT * FROM profile_data WHERE data_type = \"125\"", null);
    }

    /**
     * One-row count of a contact's raw contacts with is_deleted 1.
     */
    public Cursor countDeletedRawContacts(String ctcId)
    {
        String sql = "SELECT COUNT(*) FROM raw_contacts WHERE ctcid = \"" + ctcId + "\" AND is_deleted = \"1\"";
        return db.rawQuery(sql, null);
    }

    /**
     * contact_data rows where the caller-named column equals value, any type, deleted ones
     * included.
     */
    public Cursor queryContactDataByColumn(String value, String column)
    {
        String sql = "SELECT * FROM contact_data WHERE " + column + " = \"" + value + "\"";
        return db.rawQuery(sql, null);
    }

    public Cursor queryContactDataType129Ids()
    {
        return db.rawQuery("SELECT ctcid,is_deleted FROM contact_data WHERE data_type = \"129\"", null);
    }

    /**
     * Name, is_deleted, nwid, rawid and data1 of each raw contact of the contact.
     */
    public Cursor queryRawContactNamesByCtcid(String ctcId)
    {
        String sql = "SELECT name, is_deleted , nwid, rawid, data1 FROM raw_contacts WHERE ctcid = \"" + ctcId + "\"";
        return db.rawQuery(sql, null);
    }

    /**
     * Live type 134 rows where the caller-named column equals value.
     */
    public Cursor queryAliasData(String value, String column)
    {
        String sql = "SELECT * FROM contact_data WHERE " + column + " = \"" + value
                + "\"  AND is_deleted = \"1\" AND data_type = \"134\"";
        return db.rawQuery(sql, null);
    }

    public Cursor queryAllContactDataType129()
    {
        return db.rawQuery("SELECT *  FROM contact_data WHERE data_type = \"129\"", null);
    }

    /**
     * The inner join keeps only raw contacts that have type 129 data for the contact; GROUP BY
     * gives one row per rawid, with is_deleted taken from one of that rawid's data rows.
     */
    public Cursor queryRawContactsJoinedContactData(String ctcId)
    {
        String sql = "SELECT cd.rawid, cd.is_deleted FROM raw_contacts rc inner join contact_data cd on rc.rawid = cd.rawid WHERE cd.ctcid = \""
                + ctcId + "\" AND cd.data_type = 129 group by cd.rawid";
        return db.rawQuery(sql, null);
    }

    /**
     * Live type 135 rows where the caller-named column equals value.
     */
    public Cursor queryIdentifierData(String value, String column)
    {
        String sql = "SELECT * FROM contact_data WHERE " + column + " = \"" + value
                + "\"  AND is_deleted = \"1\" AND data_type = \"135\"";
        return db.rawQuery(sql, null);
    }

    /** The contacts rows of the given contact ids. */
    public Cursor queryRawContactsByCtcid(HashSet<String> ctcIds)
    {
        // An empty set builds IN () and returns no rows.
        String sql = "SELECT * FROM contacts WHERE ctcid IN (" + toSqlInList(ctcIds) + ")";
        return db.rawQuery(sql, null);
    }

    /** The bucket mappings (the contacts) of the given buckets, each with its bucket's key. */
    public Cursor queryBucketsForContacts(HashSet<String> bucketIds)
    {
        String sql = "SELECT bucket_mapping.bid AS bid, bucket_mapping.ctcid AS ctcid, bucket.key AS key, "
                + "bucket_mapping.is_deleted AS is_deleted FROM bucket_mapping JOIN bucket ON bucket.bid = bucket_mapping.bid "
                + "WHERE bucket_mapping.bid IN (" + toSqlInList(bucketIds) + ")";
        return db.rawQuery(sql, null);
    }

    /** Count of the live raw contacts that don't belong to the given (the user's own) contact. */
    public Cursor countRawContactsExcludingNetwork(String selfCtcId)
    {
        // A null selfCtcId is bound as an empty string, so every live row with a null or non-empty
        // ctcid is counted; the id is bound rather than concatenated.
        return db.rawQuery("SELECT COUNT(*) FROM raw_contacts WHERE is_deleted = \"1\" AND (ctcid IS NULL OR ctcid != ?)",
                new String[]{selfCtcId == null ? "" : selfCtcId});
    }

    /** Count of the live contacts other than the given (the user's own) contact. */
    public Cursor countCtcidsExcludingNetwork(String selfCtcId)
    {
        // COUNT(ctcid) skips null ids, and an empty bound id excludes nothing else.
        return db.rawQuery("SELECT COUNT(ctcid) FROM contacts WHERE is_deleted = \"1\" AND ctcid != ?",
                new String[]{selfCtcId == null ? "" : selfCtcId});
    }

    /** Updates the phone rows (data_type 129) of a contact. */
    public int updatePhoneDataByCtcid(String ctcId, ContentValues vals)
    {
        // Affects every type 129 row of the contact and returns the count.
        return db.update("contact_data", vals, "ctcid = ? AND data_type = 129", new String[]{ctcId});
    }

    /** The phone numbers (column 1, data3) stored on a contact's data rows. */
    public Cursor queryAdditionalMobiles(String ctcId)
    {
        // Column 0 is did and column 2 is is_deleted, so callers can tell live numbers from
        // deleted ones.
        return db.rawQuery("SELECT did, data3, is_deleted FROM contact_data WHERE ctcid = ? AND data_type = \"129\"",
                new String[]{ctcId});
    }
}
