/*
 * Reads and writes rows of the connections table by building SQL where clauses from status codes,
 * xids or peer uuids and passing them to ContactDatabase, whose cursors readConnections turns into
 * lists of valid Connection objects. JSON batches are saved row by row, and a stored row wins when
 * its update time is strictly newer. notifyNewConnections ties the loaders to the notification
 * builder, the contact cache and the queued-invite helper. The only state held here is the
 * singleton itself.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.homefeed.HomeFeedManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.ui.support.ConnUpdateHelper;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.ui.support.QueuedConnRequestHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database access object for the Connection table within the ContactDatabase.
 * Currently, what matters is that this object calls methods only within the ContactDatabase object
 * to obtain any table.
 */
public class ConnectionsDb {
    private static ConnectionsDb instance;

    public static ConnectionsDb getInstance() {
        if (instance == null) {
            synchronized (ConnectionsDb.class) {
                if (instance == null) {
                    instance = new ConnectionsDb();
                }
            }
        }
        return instance;
    }

    /**
     * @param cursor contains connection rows for which ContentValues fields must be extracted
     * @return array list, could be empty if no connections could be read
     */
    private ArrayList<Connection> readConnections(Cursor cursor) {
        // A null cursor yields null, which callers must tell apart from an empty list. Otherwise
        // rows failing isValid are logged and dropped, and the cursor is closed after the loop.
        // For example, 3 rows with 1 invalid give a list of 2, and 3 invalid rows give an empty
        // list plus one extra log line.
        if (cursor == null) {
            logError("failed loading connections, null cursor");
            return null;
        }
        int totalCount = cursor.getCount();
        ArrayList<Connection> list = new ArrayList<Connection>();
        while (cursor.moveToNext()) {
            Connection connection = new Connection(cursor);
            if (connection.isValid()) {
                list.add(connection);
            } else {
                logError("detected invalid connection: " + connection.describe());
            }
        }
        if (totalCount > 0 && (list.size() == 0)) {
            logError("loadConnections() read " + totalCount + " from table, but ALL invalid");
        }
        cursor.close();
        return list;
    }

    /**
     * Refreshes the peer's cached contact only for a connected or disconnected connection whose
     * peer has not uninstalled.
     */
    private void notifyIfChanged(Connection connection) {
        if (connection.isConnected() || connection.isDisconnected()) {
            if (!connection.isUninstalled()) {
                String uuid = connection.getPeerId();
                Utilities.log(Log.WARN, "Connection changed for these contacts " + uuid);
                ContactCache.getInstance().refreshContactByUuid(uuid);
            }
        }
    }

    /**
     * Filter 1 selects status 1 or 5, and filter 2 selects status 5. Both 0 and any unknown type
     * return null, which loadByFilter passes straight on as the where clause.
     */
    private String filterClause(int filterType) {
        switch (filterType) {
            case 0:
                return null;  //no filter
            case 1:
                return " status = 1 OR status = 5";
            case 2:
                return " status = 5";
            default:
                logError("applyFilter: failed, unknown filter: " + filterType);
                return null;
        }
    }

    private void logError(String message) {
        Utilities.log(Log.WARN, "---> (ConnectionsDB):" + message);
    }

    private String acceptedClause() {
        String query = " (status = 5) ";
        return query;
    }

    /**
     * Matches rows with is_deleted = 1 whose uninstall_time is 0 or NULL. The outer parentheses
     * keep the inner OR from binding to the clause it is ANDed with in loadDeletedPending.
     */
    private String deletedClause() {
        String query = " ((uninstall_time = 0  OR uninstall_time IS NULL ) AND  (is_deleted = 1 )) ";
        return query;
    }

    /**
     * Returns 0 without a database call when the values are null or empty or the id fails
     * Utilities.isEmpty2. Otherwise it returns what updateConnectionById gives, and
     * markNotificationViewed treats 0 or below as a failure.
     */
    public int updateConnection(String connectionId, ContentValues contentValues) {
        if (contentValues == null || contentValues.size() == 0) {
            logError("update failed, null/empty contentvalues");
            return 0;
        }
        if (Utilities.isEmpty2(connectionId)) {
            logError("update failed, null XID");
            return 0;
        }
        return ContactDatabase.getInstance().updateConnectionById(connectionId, contentValues);
    }

    /**
     * Starting at -1 makes a null ContentValues return -1 without a database call. A non-null
     * insert whose result is 0 or below is logged with its values.
     */
    public long insertConnection(ContentValues contentValues) {
        long num = -1;
        if (contentValues != null) {
            num = ContactDatabase.getInstance().insertConnectionOrIgnore(contentValues);
        }
        if (contentValues != null && num <= 0) {
            logError("insert failed for: " + contentValues.toString());
        }

        return num;
    }

    public Connection fetchByXid(String connectionId) {
        if (Utilities.isEmpty2(connectionId)) {
            logError("fetchConnection: cannot fetch, NULL connectionId");
            return null;
        }
        // sqlEscapeString quotes the id and doubles inner quotes, so ab'c becomes 'ab''c'.
        String whereClause = "xid = " + DatabaseUtils.sqlEscapeString(connectionId);
        ArrayList<Connection> list = readConnections(ContactDatabase.getInstance().queryConnections(whereClause));
        if (list == null || list.size() == 0) {
            logError("fetchConnection: no connection for connectionId: " + connectionId);
            return null;
        }
        // When several rows share the xid, the first in cursor order is returned.
        return list.get(0);
    }

    public ArrayList<Connection> loadByFilter(int filterType) {
        String whereClause = filterClause(filterType);
        return readConnections(ContactDatabase.getInstance().queryConnections(whereClause));
    }

    /**
     * Each JSON object becomes a Connection saved with save2. The save is skipped only when
     * updateFromSync is set and the stored row with that xid has a strictly newer update time:
     * stored 200 against incoming 150 skips, while equal times of 150 save again. An empty id
     * makes fetchByXid return null, so that entry is saved too. A JSONException ends the loop,
     * leaving earlier entries saved.
     */
    public void mergeFromJson(JSONArray connArray, boolean updateFromSync) {
        try {
            for (int i = 0; i < connArray.length(); i++) {
                JSONObject conn = connArray.getJSONObject(i);
                Connection connection = new Connection(conn);
                Connection existing = updateFromSync ? fetchByXid(connection.getConnectionId()) : null;
                if (existing != null && existing.getUpdateTime() > connection.getUpdateTime()) {
                    Utilities.log(Log.WARN, "*** Conn: Fcm : No need to update the FCM content in connection table : bec already updated from sync -- (updateConnectionDBWithNewEntry)");

                } else {
                    connection.save2();

                }
            }
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Error while updateConnectionDBWithNewEntry response - " + e.getLocalizedMessage());
        }
    }

    public Connection fetchByUuid(String uuid) {
        if (Utilities.isEmpty2(uuid)) {
            logError("fetchConnection: cannot fetch, NULL uuid");
            return null;
        }
        String quotedUuid = DatabaseUtils.sqlEscapeString(uuid);
        // The same escaped value is tested against both acc_uuid and init_uuid, so either side of
        // the connection matches.
        String whereClause = "acc_uuid = " + quotedUuid + " OR init_uuid = " + quotedUuid;
        ArrayList<Connection> list = readConnections(ContactDatabase.getInstance().queryConnections(whereClause));
        if (list == null || list.size() == 0) {
            logError("fetchConnection: no connection found for uuid: " + uuid);
            return null;
        }
        // Extra matches are only logged, and the first row in cursor order is still returned.
        if (list.size() > 1) {
            logError("fetchConnection: PANIC: more than one connection for uuid: " + uuid);
        }
        return list.get(0);
    }

    /**
     * Joins the status-5 clause with the deleted clause, then removes each connection
     * HomeFeedManager reports as undisplayable. It removes through the iterator so the loop stays
     * valid, and a null query result is returned as is.
     */
    public ArrayList<Connection> loadDeletedPending() {
        String whereClause = acceptedClause() + " AND " + deletedClause();
        ArrayList<Connection> connections = getInstance().queryConnections(whereClause);

        if (connections != null && connections.size() > 0) {
            Iterator<Connection> iter = connections.iterator();
            while (iter.hasNext()) {
                Connection conn = iter.next();
                if (HomeFeedManager.getInstance().isUndisplayable(conn)) {
                    iter.remove();
                }
            }
        }

        return connections;
    }

    /**
     * Uses the same stale-row check as mergeFromJson. Entries with an empty parsed id are skipped
     * before any lookup, and any save2 result other than -1 goes on to notifyIfChanged.
     */
    public void updateFromJson(JSONArray connArray, boolean updateFromSync) {

        try {
            for (int i = 0; i < connArray.length(); i++) {
                JSONObject conn = connArray.getJSONObject(i);

                Connection connection = new Connection(conn);
                if (Utilities.isEmpty2(connection.getConnectionId())) {
                    Utilities.log(Log.WARN, "Cann't update the connection : connextion is NULL");
                    continue;
                }

                Connection existing = updateFromSync ? fetchByXid(connection.getConnectionId()) : null;
                if (existing != null && existing.getUpdateTime() > connection.getUpdateTime()) {
                    Utilities.log(Log.WARN, "*** Conn: Fcm : No need to update the FCM content in connection table : bec already updated from sync (updateTheConnection)");

                } else {
                    //--For Fcm update
                    long rowId = connection.save2();
                    if (rowId != -1) {
                        notifyIfChanged(connection);
                    }
                }

            }
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Error while updateConnectionDBWithNewEntry response - " + e.getLocalizedMessage());
        }

    }

    /**
     * Loads all connections with status 1 or 5 and returns those
     * whose last activity time is after the last seen time
     *
     * @return list of connections
     */
    public ArrayList<Connection> loadForNotification() {
        Utilities.log(Log.WARN, "Loading all connection for notification.");
        String whereClause = " status = 1 OR status = 5";

        ArrayList<Connection> allConnections = readConnections(ContactDatabase.getInstance().queryConnections(whereClause));
        // The result is never null: it stays empty when the query gives no cursor or no rows.
        ArrayList<Connection> filtered = new ArrayList<Connection>();
        if (allConnections != null && allConnections.size() > 0) {
            for (Connection connection : allConnections) {
                // The comparison is strict, so seen 100 with update 150 is kept, while equal times
                // of 150 are dropped.
                if (connection.getSeenTime() < connection.getUpdateTime())
                    filtered.add(connection);
            }
        }
        return filtered;
    }

    /**
     * Runs a caller-built clause unchanged, so embedded values must be escaped first, as
     * fetchByXid does. It may return null.
     */
    public ArrayList<Connection> queryConnections(String whereClause) {
        return readConnections(ContactDatabase.getInstance().queryConnections(whereClause));
    }

    /**
     * Writes the current epoch milliseconds to data2 through updateConnection, so an empty xid
     * returns 0 without a database call. The outcome is logged either way.
     */
    public int markNotificationViewed(String xid) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("data2", System.currentTimeMillis());
        int num = updateConnection(xid, contentValues);
        if (num <= 0) {
            logError("Failed to update notification viewed time for xid: " + xid);
        } else {
            logError("Updated notification viewed time for xid: " + xid);
        }
        return num;
    }

    /**
     * Loads only those connections whose status is 2 or 4.
     *
     * @return array list, could be empty
     */
    public ArrayList<Connection> loadPendingRequests() {
        String whereClause = " status = 2 OR status = 4";
        return readConnections(ContactDatabase.getInstance().queryConnections(whereClause));
    }

    /**
     * Returns at once when remote config disables connections or the stored setup stage is below
     * 109. Each remaining non-deleted connection gets at most one notification, because
     * shouldNotifyAccepted is checked only when shouldNotify is false.
     */
    public void notifyNewConnections() {

        if (!RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
            return;
        }

        if (AppPreferences.getSystemSetup() < 109) {
            Utilities.log(Log.WARN, "Conn: Notification check: Should not notify now: AUTO MERGE NOT DONE.");
            return;
        }

        Utilities.log(Log.WARN, "Conn: check for new connection update: STARTED");
        ArrayList<String> UUIDs = new ArrayList<String>();
        ArrayList<Connection> newRequests = loadForNotification();
        if (newRequests != null && newRequests.size() > 0) {
            for (Connection newRequest : newRequests) {
                if (newRequest.isDeletedFlag()) {
                    continue;
                }
                if (newRequest.shouldNotify()) {
                    if (NotificationBuilder.getInstance().showConnectionRequest(ApplicationNekt.getAppContext(), newRequest)) {
                        Utilities.log(Log.WARN, "Conn: NEw request : Notification Fired for " + newRequest.getConnectionId());
                    } else {
                        Utilities.log(Log.WARN, "Conn: NEw request : Unable to show notification for connection: " + newRequest.getConnectionId());
                    }
                } else if (newRequest.shouldNotifyAccepted()) {
                    // Accepted peers are gathered so the cache refresh and photo service start run
                    // once per batch after the loop. Tracking starts whether or not the
                    // notification shows.
                    UUIDs.add(newRequest.getPeerId());
                    ConnUpdateHelper.startTracking(newRequest.getPeerId(), newRequest.getUpdateTime());
                    if (NotificationBuilder.getInstance().showAcceptedConnection(ApplicationNekt.getAppContext(), newRequest)) {
                        Utilities.log(Log.WARN, "Conn: Accepted Your Req: Notification fired for " + newRequest.getConnectionId());
                    } else {
                        Utilities.log(Log.WARN, "Conn: Accepted your Req : Unable to show notification for connection: " + newRequest.getConnectionId());
                    }
                }
            }
            if (UUIDs.size() > 0) {
                ContactCache.getInstance().refreshContactCacheForUUIDs(UUIDs);
                Utilities.startPhotoSetService();
            }
        }
        Utilities.log(Log.WARN, "Conn: check for new connection update: ended");
        // Runs whenever both gates pass, even with nothing to notify.
        QueuedConnRequestHelper.connectQueuedInvitees();
    }
}
