/*
 * Records named events as rows in the events table, reads all pending events back as PendingEvent
 * objects, and deletes them one id at a time; the single eager instance shares a static database
 * helper set in its constructor.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.pushdata.PendingEvent;

import java.util.ArrayList;
import java.util.Random;

/**
 * CRUD operations for the events
 */

public class EventDao {
    private static ContactDatabase dbHelper;
    private static final EventDao instance = new EventDao();

    private EventDao() {
        dbHelper = ContactDatabase.getInstance();
    }

    public static EventDao getInstance() {
        return instance;
    }

    public void logEvent(String pKey) {
        ContentValues values = new ContentValues();
        Random random = new Random();
        // The id is the current millisecond count followed by a random number from 0 to 999 as
        // text, e.g. 5000 and 7 give "50007".
        String nextId = System.currentTimeMillis() + String.valueOf(random.nextInt(1000));
        values.put("eid", nextId);
        values.put("ename", pKey);
        values.put("update_time", System.currentTimeMillis());
        dbHelper.insertRow("events", values);
    }

    public void deleteEvents(ArrayList<PendingEvent> pPendingEvents) {
        for (PendingEvent event : pPendingEvents) {
            // Each event causes its own delete call, so an empty list deletes nothing.
            dbHelper.deleteEvent(event.getEventId());
        }
    }

    public ArrayList<PendingEvent> getEvents() {
        ArrayList<PendingEvent> events = new ArrayList<>();
        Cursor cursor = dbHelper.queryPendingEvents();
        // A null cursor yields an empty list, not null.
        if(cursor == null) {
            return events;
        }
        while (cursor.moveToNext()) {
            PendingEvent pendingEvent = new PendingEvent();
            pendingEvent.setEventId(cursor.getString(cursor.getColumnIndex("eid")));
            pendingEvent.setEventName(cursor.getString(cursor.getColumnIndex("ename")));
            pendingEvent.setTimestamp(cursor.getLong(cursor.getColumnIndex("update_time")));
            events.add(pendingEvent);
        }
        cursor.close();
        return events;
    }
}
