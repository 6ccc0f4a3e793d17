package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.ipmsg.IpMessage;
import com.velsalin.rolo.ipmsg.IpMessageRecord;
import com.velsalin.rolo.model.SessionStats;
import com.velsalin.rolo.request.RequestParams;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class db2 extends SQLiteOpenHelper {
    private static db2 instance;
    private AccessMode mode = AccessMode.WRITE;
    private SQLiteDatabase db;

    private db2() {
        super(ApplicationNekt.getAppContext(), "nektappLogsDB", null, 22);
        setMode(mode);
    }

    public static db2 getInstance() {
        if(instance == null){
            synchronized (db2.class){
                if(instance == null){
                    instance = new db2();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS phone_logs(" +
                "call_logid INTEGER PRIMARY KEY AUTOINCREMENT," +
                " rawid TEXT," +
                " log_type INTEGER," +
                " data1 TEXT," +
                " data2 TEXT," +
                " data3 TEXT," +
                " data4 TEXT," +
                " data5 TEXT," +
                " data6 TEXT," +
                " data7 TEXT," +
                " data8 BLOB," +
                " blob_text TEXT," +
                " update_time LONG, " +
                "installid TEXT, " +
                "is_deleted INTEGER" +
                ")";

        db.execSQL(sql);
        createMsgThreadsTable(db);
        createVirtualTable("vt_msg", db);
        createInteractionTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 14) {
            createMsgThreadsTable(db);
        }
        if (oldVersion < 15) {
            createVirtualTable("vt_msg", db);
        }
        createInteractionTables(db);
    }

    private void createVirtualTable(String name, SQLiteDatabase db) {
        String cmd = "CREATE VIRTUAL TABLE IF NOT EXISTS " + name + " USING fts4 " +
                "(msg_id, msg_thread_id, msg_address, msg_body, msg_date)";
        try {
            db.execSQL(cmd);
        } catch (SQLException e) {
            Utilities.log(Log.WARN, "---> PANIC unable to create virtual table " + name);
            return;
        }
        Utilities.log(Log.WARN, "---> IP MSG VT: " + name + " created or already exists");
    }

    private ContentValues toContentValues(IpMessage message) {
        ContentValues cv = new ContentValues();
        cv.put("msg_id", message.getMessageId());
        cv.put("msg_thread_id", message.getThreadId());
        cv.put("msg_address", message.getAddress());
        cv.put("msg_body", message.getBody());
        cv.put("msg_date", Long.valueOf(message.getDate()));
        return cv;
    }

    public void createMsgThreadsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS msg_threads(" +
                "thread_id TEXT," +
                " count INTEGER," +
                " snippet TEXT," +
                " address TEXT," +
                " norm_address TEXT," +
                " date LONG," +
                " data1 TEXT," +
                " data2 TEXT," +
                " data3 TEXT," +
                " data4 TEXT," +
                " data5 TEXT," +
                " update_time LONG, " +
                "blob_text TEXT" +
                ")");
    }

    public int deletePhoneLogs(String phoneNumber, String category) {
        return db.delete("phone_logs", "data5 = ? " + " AND log_type = ? AND data1 = ? ",
                new String[]{phoneNumber, String.valueOf(444), category});
    }

    public int insertPhoneLogs(ContentValues[] values) {
        int count = 0;
        if (values.length == 0) return 0;
        long l;
        beginBatch();
        for (ContentValues value : values) {
            if (value == null) {
                count++;
                continue;
            }
            l = db.insert("phone_logs", null, value);
            if (l <= 0) {
                Utilities.log(Log.WARN, "Failed to insert on phoneLogs table = " + l);
            }
        }
        count = values.length - count;
        endBatch();
        return count;
    }

    public long insertRow(String tableName, ContentValues values) {
        return db.insert(tableName, null, values);
    }

    public Cursor queryThreadsByDate(long date) {

        String cmd = "SELECT * FROM msg_threads WHERE date" +
                ((date > 0) ? " < " : " > ") + date + " ORDER BY date DESC " +
                "LIMIT " + Utilities.getMmsSmsPageSize(date);
        return db.rawQuery(cmd, null);
    }

    public Cursor countDeletedLogsAfter(IpMessageRecord ipRecord, Long time) {
        String sql = "SELECT COUNT(*) FROM phone_logs WHERE " +
                "log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data1 = ?" +
                " AND data4 > " + time;

        return db.rawQuery(sql, new String[]{ipRecord.getMessageId()});

    }

    public Cursor queryThreadByAddress(String normAddress) {
        String cmd = "SELECT * FROM msg_threads WHERE norm_address = ?";
        return db.rawQuery(cmd, new String[]{normAddress});
    }

    public int updateThreads(ContentValues cv) {
        int rows =  db.update("msg_threads", cv, null, null);
        return rows;
    }

    public int updateThreadById(ContentValues values, String address) {
        return db.update("msg_threads",  values, "thread_id = ? ",
                new String[] { address }
        );
    }

    public int deleteThread(String address) {
        return db.delete("msg_threads", "thread_id = ? ",
                new String[] { address }
        );
    }

    public Cursor queryLogsByType(String query, int type) {

        String cmd = "SELECT * FROM phone_logs WHERE ";
        String[] args = null;

        if (!Utilities.isEmpty2(query)) {
            cmd = "SELECT * FROM phone_logs WHERE data1 like ? AND ";
            args = new String[]{"%" + query + "%"};
        }
        if (type == 10) {
            cmd = cmd + "(log_type = 654";
            cmd += " OR log_type = 554)";
        } else {
            cmd += "log_type = " + type;
        }
        cmd += " ORDER BY data3 DESC";
        return db.rawQuery(cmd, args);
    }


    public int updateLogsByData1AndData2(ContentValues values, String phoneNumber) {
        return db.update("phone_logs", values, "data1 = ? " +
                        " AND log_type = ? AND data2 = ? ",
                new String[]{phoneNumber, String.valueOf(444),
                        String.valueOf(50)}
        );
    }

    public Cursor queryLogsSince(String tableName, long updateTime) {
        String sql;
        if ("phone_logs".equalsIgnoreCase(tableName)) {
            sql = "SELECT * FROM " + tableName + " WHERE update_time > " + updateTime +
                    " AND log_type != 654 AND log_type != 554";
        } else {
            sql = "SELECT * FROM " + tableName + " WHERE update_time > " + updateTime;
        }

        return db.rawQuery(sql, null);
    }

    public Cursor queryDeletedLogs(String address, long updateTime,
                                   boolean msgApp) {

        String sql = "SELECT * FROM phone_logs WHERE data4 > " + updateTime +
                " AND is_deleted = \"1\" AND log_type = \"444\"" +
                " AND (" + address + ") ORDER BY data4 DESC";

        return db.rawQuery((msgApp ? sql + " LIMIT 10" : sql), null);


    }

        public int updateIpLogs(ContentValues cv) {
            return db.update("phone_logs", cv, "log_type = ? ",
                    new String[]{String.valueOf(444)}
            );
        }

        public int updateLogsByData5(ContentValues cv, String category) {
           return db.update("phone_logs", cv, "data5 = ? "
                        + " AND log_type = ? ",
                   new String[]{category,
                           String.valueOf(444)}
                );
        }

        public int updateLogsByData1(ContentValues values, String address) {
            return db.update("phone_logs", values, "data1 = ? AND log_type = ? ",
                    new String[]{address, "444"}
            );
        }

        public void beginBatch() {
            db.beginTransactionNonExclusive();
        }

        public void endBatch() {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        public Cursor queryDeletedLogsPage(String address,
                                       RequestParams requestParams, long threadDate) {

        String cmd = "SELECT * FROM phone_logs WHERE data4 < " + requestParams.getLast() +
                " AND data4 >= " + threadDate +
                " AND is_deleted = \"1\" AND log_type = \"444\"" +
                " AND data1 = ?" +
                " ORDER BY data4 DESC LIMIT " + requestParams.getPageSize();

        return db.rawQuery(cmd, new String[]{address});

    }

    public Cursor queryDeletedLogsBefore(String address, SessionStats numbersStats) {
        String str = (numbersStats.getStartTime() > 0) ? " < " : " > ";
        String cmd = "SELECT * FROM phone_logs WHERE data4" + str +
                numbersStats.getStartTime() +
                " AND is_deleted = \"1\" AND log_type = \"444\"" +
                " AND (" + address + ") ORDER BY data4 DESC LIMIT 15";
        return db.rawQuery(cmd, null);
    }

    public Cursor queryDeletedLogsByData5(String category) {

        String sql = "SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data5 = ?";
        return db.rawQuery(sql, new String[]{category});
    }

    public Cursor queryLatestDeletedLog(String number) {

        String cmd = "SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data1 = ? ORDER BY data4 DESC LIMIT 1";
        return db.rawQuery(cmd, new String[]{number});
    }

    public Cursor queryResponses(String queryId) {

        if (Utilities.isEmpty2(queryId)) {
            return null;
        }
        String selection = " WHERE qid = ?";
        String cmd = "SELECT * FROM resps" + selection + " ORDER BY update_time ASC ";
        return db.rawQuery(cmd, new String[]{queryId});
    }

    public Cursor queryTableSince(String tableName, Long updateTime) {
        return db.rawQuery("SELECT * FROM " + tableName
                + ((updateTime != null) ? " WHERE update_time > " + updateTime : ""), null);
    }

    public void insertVtMessages(ArrayList<IpMessage> messages) {
        beginBatch();
        for (IpMessage message : messages) {
            ContentValues cv = toContentValues(message);
            try {
                db.insert("vt_msg", null, cv);
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(Log.WARN, "---> VT: IP Msg bulk insert failed  : " + e.getMessage());
            }
        }
        endBatch();
    }

    public void insertVtMessage(IpMessage message) {
        ContentValues cv = toContentValues(message);
        try {
            long l = db.insert("vt_msg", null, cv);
            Utilities.log(Log.WARN, "### VT IP Msg entry: " + l);
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "---> VT: IP Msg insert failed  : " + e.getMessage());
        }
    }

    public void deleteConversation(String number) {

            int i1 = db.delete("msg_threads", "thread_id = ? ",
                    new String[]{number});
            int i2 = db.delete("phone_logs", "data1 = ? " +
                            " AND log_type = ? ",
                    new String[]{number, String.valueOf(444)}
            );

            int i3 = db.delete("vt_msg", "msg_thread_id = ? ",
                    new String[]{number});;
            Utilities.log(Log.WARN, number + " is deleted from IP Msg conversations :" + i1 + "|logs: " + i2 + "|vt: " + i3);
    }

    public void deleteVtMessage(String msgId, String threadId) {

        int i1 = db.delete("vt_msg", "msg_id = ? "
                        + " AND msg_thread_id = ? ",
                new String[]{msgId, threadId}
        );
        Utilities.log(Log.WARN, "### VT IP Msg deleted rows: " + i1);
    }

    public Cursor queryDeletedLogsType50() {
        String sql = "SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data2 = \"50\" ORDER BY data4 DESC";
        return db.rawQuery(sql, null);
    }

    public Cursor queryDeletedLogsType10() {
        String sql = "SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\" AND data2 = \"10\"";
        return db.rawQuery(sql, null);
    }

    public Cursor queryType333Logs() {
        return db.rawQuery("SELECT * FROM phone_logs WHERE log_type = 333", null);
    }

    public Cursor queryType222Logs() {
        return db.rawQuery("SELECT * FROM phone_logs WHERE log_type = 222", null);
    }

    public Cursor queryDeletedIpLogs() {
        return db.rawQuery("SELECT * FROM phone_logs WHERE log_type = \"444\"" +
                " AND is_deleted = \"1\"", null);
    }

    public Cursor queryAllThreads() {
        return db.rawQuery("SELECT * FROM msg_threads", null);
    }

    public long queryMaxUpdateTime(int logType) {
        Cursor c;
        String sql = "SELECT MAX(update_time) " +
                " FROM phone_logs WHERE log_type = "  + logType;
        long l = 0;
        try {
            c = db.rawQuery(sql, null);
            if (c != null && c.getCount() != 0) {
                c.moveToNext();
                l = c.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        if (c != null && !c.isClosed())
            c.close();
        return l;

    }
    public Cursor queryThreadById(String threadId) {

        String cmd = "SELECT * FROM msg_threads WHERE thread_id = ?";
        return db.rawQuery(cmd, new String[]{threadId});
    }

    public Cursor queryLogsAfter(long time) {
        String sql = "SELECT * FROM phone_logs WHERE data4 > " + time + " AND log_type = " +
                444 + " ORDER BY data4 ASC";
        return db.rawQuery(sql, null);
    }

    public Cursor queryAllReqs() {
        return db.rawQuery("SELECT * FROM reqs", null);
    }

    public void reopenReadable() {

        if (db.isOpen()) return;

        mode = AccessMode.READ;
        setMode(mode);
    }

    public Cursor queryThreadsAfter(long time) {
        String cmd = "SELECT * FROM msg_threads WHERE date"
                + " > " + time + " ORDER BY date DESC ";

        return db.rawQuery(cmd, null);
    }

    public void setMode(AccessMode mode) {
        switch (mode) {
            case READ:
                db = getReadableDatabase();
                db.enableWriteAheadLogging();
                break;
            case WRITE:
                db = getWritableDatabase();
                db.enableWriteAheadLogging();
                break;
            default:
                break;
        }
    }

    public void upsertRows(String tableName, ArrayList<ContentValues> rows, String selection) {
        instance.beginBatch();
        for (ContentValues row : rows) {
            try {
                db.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_FAIL);
            } catch (SQLiteConstraintException e) {
                db.update(tableName, row, selection + " = ?",
                        new String[] {row.getAsString(selection)});
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(5, "Exception in "
                        + tableName + " : " + e.getMessage());
            }
        }
        instance.endBatch();
    }

    public Cursor searchVtMessages(String query, int type) {

        query = Utilities.sanitizeAlphanumeric(query);

        // Multi-word queries are matched as terms near each other
        String selection = null;
        if (type == 10) {
            selection = "\"" + ((query.split(" ").length > 1) ? query.replaceAll(" ", " NEAR ") : query) + "*\"";
        }

        String cmd = "SELECT " +
                " offsets(vt_msg)," +
                " msg_id" +
                " , msg_thread_id" +
                " , msg_address" +
                " , msg_body" +
                " , msg_date" +
                " FROM vt_msg" +
                " WHERE msg_body MATCH " + selection;


        return db.rawQuery(cmd, null);
    }

    public int deleteLogsByType(int type) {
        int count = -1;
        String cmd = "DELETE FROM phone_logs WHERE log_type = " + "\"" + type + "\"";
        try {
            // The statement runs when the cursor is first stepped by getCount()
            Cursor cursor = db.rawQuery(cmd, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.moveToNext();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  count;
    }

    public void createInteractionTables(SQLiteDatabase db) {

        boolean status = false;
        try {
            String cmd;

            Utilities.logLine("createConnInteractionTables: creating reqs");
            cmd = "CREATE TABLE IF NOT EXISTS reqs(qid TEXT PRIMARY KEY, q_text TEXT," +
                    "creator_uid TEXT, gid TEXT, attachment TEXT ," +
                    "attach_type INTEGER, status INTEGER DEFAULT 1, " +
                    "is_deleted INTEGER DEFAULT 1, priority INTEGER DEFAULT 3, " +
                    "creation_time LONG, update_time LONG, mod_summary " +
                    "INTEGER DEFAULT 1, latest_resp_id TEXT, " +
                    "latest_resp_uid TEXT, latest_resp_uuid TEXT," +
                    " latest_resp_time LONG, latest_resp_snippet TEXT," +
                    " count INTEGER, linked_qid TEXT, " +
                    "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT," +
                    " blob_text BLOB )";
            db.execSQL(cmd);

            Utilities.logLine("createConnInteractionTables: creating groups");
            cmd = "CREATE TABLE IF NOT EXISTS groups(gid TEXT PRIMARY KEY, name TEXT, " +
                    "creator_uid TEXT, members TEXT, creation_time LONG, " +
                    "update_time LONG, mod_summary INTEGER DEFAULT 1, is_deleted INTEGER DEFAULT 1, " +
                    "gtype INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT," +
                    " data5 TEXT, blob_text BLOB )";
            db.execSQL(cmd);

            Utilities.logLine("createConnInteractionTables: creating resps");
            cmd = "CREATE TABLE IF NOT EXISTS resps(resp_id TEXT PRIMARY KEY, qid TEXT, " +
                    "creator_uid TEXT, resp_name TEXT, reply_all INTEGER, gid TEXT, send_to TEXT, " +
                    "resp_text TEXT, attachment TEXT,attach_type INTEGER, sent LONG, " +
                    "update_time LONG, mod_summary INTEGER DEFAULT 1, up_votes INTEGER, " +
                    "down_votes INTEGER, thanks INTEGER, is_deleted INTEGER DEFAULT 1, " +
                    "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, blob_text BLOB )";
            db.execSQL(cmd);

            Utilities.logLine("createConnInteractionTables: creating feedback");
            cmd = "CREATE TABLE IF NOT EXISTS feedback(id TEXT PRIMARY KEY, creator_uid TEXT, " +
                    "recipient TEXT, qid TEXT, resp_id TEXT, vote INTEGER, thanks INTEGER, " +
                    "update_time LONG, mod_summary INTEGER DEFAULT 1, data1 TEXT, " +
                    "data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, blob_text BLOB )";
            db.execSQL(cmd);
            status = true;

        } catch (Exception e) {
            Utilities.logPanic("createInteractionTables exception: " + e.toString());
        }
        if (status) Utilities.logSuccess("createInteractionTables: tables created.");
    }

    public long insertReq(ContentValues cv) {
        try {
            return db.insertWithOnConflict("reqs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public long insertResp(ContentValues cv) {
        try {
            return db.insertWithOnConflict("resps", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public long insertGroup(ContentValues cv) {
        try {
            return db.insertWithOnConflict("groups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Utilities.logPanic("LogsDBHelper.insertGrp exception: ");
            e.printStackTrace();
        }
        return -1;
    }

    public int updateReq(String qid, ContentValues cv) {

        String selection = "qid = ?";
        String[] selectionArgs = {qid};

        return db.update("reqs", cv, selection, selectionArgs);
    }

    public void closeDatabase() {

        db.close();
    }


}
