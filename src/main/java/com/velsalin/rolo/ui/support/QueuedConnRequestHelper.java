package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.util.Set;
import android.os.AsyncTask;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.LabelEntry;
import com.velsalin.rolo.tasks.BackgroundTask;
import java.util.HashSet;

/**
 * Connection requests that wait on the other person: phone numbers invited to Rolo (to connect with
 * once they join) and Rolo users asked to update an app too old for connections.
 */
public class QueuedConnRequestHelper {

    private static final String INVITED_PHONES = "KEY_CONN_QUEUE_INVITED_PHONES";
    private static final String INCOMPAT_UUIDS = "KEY_CONN_QUEUE_INCOMPAT_UUIDS";

    public static synchronized void addPhoneNo(String phoneNo) {
        add(INVITED_PHONES, phoneNo);
    }

    public static synchronized Set<String> getInvitedPhoneNos() {
        return AppPreferences.getStringSet(INVITED_PHONES);
    }

    public static synchronized void addUUID(String uuid) {
        add(INCOMPAT_UUIDS, uuid);
    }

    public static synchronized Set<String> getIncompatUuids() {
        return AppPreferences.getStringSet(INCOMPAT_UUIDS);
    }

    public static synchronized boolean isIncompatUuid(String uuid) {
        return !Utilities.isEmpty(uuid) && getIncompatUuids().contains(uuid);
    }

    private static void add(String key, String value) {
        if (Utilities.isEmpty(value)) {
            return;
        }
        Set<String> values = AppPreferences.getStringSet(key);
        values.add(value);
        AppPreferences.putStringSet(key, values);
    }

    /** Sends a connection request to each invited phone number that has joined Rolo since, and takes it off the queue. */
    public static synchronized void connectQueuedInvitees() {
        Set<String> invited = getInvitedPhoneNos();
        Set<String> stillWaiting = new HashSet<>(invited);
        for (String phoneNo : invited) {
            String uuid = ContactCache.getInstance().getUuidForPhoneNumber(phoneNo);
            if (Utilities.isEmpty(uuid)) {
                continue;
            }
            Utilities.log(5, "Conn: queued invitee joined, sending connection request: " + phoneNo);
            new BackgroundTask(ApplicationNekt.getAppContext(), null,
                    new LabelEntry(uuid, System.currentTimeMillis()), 290)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            stillWaiting.remove(phoneNo);
        }
        AppPreferences.putStringSet(INVITED_PHONES, stillWaiting);
    }
}
