package com.velsalin.rolo.ui.support;

/**
 * Bookkeeping of the automatic profile-update check: once the pending updates of connected
 * profiles have been notified they are marked seen, so the next check only reports newer changes.
 */
public class AutoUpdateSettings {

    /** Marks the profile of every connection seen now. */
    public static void clearPendingUpdates() {
        java.util.LinkedHashMap<String, java.util.ArrayList<String>> connections = ConnUpdateHelper.getConnectionUuidMap();
        if (connections == null) {
            return;
        }
        for (String uuid : connections.keySet()) {
            ConnUpdateHelper.markProfileSeen(uuid);
        }
    }
}
