/*
 * Holds one recorded event as an id, a name and a timestamp. PendingEventsManager uploads the name
 * and timestamp but not the id.
 */
package com.velsalin.rolo.pushdata;

public class PendingEvent {
    String eventId;
    String eventName;
    long timestamp;

    public String getEventId() {
        return eventId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
