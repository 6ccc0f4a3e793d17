package com.velsalin.rolo.sync2;

import android.database.Cursor;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.ui.support.InteractionUtils;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataExporter{
    private ContactDatabase primaryStore = ContactDatabase.getInstance();
    private LogsDatabase secondaryStore = LogsDatabase.getInstance();

    private void addCursorRow(Cursor cur,JSONArray rows, String table){
        if(!shouldExportRow(cur, table))return;
        JSONObject row = new JSONObject();
        for(String column:cur.getColumnNames()){
            if      ( column.equalsIgnoreCase("phonebookid")
                    || column.equalsIgnoreCase("version")
                    || column.equalsIgnoreCase("pb_data_id")
                    || column.equalsIgnoreCase("image_cache")
                    || isPlaceholderColumn(column,table)
                    || isProfileImageColumn2(column, table, cur)
                    || isSkippedRawColumn(column, table)
                    || isExcludedProfileColumn(column, table)
                    || isReqsCountColumn(column,table)
                    || column.equalsIgnoreCase("user_dataid")
                    || (table.equalsIgnoreCase("userdatav2")
                        && column.equalsIgnoreCase("user_dataid"))
                    || (table.equalsIgnoreCase("userdatav2")
                        && column.equalsIgnoreCase("data8")
                        && isBizCardRow(cur))){
                continue;
            }
            int col = cur.getType(cur.getColumnIndex(column));
            try {
                if(col == Cursor.FIELD_TYPE_INTEGER){
                    row.put(column, cur.getLong(cur.getColumnIndex(column)));
                } else if (col == Cursor.FIELD_TYPE_FLOAT){
                    row.put(column, cur.getFloat(cur.getColumnIndex(column)));
                } else if(col == Cursor.FIELD_TYPE_BLOB){
                    row.put(column, cur.getBlob(cur.getColumnIndex(column)));
                } else {
                    row.put(column, cur.getString(cur.getColumnIndex(column)));
                }

            } catch (JSONException e) {
                Utilities.log(5, "Error while fetch columns - "+e.getLocalizedMessage());
                e.printStackTrace();
            }

        }
        addNullAcceptanceColumns(table,row);
        rows.put(row);
    }

    private void exportTable(String table) {
        Cursor cur;
        long lastSyncTime = AppPreferences.getLong2("rolo_sync_time");
        if(table.equalsIgnoreCase("phone_logs")) {
            boolean canPushCallLogs = PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium();
            if (canPushCallLogs) {
                BackupController.getInstance().startBackup(333,null, lastSyncTime);
                BackupController.getInstance().startBackup(222,null, lastSyncTime);
            }
            cur = secondaryStore.queryLogsSince(table, lastSyncTime);
        } else if(table.equalsIgnoreCase("msg_threads")) {
            if(IpMsgManager.getInstance().isBackupEnabled()) {
                cur = secondaryStore.queryLogsSince(table, lastSyncTime);
            } else {
                cur = null;
            }
        } else if(table.equalsIgnoreCase("groups") || table.equalsIgnoreCase("reqs")
                || table.equalsIgnoreCase("resps") || table.equalsIgnoreCase("feedback")){
            cur = secondaryStore.queryLogsSince(table, lastSyncTime);
        } else {
            cur = primaryStore.queryTableUpdatedSince(table, lastSyncTime);
        }
        if(cur != null && cur.getCount() > 0) {

            if(!AppPreferences.getBoolean3("KEY_CAN_SEND_ROLO_CHECK_FLAG")) {
                if (table.equalsIgnoreCase("contacts")
                        || table.equalsIgnoreCase("contact_data")
                        || table.equalsIgnoreCase("raw_contacts")) {

                    AppPreferences.putBoolean("KEY_CAN_SEND_ROLO_CHECK_FLAG", true);
                    Utilities.log(5, "contacts changed so, send rolo check flag enabled");

                }
            }
            if(!AppPreferences.getBoolean3("KEY_CAN_SEND_CONTENT_CHANGE_FLAG")) {
                if (table.equalsIgnoreCase("phone_logs")
                        || table.equalsIgnoreCase("userdatav2")) {

                    AppPreferences.putBoolean("KEY_CAN_SEND_CONTENT_CHANGE_FLAG", true);
                    Utilities.log(5, "userdata or phone log changed so, send data change check flag enabled");

                }
            }
            int pageSize = 1000;
            JSONArray rows = new JSONArray();
            while(cur.moveToNext()) {
                addCursorRow(cur, rows, table);
                if(rows.length() == pageSize){
                    writeChunk(table, rows);
                    rows = new JSONArray();
                }

            }
            if(rows.length() != 0)
                writeChunk(table, rows);

            Utilities.log(5, "Cursor received for "+table+" table with total rows = "+cur.getCount()+" @ Last Sync time = "+lastSyncTime );
        }else {
            Utilities.log(5, "Empty cursor received for "+table+" table ROLO_SYNC_TIME = "+
                    AppPreferences.getLong2("rolo_sync_time") );
        }
        if(cur != null)
            cur.close();
    }

    private void writeChunk(String table, JSONArray rows){
        JSONObject outObject = new JSONObject();
        addUserIdentity(outObject);
        try {
            outObject.put(table, rows);

        } catch (JSONException e) {
            Utilities.log(5, "Error while fetch columns - "+e.getLocalizedMessage());
            e.printStackTrace();
        }
        String fileName = nextExportFileName();
        Utilities.writeImageFile(outObject.toString().getBytes(),Utilities.emptyString()+fileName);
        recordCompletedFile(fileName);
    }

    private void addUserIdentity(JSONObject syncObject){
        try {
            syncObject.put("userid", AppPreferences.getString2("userid"));
            syncObject.put("installid", AppPreferences.getString2("installid"));
        } catch (JSONException e) {
            Utilities.log(5, "Error while update userid & installid - "+e.getLocalizedMessage());
        }
    }

    private boolean isBizCardRow(Cursor cur){

        int dataType = cur.getInt(cur.getColumnIndex("data_type"));
        return (dataType == 103);
    }

    private boolean shouldExportRow(Cursor cur, String table){
        if(table.equalsIgnoreCase("profile_data")){
            String userId = Utilities.getUserId();
            String nektId = cur.getString(cur.getColumnIndex("nekt_id"));
            if(userId != null && nektId != null && !userId.equalsIgnoreCase(nektId)){
                return false;
            }
        }
        if(table.equalsIgnoreCase("phone_logs")){
            int logType = cur.getInt(cur.getColumnIndex("log_type"));
            if(logType == 444 && !IpMsgManager.getInstance().isBackupEnabled()){
                return false;
            }
        }
        if (table.equalsIgnoreCase("userdatav2")) {
            if(ReminderManager.getInstance().hasPayload(cur)){
                return false;
            }
        }
        if(table.equalsIgnoreCase("groups") || table.equalsIgnoreCase("reqs")
                || table.equalsIgnoreCase("resps") || table.equalsIgnoreCase("feedback")){
            return InteractionUtils.isMyUid(table, cur);
        }
        return true;
    }

    public void resetCompletedTableMap() {
        AppPreferences.putString("completedTableMap", "");
    }

    public void exportAll() throws JSONException {

        resetCompletedTableMap();
        deleteExportedFiles();

        for(String table:Constants2.tableNames){
            if(shouldSkipTable(table)){
                Utilities.log(5, "---> Skip pushing connections table");
                continue;
            }
            exportTable(table);
        }
    }

    /**
     * Deletes the export files recorded in the completed table map and clears the map.
     */
    private void deleteExportedFiles(){
        String completedTableMap = AppPreferences.getString2("completedTableMap");

        if(Utilities.isEmpty2(completedTableMap))return;

        try {
            JSONArray mapArray = new JSONArray(completedTableMap);
            for (int i=0; i<mapArray.length(); i++) {
                String fileName = mapArray.getString(i);
                ApplicationNekt.getAppContext().deleteFile(Utilities.emptyString()+fileName);
            }
            AppPreferences.putString("completedTableMap","");
        } catch (JSONException e) {
            Utilities.log(5, "Error while update table map - " + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    private void recordCompletedFile(String fileName){
        String completedTableMap = AppPreferences.getString2("completedTableMap");
        JSONArray mapArray;
        try {
            if (Utilities.isEmpty2(completedTableMap)) {
                mapArray = new JSONArray();
            } else {
                mapArray = new JSONArray(completedTableMap);
            }
            mapArray.put(fileName);
            AppPreferences.putString("completedTableMap", mapArray.toString());
        } catch (JSONException e) {
            Utilities.log(5, "Error while update table map - " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private String nextExportFileName() {
        String completedTableMap = AppPreferences.getString2("completedTableMap");
        if (Utilities.isEmpty2(completedTableMap)) {
            return "export_1.json";
        } else {
            JSONArray mapArray;
            try {
                mapArray = new JSONArray(completedTableMap);
                int order = mapArray.length() + 1;
                return "export_" + order + ".json";
            } catch (JSONException e) {
                Utilities.log(5, "Error while update table map - " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return "";
    }

    private boolean isSkippedRawColumn(String column, String table){
        if(table.equalsIgnoreCase("raw_contacts") && (
            column.equalsIgnoreCase("data8"))){
            return true;
        }
        return false;
    }

    private boolean isPlaceholderColumn(String column, String table){
        if(table.equalsIgnoreCase("contact_data") && (
           column.equalsIgnoreCase("data12")||
           column.equalsIgnoreCase("data13")))
                {
            return true;
        } else if(table.equalsIgnoreCase("raw_contacts") && (
                column.equalsIgnoreCase("data2")||
                column.equalsIgnoreCase("data3"))){
            return true;
        }
        return false;
    }

    private boolean isExcludedProfileColumn(String column, String table){
        if(table.equalsIgnoreCase("profile_data")
                && column.equalsIgnoreCase("data16")){
            return true;
        }
        return false;
    }

    private boolean isReqsCountColumn(String column, String table){
        if(table.equalsIgnoreCase("reqs") && (
               column.equalsIgnoreCase("count")||
               column.equalsIgnoreCase("latest_resp_time"))){
            return true;
        }
        return false;
    }

    private boolean isProfileImageColumn2(String column, String table, Cursor cur){
        if(table.equalsIgnoreCase("profile_data")
                && column.equalsIgnoreCase("data2")) {
            if (cur.getColumnIndex("data_type") != -1) {
                try {
                    int dataType = cur.getInt(cur.getColumnIndex("data_type"));
                    if (dataType == 128) {
                        Utilities.log(5, "Image type in profile table : ignored...");
                        return true;
                    }
                } catch (Exception e) {
                    Utilities.log(5, "isProfileImageColumn() : Error while export - " + table + " - " + e.getLocalizedMessage());
                }
            }
        }
        return false;
    }

    private void addNullAcceptanceColumns(String table, JSONObject row){
        try {
            if(table.equalsIgnoreCase("contacts")){
                if (!row.has("matches")){
                    row.put("matches",JSONObject.NULL);
                    row.put("scores",JSONObject.NULL);
                }
                return;
            }
            else if(table.equalsIgnoreCase("raw_contacts")){
                if(!row.has("data3")){
                    row.put("data3",JSONObject.NULL);
                    row.put("data2", JSONObject.NULL);
                } else if(!row.has("data5")){
                    row.put("data5",JSONObject.NULL);
                    row.put("data6", JSONObject.NULL);
                }
                return;
            } else if(table.equalsIgnoreCase("contact_data")){
                if (!row.has("data13")){
                    row.put("data13",JSONObject.NULL);
                    row.put("data12",JSONObject.NULL);
                }
                return;
            }
            return;
        } catch (JSONException e) {
            Utilities.log(5, "Error while putting NULL to null acceptance column - " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private boolean shouldSkipTable(String table){
        return (Utilities.isEmpty2(table) || table.equals("connections"));
    }
}
