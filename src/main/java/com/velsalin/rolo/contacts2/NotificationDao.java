/*
 * Stores notification payloads in the shared user-data table and reads them back. saveNotification
 * maps a payload onto generic columns, retires older rows of the sync or app-update type, inserts
 * the row, downloads up to two images, rewrites the row with their paths, then shows a
 * notification and tells listeners. Reads go through readNotification, which maps the same columns
 * back and lets the push helper parse the stored JSON. getNotifications appends a sync-failed
 * entry built from preferences and remote config. dbHelper is a static field filled lazily by
 * getInstance, which must run before any instance method.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.pushdata.NotificationHelper;
import com.velsalin.rolo.model.MediaItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.ui.support.NotificationPayload;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class NotificationDao {
    private static NotificationDao instance;
    private static ContactDatabase dbHelper;

    public static NotificationDao getInstance() {
        if (instance == null)
            instance = new NotificationDao();
        if (dbHelper == null)
            dbHelper = ContactDatabase.getInstance();
        return instance;
    }

    /**
     * Returns the helper's updated-row count for the row with this user_dataid; saveNotification
     * treats a value above 0 as success.
     */
    public int updateNotification(ContentValues values, long id) {
        return dbHelper.updateUserDataRowById(id, values);
    }

    /**
     * Returns the new row id from the helper; saveNotification treats only a value above 0 as a
     * stored row.
     */
    public long insertNotification(ContentValues values) {
        return dbHelper.insertUserDataKeyed(values);
    }

    public long saveNotification(final NotificationPayload info) {
        ContentValues values = new ContentValues();
        values.put("data_type", info.getVersion());

        values.put("data2", info.getType());
        values.put("data3", System.currentTimeMillis()); //Created time
        values.put("blob_text", info.getRawJson());
        values.put("status", info.getCode());
        values.put("update_time", System.currentTimeMillis());
        values.put("data4", info.getSubtitle());
        values.put("data5", info.getLink());
        values.put("data7", info.getActionText());
        values.put("data9", info.getChannel());
        values.put("data10", info.getIconUrl());

        //For app update and sync notifications only the latest one is kept:
        //previously saved rows of the same type are marked as deleted.
        if (info.getType() == 101
                || info.getType() == 102) {
            // This runs before the insert, so the row added below is never among the earlier rows
            // of type 101 or 102 being retired.
            markPreviousRowsDeleted(info.getType());
        }

        long id = NotificationDao.getInstance().insertNotification(values);
        Utilities.log(5,
                "Notification added. Id - " + id);

        // A non-positive id means the insert failed; then no images are fetched, nothing is shown
        // and that id is returned as is.
        if (id > 0) {
            info.setId(id);
            // copyImages may add data6 and data8 to the same values, so the update below rewrites
            // the whole row including any image paths; the id is set on info first so later users
            // of info see the stored id.
            copyImages(values, info);
            if (NotificationDao.getInstance().updateNotification(values, id) > 0)
                Utilities.log(5,
                        "Image updated in notification id - " + id);
            else
                Utilities.log(5,
                        "Failed to update Image in notification id - " + id);

            // Payloads already marked read are stored but not passed to NotificationHelper for
            // display.
            if (!info.isRead())
                NotificationHelper.getInstance().showNotification(info,
                        ApplicationNekt.getAppContext());

            // Listeners are told about every successful insert, read or not.
            com.velsalin.rolo.Notifications.NotificationHelper.getInstance().notifyReminderListeners();
        }
        return id;
    }

    /**
     * Downloads up to two images into files named from the subtitle: the URL in getLink is saved
     * at 600 by 300 into data6 and info's image, the URL in getActionText at 72 by 72 into data8
     * and info's extra. A null file URI or failed copy leaves values and info unchanged; e.g.
     * subtitle "A" gives notification-_-A.png and notification_large-_-A.png.
     */
    private void copyImages(ContentValues values, NotificationPayload info) {
        if (!Utilities.isEmpty2(info.getLink())) {
            String fileName = "notification-_-" + info.getSubtitle() + ".png";
            android.net.Uri fileUri = FileManager.getInstance().createImageFileUri(fileName);

            if (fileUri != null) {
                boolean copy = ImageUtils.saveImageToFile(info.getLink(),
                        fileUri.getPath(), 600, 300);

                if (copy) {
                    values.put("data6", fileUri.getPath());
                    info.setImage(fileUri.getPath());
                    Utilities.log(5, "Image copied Success");
                } else {
                    Utilities.log(5, "Image not copied URL is - " + info.getLink());
                }
            }
        }

        if (!Utilities.isEmpty2(info.getActionText())) {
            String fileName = "notification_large-_-" + info.getSubtitle() + ".png";
            Uri fileUri = FileManager.getInstance().createImageFileUri(fileName);

            if (fileUri != null) {
                boolean copy = ImageUtils.saveImageToFile(info.getActionText(),
                        fileUri.getPath(), 72, 72);

                if (copy) {
                    values.put("data8", fileUri.getPath());
                    info.setExtra(fileUri.getPath());
                    Utilities.log(5, "Large image copied Success");
                } else {
                    Utilities.log(5, "Image not copied URL is - " + info.getActionText());
                }
            }
        }
    }

    /**
     * Maps one cursor row to a payload using the columns saveNotification writes: data3 goes into
     * expiry, data_type into version and status into code, and the id is read as an int then
     * widened. Parsing blob_text last lets the helper fill further fields of this same payload
     * from the raw JSON.
     */
    private NotificationPayload readNotification(Cursor cursor) {
        NotificationPayload payload = new NotificationPayload();
        payload.setId((long) cursor.getInt(cursor.getColumnIndex("user_dataid")));
        payload.setType(cursor.getInt(cursor.getColumnIndex("data2")));
        payload.setExpiry(cursor.getLong(cursor.getColumnIndex("data3")));
        payload.setTimestamp(cursor.getLong(cursor.getColumnIndex("update_time")));
        payload.setVersion(cursor.getInt(cursor.getColumnIndex("data_type")));
        payload.setCode(cursor.getInt(cursor.getColumnIndex("status")));
        payload.setRawJson(cursor.getString(cursor.getColumnIndex("blob_text")));
        payload.setChannel(cursor.getString(cursor.getColumnIndex("data9")));
        payload.setIconUrl(cursor.getString(cursor.getColumnIndex("data10")));
        payload.setSubtitle(cursor.getString(cursor.getColumnIndex("data4")));
        payload.setLink(cursor.getString(cursor.getColumnIndex("data5")));
        payload.setImage(cursor.getString(cursor.getColumnIndex("data6")));
        payload.setActionText(cursor.getString(cursor.getColumnIndex("data7")));
        payload.setExtra(cursor.getString(cursor.getColumnIndex("data8")));
        NotificationHelper.getInstance().parseNotificationData(payload.getRawJson(), payload);
        return payload;
    }

    /**
     * Builds MediaItems from the rows of queryUserData104Active for the given flag: user_dataid
     * goes into type, data_type into size, status into index and blob_text into path. moveToFirst
     * guards the do-while so an empty cursor adds nothing.
     */
    public ArrayList<MediaItem> getPendingItems(final boolean enable) {
        ArrayList<MediaItem> items = new ArrayList();
        Cursor cursor = dbHelper.queryUserData104Active(enable);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MediaItem item = new MediaItem();
                item.setType(cursor.getInt(cursor.getColumnIndex("user_dataid")));
                item.setName(cursor.getString(cursor.getColumnIndex("data1")));
                item.setFlags(cursor.getInt(cursor.getColumnIndex("data2")));
                item.setTimestamp(cursor.getLong(cursor.getColumnIndex("data3")));
                item.setDuration(cursor.getLong(cursor.getColumnIndex("update_time")));
                item.setSize(cursor.getInt(cursor.getColumnIndex("data_type")));
                item.setIndex(cursor.getInt(cursor.getColumnIndex("status")));
                item.setPath(cursor.getString(cursor.getColumnIndex("blob_text")));
                items.add(item);
            } while (cursor.moveToNext());
        }

        // Closed outside the loop guard because an empty but non-null cursor still needs closing.
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Sets status 200 and a fresh update_time on the rows updateUserDataByFlag matches for this
     * key; true when at least one row changed.
     */
    public boolean markSent(final int key) {
        ContentValues values = new ContentValues();
        values.put("status", 200);
        values.put("update_time", System.currentTimeMillis());
        return dbHelper.updateUserDataByFlag(values, key) != 0;
    }

    public boolean setStatus(final long id, int status) {
        return updateStatus(id, status);
    }

    /**
     * Stored rows come first; the sync-failed entry, when due, is appended last and is never
     * written to the database.
     */
    public ArrayList<NotificationPayload> getNotifications() {
        ArrayList<NotificationPayload> notificationPayloads = loadAll();
        NotificationPayload syncFailedPayload = buildSyncFailedNotification();
        if (syncFailedPayload != null) {
            notificationPayloads.add(syncFailedPayload);
        }
        return notificationPayloads;
    }

    /**
     * Marks previous notification rows with the same data2 value as deleted.
     */
    public void markPreviousRowsDeleted(int data_2) {
        // values carries the same data2, a fresh update_time and is_deleted 2, and the column name
        // "data2" is passed to the helper alongside; the returned row count is only logged.
        ContentValues values = new ContentValues();
        values.put("data2", data_2);
        values.put("update_time", System.currentTimeMillis());
        values.put("is_deleted", 2);
        int count = ContactDatabase.getInstance().updateRowsByColumnValue(
                "userdatav2",
                values,
                "data2");
        // Any value other than 101 is logged as the sync case.
        if (data_2 == 101)
            Utilities.log(5,
                    "Notification: Mark previous app update row as deleted - " + count);
        else
            Utilities.log(5,
                    "Notification: Mark previous sync row as deleted - " + count);
    }

    /**
     * Returns true when the helper updated at least one row for this id; zero means no row had it.
     */
    public boolean updateStatus(final long row, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("update_time", System.currentTimeMillis());
        int count = dbHelper.updateUserDataRowById(row, values);
        Utilities.log(5, "Update notifications count - " + count);
        return count != 0;
    }

    private ArrayList<NotificationPayload> loadAll() {
        ArrayList<NotificationPayload> list = new ArrayList();
        // Each row of queryType106Data is mapped through readNotification; a null or empty cursor
        // gives an empty list.
        Cursor cursor = dbHelper.queryType106Data();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(readNotification(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * True only when the query returns at least one row; the cursor is closed on every path.
     */
    public boolean hasActive() {
        Cursor cursor = dbHelper.queryActiveType104();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    public void resetBoastStatus() {
        Utilities.log(5, "AND-2738 Resetting Boast notification status");
        ContactDatabase.getInstance().deleteNotificationRows();
    }

    public int countActive() {
        // A null cursor counts as zero.
        Cursor cursor = dbHelper.queryType106Active();
        int rowCount = 0;
        if (cursor != null) {
            rowCount = cursor.getCount();
            cursor.close();
        }
        return rowCount;
    }

    /**
     * For each active row, cancels its shown notification by the id narrowed to int, sets status
     * 120 and sends one analytics event, so n rows give n events. Returns true even when the
     * cursor is null or empty.
     */
    public boolean markAllViewed() {
        Cursor cursor = dbHelper.queryType106Active();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getInt(cursor.getColumnIndex("user_dataid"));
                cursor.getString(cursor.getColumnIndex("data4"));
                com.velsalin.rolo.Notifications.NotificationBuilder.getInstance().cancelNotification((int) id);
                setStatus(id, 120);
                AnalyticsTracker.getInstance().trackEvent(
                        "clevertap_view");
            }
            cursor.close();
        }
        return true;
    }

    public ArrayList<NotificationPayload> getActiveNotifications() {
        ArrayList<NotificationPayload> list = new ArrayList();
        Cursor cursor = dbHelper.queryType106Active();
        if (cursor != null) {
            Utilities.log(5, "Rolo notifications: cursor count - " + cursor.getCount());
            // moveToNext from before the first row adds nothing for an empty cursor, matching the
            // moveToFirst guard in loadAll.
            while(cursor.moveToNext()) {
                list.add(readNotification(cursor));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns null unless the setup level is at least 109, the stored sync time is not -1, and
     * that time lies at least the remote-config day count in the past. The days are multiplied as
     * a long, so 7 gives 604800000 ms without int overflow; a sync 8 days ago then qualifies and 6
     * days does not. The payload uses type 102 with the fixed id 102, and its body embeds the day
     * count and formatted sync date.
     */
    public NotificationPayload buildSyncFailedNotification() {
        if (AppPreferences.getSystemSetup() < 109) {
            return null;
        }

        long lastSyncTimeStamp = AppPreferences.getLong2("rolo_sync_time");
        if (lastSyncTimeStamp == -1) {
            return null;
        }
        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
        int roloSyncIntervalAlertInDays = remoteConfigManager.getInt("roloSyncIntervalAlertInDays");
        if (System.currentTimeMillis() - lastSyncTimeStamp >=
                roloSyncIntervalAlertInDays * 86400000L) {
            NotificationPayload payload = new NotificationPayload();
            payload.setVersion(106);
            payload.setType(102);
            payload.setId(102L);
            payload.setTitle(ApplicationNekt.getAppContext().getResources().getString(R.string.sync_failed_header_v1));
            String body = ApplicationNekt.getAppContext().getResources().getString(R.string.sync_failed_content_prefix_v1,
                    roloSyncIntervalAlertInDays, DateFormats.formatMonthDayYear(lastSyncTimeStamp));
            payload.setBody(body);
            payload.setName(body);
            return payload;
        }
        return null;
    }
}
