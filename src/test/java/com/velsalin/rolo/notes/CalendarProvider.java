package com.velsalin.rolo.notes;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test calendar: Android's calendar provider for Robolectric, which has none. One calendar; the
 * events and their reminders are kept in memory by id, reminders answered by their event.
 */
public class CalendarProvider extends ContentProvider {

    public final Map<Long, ContentValues> events = new LinkedHashMap<>();
    public final Map<Long, ContentValues> reminders = new LinkedHashMap<>();
    private long nextId = 1;

    public static CalendarProvider install() {
        return Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        return uri.getPathSegments().get(0).equals("reminders") ? reminders : events;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPathSegments().get(0).equals("calendars")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "calendar_displayName"});
            cursor.addRow(new Object[]{7L, "Personal"});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, ContentValues> row : reminders.entrySet()) {
            if (args != null && String.valueOf(row.getValue().get(CalendarContract.Reminders.EVENT_ID)).equals(args[0])) {
                cursor.addRow(new Object[]{row.getKey(), row.getValue().get(CalendarContract.Reminders.METHOD),
                        row.getValue().get(CalendarContract.Reminders.MINUTES)});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        table(uri).put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = table(uri).get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return table(uri).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
