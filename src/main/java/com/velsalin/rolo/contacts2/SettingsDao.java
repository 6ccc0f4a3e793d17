/*
 * Keeps key-value settings in the settings table with soft deletion. Every put goes through
 * upsertSetting, which updates the row for the key and inserts one only when no row matched;
 * deleteSetting sets is_deleted to 2 instead of removing the row. Writers wrap the upsert in their
 * own transaction unless the caller says one is already open, and readers return the first
 * matching row's value or a default.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;

public class SettingsDao {

    protected SettingsDao() {
    }

    private static SettingsDao instance;

    private static ContactDatabase dbHelper;

    public static SettingsDao getInstance() {
        if (instance == null) {
            instance = new SettingsDao();
        }
        if (dbHelper == null) {
            dbHelper = ContactDatabase.getInstance();
        }
        return instance;
    }


    /**
     * Writing is_deleted 1 also revives a key that deleteSetting marked 2. The key goes into
     * values only for the insert, because the update already matches on it.
     */
    private void upsertSetting(final String key, ContentValues values) {
        values.put("update_time", System.currentTimeMillis());
        values.put("is_deleted", 1);
        int count = dbHelper.updateSettingsByKey(key, values);
        if (count == 0) {
            values.put("key", key);
            dbHelper.insertRow("settings", values);
        }
    }

    public void deleteSetting(String key) {
        ContentValues values = new ContentValues();
        values.put("update_time", System.currentTimeMillis());
        values.put("is_deleted", 2);
        dbHelper.updateSettingsByKey(key, values);
    }

    public void putInt(String key, int value) {
        putIntWithSync(key, value, false);
    }

    /**
     * Pass transMerged true when the caller already holds a transaction, so no begin or commit
     * happens here; putLongWithSync and putStringWithSync follow the same rule.
     */
    public void putIntWithSync(final String key, final int value, boolean transMerged) {
        if (!transMerged) {
            ContactDatabase.getInstance().beginTransactionSafely();
        }
        ContentValues values = new ContentValues();
        values.put("value", value);
        upsertSetting(key, values);
        if (!transMerged) {
            ContactDatabase.getInstance().commitTransaction();
        }
    }


    public void putLongWithSync(final String key, final long value, boolean transMerged) {
        if (!transMerged) {
            ContactDatabase.getInstance().beginTransactionSafely();
        }
        ContentValues values = new ContentValues();
        values.put("value", value);
        upsertSetting(key, values);
        if (!transMerged) {
            ContactDatabase.getInstance().commitTransaction();
        }
    }

    public void putString(String key, String value) {
        putStringWithSync(key, value, false);
    }

    public void putStringWithSync(final String key, String value, boolean transMerged) {
        if (!transMerged) {
            ContactDatabase.getInstance().beginTransactionSafely();
        }
        ContentValues values = new ContentValues();
        values.put("value", value);
        upsertSetting(key, values);
        if (!transMerged) {
            ContactDatabase.getInstance().commitTransaction();
        }
    }

    public int getInt(String key) {
        return getIntOrDefault(key, 0);
    }

    /**
     * Returns defaultValue for a null cursor or no row; a stored NULL value reads as 0 through
     * getInt.
     */
    public int getIntOrDefault(String key, int defaultValue) {
        int value = defaultValue;
        Cursor c = dbHelper.querySettingsByKey(key);
        if (c != null && c.moveToNext()) {
            value = c.getInt(c.getColumnIndex("value"));
        }
        if (c != null) {
            c.close();
        }
        return value;
    }

    /**
     * Only the first matching row is read; a null cursor or no row yields defaultValue.
     */
    public String getStringOrDefault(String key, String defaultValue) {
        String value = defaultValue;
        Cursor c = dbHelper.querySettingsByKey(key);
        if (c != null && c.moveToNext()) {
            value = c.getString(c.getColumnIndex("value"));
        }
        if (c != null) {
            c.close();
        }
        return value;
    }

    public String getString(String key) {
        return getStringOrDefault(key, null);
    }
}
