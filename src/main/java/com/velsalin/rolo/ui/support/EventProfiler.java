/*
 * Records named timestamps and reports the milliseconds between consecutive marks, plus the span
 * from construction to the latest mark. Construction stores a start event. Each mark() call
 * appends an event and moves the end time. summarize(), which toString() also uses, walks the list
 * in insertion order.
 */
package com.velsalin.rolo.ui.support;

import java.util.ArrayList;

public class EventProfiler {

    private class Event {
        String name;
        Long timestamp;

        public Event(String s) {
            timestamp = System.currentTimeMillis();
            name = s;
        }

        public String getName() {
            return name;
        }

        public Long getTimestamp() {
            return timestamp;
        }
    }

    private ArrayList<Event> events = new ArrayList<Event>();
    private Long startTime;
    private Long endTime;

    public EventProfiler(){
        recordStart();
    }

    private void recordStart(){
        Event start = new Event("start");
        events.add(new Event("start"));
        startTime = start.getTimestamp();
    }

    public String summarize() {
        StringBuilder result = new StringBuilder();
        result.append("profiler_summary: ");
        // If only the start event is present, mark() has not run yet, so there is no interval to
        // print.
        if(events == null || events.size() < 2) {
            return result.append("no events recorded").toString();
        }

        // Every entry after the first prints its delta from the entry before it. For example,
        // start at 1000, then "load" at 1040 and "draw" at 1100, gives [load:40][draw:60].
        for (int i=0; i < events.size(); i++){
            Event current = events.get(i);
            if (i > 0) {
                Event previous = events.get(i - 1);
                result.append("[");
                result.append(current.getName());
                result.append(":");
                result.append(current.getTimestamp() - previous.getTimestamp());
                result.append("]");
            }
        }
        // total_time is endTime minus startTime. With the example above that is 1100 - 1000,
        // giving [total_time:100ms].
        if(startTime != null && endTime != null) {
            result.append("[total_time:");
            result.append(endTime - startTime);
            result.append("ms]");
        } else {
            result.append("[missing events?");
            result.append("start=");
            result.append(startTime);
            result.append(" end=");
            result.append(endTime);
            result.append("]");
        }
        return result.toString();
    }

    public void mark(String s){
        Event e = new Event(s);
        events.add(e);
        // The latest mark always becomes the end of the total span.
        endTime = e.getTimestamp();
    }

    @Override
    public String toString(){
        return summarize();
    }
}
