/*
 * Handles two separate kinds of events. When the singleton is built it reads the remote-config
 * value ROLO_EVENTS as a JSON array of event ids, and dispatchEvent queues only ids on that list.
 * uploadPendingEvents reads stored events from EventDao, sends their names and timestamps as one
 * JSON array, and deletes them only when the upload returns 3.
 */
package com.velsalin.rolo.pushdata;

import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contacts2.EventDao;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingEventsManager {

    /**
     * Created when the class loads, so the id list is read once; nothing here reloads it after
     * remote config changes.
     */
    private final static PendingEventsManager instance = new PendingEventsManager();
    ArrayList<String> pendingEvents =null;
    private PendingEventsManager() {
        pendingEvents = loadPendingEvents();
    }

    public static PendingEventsManager getInstance() {
        return instance;
    }
    /**
     * An empty or missing config gives an empty list, so dispatchEvent queues nothing. Blank
     * entries are skipped, so ["a","","b"] gives [a, b]. A value that is not a JSON array is
     * logged and leaves the list empty.
     */
    private ArrayList<String> loadPendingEvents(){
        ArrayList<String> pendingEvents = new ArrayList<>();
        String rawEvents = RemoteConfigManager.getInstance().getString("ROLO_EVENTS");
        if(Utilities.isEmpty2(rawEvents)){
             return pendingEvents;
        }
        try {
            JSONArray eventsArr = new JSONArray(rawEvents);
            for (int i = 0; i < eventsArr.length(); i++) {
                String evtId = eventsArr.optString(i);
                if(!Utilities.isEmpty2(evtId)){
                    pendingEvents.add(evtId);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return pendingEvents;
    }

    public void dispatchEvent(String eventId){
        // Matching is exact and case-sensitive.
        if(pendingEvents.contains(eventId)){
            ApplicationNekt.getInstance().queueEvent(eventId);
        }
    }
    public void uploadPendingEvents() {
        // Locking on the class keeps two uploads from running at once, which could send and delete
        // the same stored events twice.
        synchronized (PendingEventsManager.class) {
            Utilities.log(Log.WARN,"Ev: Checking for pending events");
            JSONArray jsEvents = new JSONArray();
            ArrayList<PendingEvent> pendingEventsCollection = EventDao.getInstance().getEvents();
            for(PendingEvent pevent : pendingEventsCollection) {
                JSONObject event = new JSONObject();
                try {
                    event.put("evtName", pevent.getEventName());
                    event.put("timestamp", pevent.getTimestamp());

                }catch(JSONException je){
                    je.printStackTrace();
                    Utilities.log(Log.WARN, "Exception: sendPendingEvents " + je.getLocalizedMessage());
                    // A failure building any one event stops the whole upload, with nothing sent
                    // or deleted.
                    return;
                }
                jsEvents.put(event);
            }
            if(jsEvents.length() > 0) {
                Utilities.log(Log.WARN,"Ev: events " + jsEvents.toString());
                int response = SyncManager.getInstance().uploadEvents(jsEvents);
                // Only a response of 3 counts as success; on any other value the events stay
                // stored for a later attempt. Only the events read above are deleted, so events
                // stored during the upload remain.
                if (response == 3) {
                    EventDao.getInstance().deleteEvents(pendingEventsCollection);
                    Utilities.log(Log.WARN,"Ev: Events uploaded " + jsEvents.length());
                }
            }
        }
    }
}
