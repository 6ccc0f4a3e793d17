package com.velsalin.rolo.model;

/**
 * A connection request kept in the queue until it can be sent: its type (2011 or 2013), its token
 * and the time it was queued.
 */
public class QueuedConnection {

    private final int type;
    private final String token;
    private final long time;

    public QueuedConnection(int type, String token, long time) {
        this.type = type;
        this.token = token;
        this.time = time;
    }
}
