package com.velsalin.rolo.sync2;

import android.content.ContentValues;

import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseImporter {
    private ContactDatabase primaryStore;
    private LogsDatabase secondaryStore;

    public DatabaseImporter() {
        primaryStore = ContactDatabase.getInstance();
        secondaryStore = LogsDatabase.getInstance();
    }

    private String idColumnFor(String table) {
        if (table.equalsIgnoreCase("network"))            return "nwid";
        if (table.equalsIgnoreCase("contacts"))           return "ctcid";
        if (table.equalsIgnoreCase("contact_data"))       return "did";
        if (table.equalsIgnoreCase("bucket"))             return "bid";
        if (table.equalsIgnoreCase("bucket_mapping"))     return "bmid";
        if (table.equalsIgnoreCase("possible_matches"))   return "match_id";
        if (table.equalsIgnoreCase("raw_contacts"))       return "rawid";
        if (table.equalsIgnoreCase("rejected_merge"))     return "rid";
        if (table.equalsIgnoreCase("userdatav2"))         return "user_datakey";
        if (table.equalsIgnoreCase("userdata"))           return "user_dataid";
        if (table.equalsIgnoreCase("phone_logs"))         return "call_logid";
        if (table.equalsIgnoreCase("known_keywords"))     return "tag_name";
        if (table.equalsIgnoreCase("settings"))           return "key";
        if (table.equalsIgnoreCase("profile_data"))       return "pdid";
        if (table.equalsIgnoreCase("connections"))        return "xid";
        if (table.equalsIgnoreCase("blocked_list"))       return "number";
        if (table.equalsIgnoreCase("groups"))        return "gid";
        if (table.equalsIgnoreCase("reqs"))        return "qid";
        if (table.equalsIgnoreCase("resps"))        return "resp_id";
        if (table.equalsIgnoreCase("feedback"))        return "id";
        return "*";
    }

    private boolean isEligibleToInsert2(String table,String column, JSONObject row){

        if(table.equalsIgnoreCase("profile_data") &&
                column.equalsIgnoreCase("data2")){
            if(row.has("data_type")){
                try {
                    int dataType = row.getInt("data_type");
                    if(dataType == 128){
                        Utilities.log(5, "Image type in profile table : ignored...");
                        return false;
                    }
                } catch (JSONException e) {
                    Utilities.log(5, "isEligibleToInsert() : Error while import - "+table+" - "+e.getLocalizedMessage() );
                }
            }
        }else if(table.equalsIgnoreCase("userdatav2") &&
                column.equalsIgnoreCase("user_dataid")){
            return false;
        }   else if(table.equalsIgnoreCase("userdata") &&
                AppPreferences.getBoolean3("KEY_IS_USERDATA_MIGRATED_V2")){
            return false;
        }   else if(table.equalsIgnoreCase("userdatav2") &&
                column.equalsIgnoreCase("data2")){
            if(row.has("data_type")){
                try {
                    int dataType = row.getInt("data_type");
                    if(dataType == 101){
                        Utilities.log(5, "Image type in userdata table - biz card: ignored...");
                        return false;
                    }
                } catch (JSONException e) {
                    Utilities.log(5, "isEligibleToInsert() : Error while import - "+table+" - "+e.getLocalizedMessage() );
                }
            }
        }

        return true;
    }

    private ArrayList<ContentValues> toContentValues(String table, JSONArray result){
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        try {
            for(int i=0;i<result.length();i++){

                JSONObject row = result.getJSONObject(i);
                ContentValues value = new ContentValues();
                Iterator<String> keysItr = row.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    if(!isEligibleToInsert2(table,key, row)) {
                        continue;
                    }

                    try {
                        if(row.isNull(key)){
                            value.putNull(key);
                        } else {
                            String triple = row.getString(key);
                            value.put(key, triple);
                        }

                    } catch (JSONException e) {
                        Utilities.log(5, "Error while import - "+table+" - "+e.getLocalizedMessage() );
                    }
                }
                values.add(value);
            }
        } catch (JSONException e) {
            Utilities.log(5, "Error while import db - "+e.getLocalizedMessage() );
        }
        return values;
    }

    public void importTable(String table, JSONArray result){
        ArrayList<ContentValues> values = toContentValues(table, result);
        String idColumn = idColumnFor(table);
        if(table.equalsIgnoreCase("phone_logs")){
            secondaryStore.upsertRows(table, values, idColumn);
            AppPreferences.putLong("downloadedTimestampForRestore",System.currentTimeMillis());
        } else if(table.equalsIgnoreCase("msg_threads") || table.equalsIgnoreCase("groups")
                || table.equalsIgnoreCase("reqs") || table.equalsIgnoreCase("resps")
                || table.equalsIgnoreCase("feedback")){

            secondaryStore.upsertRows(table, values, idColumn);

        } else {
            primaryStore.insertOrUpdateRows(table,values,idColumn);
        }
        Utilities.log(5, "---> import to "+table+" - successful");
    }
}
