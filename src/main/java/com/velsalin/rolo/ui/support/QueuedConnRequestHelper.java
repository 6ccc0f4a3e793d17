package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.util.Set;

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
}
