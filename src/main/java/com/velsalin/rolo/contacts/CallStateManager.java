/*
 * Process-wide singleton that holds call-time state: a group of listener and handler slots, a map
 * of conversations and a start time. Other code fills each slot with its setter, reads it back
 * with its getter and empties it with its clear method. postCallEndEvent runs the steps that
 * follow a call on a new background thread. endListener is the only slot read and written under
 * the lock. The other slots are plain fields with no synchronization.
 */
package com.velsalin.rolo.contacts;

import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.ui.support.ActionListener;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CallStateManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static CallStateManager INSTANCE = new CallStateManager();
    private ActionListener notifier;
    /**
     * Keyed by String; Utilities.addContactToMap decides the key and how duplicates are handled.
     */
    private LinkedHashMap<String, MessageRecord> conversations = new LinkedHashMap<>(0);
    private long startTime = 0;
    private Listeners.ClearListener cancelListener;
    private CallHandler handler = null;
    private CallEndListener endListener;
    /**
     * Shared by setEndListener and the call-end thread, so the listener cannot be swapped while
     * onCallEnd is being called.
     */
    private final Object lock = new Object();
    private Listeners.SubmitListener callListener = null;
    private Listeners.OpenListener actionListener = null;

    public static CallStateManager getInstance() {
        return INSTANCE;
    }

    public void setStartTime(long startTime) {
        this.startTime= startTime;
    }

    public void setEndListener(CallEndListener endListener) {
        synchronized (lock) {
            this.endListener = endListener;
        }
    }

    public void setHandler(CallHandler handler) {
        this.handler = handler;
    }

    public void setCancelListener(Listeners.ClearListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setCallListener(Listeners.SubmitListener callListener) {
        this.callListener = callListener;
    }


    public void setActionListener(Listeners.OpenListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setNotifier(ActionListener notifier) {
        this.notifier = notifier;
    }

    /**
     * Adds each record through Utilities.addContactToMap and does not clear the map first, so
     * repeated calls add to the entries already there.
     */
    public void addConversations(ArrayList<MessageRecord> conversations) {
        for(MessageRecord conv : conversations) {
            Utilities.addContactToMap(conv, this.conversations);
        }
    }

    public CallHandler getHandler() {
        return handler;
    }

    /**
     * Empties the slot whatever handler is passed in.
     */
    public void clearHandler(CallHandler handler) {
        this.handler = null;
    }

    public Listeners.SubmitListener getCallListener() {
        return callListener;
    }

    public Listeners.OpenListener getActionListener() {
        return actionListener;
    }

    public void clearActionListener() {
        this.actionListener = null;
    }

    public ActionListener getNotifier() {
        return notifier;
    }

    public void clearCallListener() {
        this.callListener = null;
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes affect this manager's state.
     */
    public LinkedHashMap<String, MessageRecord> getConversations() {
        return conversations;
    }

    public void clearCancelListener() {
        this.cancelListener = null;
    }

    /**
     * Does nothing when no cancel listener is set.
     */
    public void cancelCall() {
        if(cancelListener != null) {
            cancelListener.onClear();
        }
    }

    /**
     * Each call starts a new thread, so two calls close together run the whole sequence twice.
     */
    public void postCallEndEvent() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

               try {
                   // Waits two seconds before the steps below, so they run after the call has
                   // settled, not at the moment it ends.
                   Thread.sleep(2000);
                   BlockManager.getInstance().setPaused(false);
                   // The null check and the callback run under one lock, so a setEndListener(null)
                   // on another thread cannot slip between them.
                   synchronized (lock) {
                       if(endListener != null) {
                           endListener.onCallEnd();
                           Utilities.log(5, "Posting call end event.");
                       }
                   }
                   // Runs after the end listener, whether or not one was set.
                   NotificationBuilder.getInstance().showMissedCallNotifications();
                   BlockManager.getInstance().syncBlockLog();
                   Utilities.startChromeSync();
               } catch (InterruptedException e) {
                   Utilities.log(5, "Exception in postCallEndEventToUI: " + e.getLocalizedMessage());
               }
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }
}
