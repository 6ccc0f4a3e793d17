package com.velsalin.rolo.ui.support;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.model.ContactCard;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.LabelEntry;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FeatureFlags;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Connection between this user and a peer, built from server JSON or from
 *  a row of the local connections table.
 */
public class Connection
{
    /**
     * Required for saving: saveNew2 refuses to insert without it, and all updates match rows by
     * this id.
     */
    String connectionId;
    /**
     * Assigned only in Connection(Cursor) when data1 is non-empty, and stays null for objects
     * built from JSON.
     */
    private ConnectionUserInfo userInfo;
    private ContactItem cachedContact;

    // data members, copied from JSON as they are if not augmented with local data.
    String initUuid;
    String initUid;
    String accUuid;
    String accUid;
    int status;               // 0 = invalid, 1 = pending, 2 = disconn, 3 = accepted offline, 4 = rejected, 5 = connected
    boolean invalid = false;
    long updateTime = 0;        // maps to update_time in the connections table.
    /**
     * Boxed so that null can mean "not known". The saves write it only when non-null, and
     * describe() prints DONT KNOW for null.
     */
    Long notifiedTime;
    String dconnBy = "";
    long dconnTime = 0;
    String data1 = "";
    String notes = "";
    String tag = "";
    String label = "";
    String remark = "";
    private long seenTime;      // the time when the user marked the connection as seen.
    boolean isDeleted = false;  // a flag to indicate that this connection is deleted in DB.
    private long uninstallTime = 0; // comes from the local table only, see Connection(Cursor).

    /**
     * Instantiate the connection from JSON
     * @param conn the JSON representation of this contact.
     */
    public Connection(JSONObject conn)
    {
        // A null object yields an invalid connection. Every save then returns -1, and
        // isConnected() and isPending() return false.
        if (conn == null)
        {
            invalid = true;
            return;
        }

        try
        {
            // getString throws when xid is missing, which marks the object invalid. The opt* reads
            // below fall back to "" or 0 instead.
            connectionId = conn.getString("xid");
            initUuid = conn.optString("init_uuid");
            initUid = conn.optString("init_uid");
            accUuid = conn.optString("acc_uuid");
            accUid  = conn.optString("acc_uid");
            updateTime  = conn.optLong("update_time");
            status = conn.optInt("status");
            dconnBy  = conn.optString("dconn_by");
            dconnTime  = conn.optLong("dconn_time");
            isDeleted = (conn.optInt("is_deleted") == 2);     // 2 marks a deleted connection.

            // A JSON object is kept as its text so ConnectionUserInfo can parse it again after it
            // is read back from the table.
            JSONObject tempObj = conn.optJSONObject("data1");
            if (tempObj != null)
            {
                data1 = tempObj.toString();
            }

            // data1 may also arrive as a plain string.
            if (Utilities.isEmpty2(data1))
            {
                logDebug("could not read mdata1 as JSON, trying string");
                data1 = conn.optString("data1");

                if (Utilities.isEmpty2(data1))
                    logDebug("could not read mdata1 as string either");
            }

            // isNull is true both for a missing key and for JSON null, so both leave the time null
            // rather than 0.
            notifiedTime = conn.isNull("notified_time") ? null : conn.optLong("notified_time");
            invalid = false;

        } catch (JSONException je) {
            logDebug("constructor: exception reading json" + je.getMessage());
            invalid = true;
        }

        // if the connection is pending, drop it from the retry list.
        if (!invalid && !Utilities.isEmpty2(connectionId))
        {
            // Must run after status is parsed. Building any valid pending connection rewrites the
            // retry set in preferences.
            clearRetryIfPending();
        }
    }

    /**
     * Instantiate the connection from local DB
     * @param c the cursor to use for building connection object
     */
    public Connection(Cursor c)
    {
        // A non-null cursor must be positioned on a row that has every column read below, since
        // getColumnIndex returns -1 for a missing column.
        invalid = (c == null);

        if (invalid)
        {
            Utilities.log(Log.WARN, "PANIC: Connection obje invalid while reading from Cursor.");
            return;
        }

        // The seen time is stored in the data2 column.
        seenTime = c.getLong(c.getColumnIndex("data2"));
        connectionId = c.getString(c.getColumnIndex("xid"));
        initUuid = c.getString(c.getColumnIndex("init_uuid"));
        initUid = c.getString(c.getColumnIndex("init_uid"));
        accUuid = c.getString(c.getColumnIndex("acc_uuid"));
        accUid = c.getString(c.getColumnIndex("acc_uid"));
        status = c.getInt(c.getColumnIndex("status"));
        isDeleted = (c.getInt(c.getColumnIndex("is_deleted")) == 2); // 2 marks a deleted connection.
        // Only this constructor sets it, so JSON-built objects never report isUninstalled().
        uninstallTime = c.getLong(c.getColumnIndex("uninstall_time"));
        updateTime = c.getLong(c.getColumnIndex("update_time"));
        dconnTime = c.getLong(c.getColumnIndex("dconn_time"));
        dconnBy  = c.getString(c.getColumnIndex("dconn_by"));
        data1 = c.getString(c.getColumnIndex("data1"));

        // init stored user info for quick use
        if (!Utilities.isEmpty2(data1))
            userInfo = new ConnectionUserInfo(data1);
        else
            logDebug("Connection(cursor): mData1 null");

        // time the connection was notified.
        notifiedTime = c.getLong(c.getColumnIndex("notified_time"));

        // if the connection is pending, drop it from the retry list.
        if (!invalid && !Utilities.isEmpty2(connectionId))
        {
            clearRetryIfPending();
        }
    }

    /**
     * @return a string label for connection's status.
     */
    private String statusLabel()
    {
        String finalLabel = "";
        String[] allLabels = new String[]{"invalid", "pending", "disconn", "accepted offline", "rejected", "connected"};
        // status indexes this array directly, using the values listed at the status field.
        finalLabel = allLabels[status];
        return finalLabel;
    }

    /**
     * Saves a new connection to DB
     * @return the insert result, or -1.
     */
    private long saveNew2()
    {
        // save2 reaches this only for pending (1) connections. Empty optional fields are left out
        // of the row entirely.
        if (invalid)
            return -1;

        ContentValues cv = new ContentValues();

        // the connection id is required in xid.
        if(Utilities.isEmpty2(connectionId))
        {
            logDebug("saveNew(): failed: missing connection_id");
            return -1;
        }
        cv.put("xid", connectionId);

        if(!Utilities.isEmpty2(initUid))
            cv.put("init_uid", initUid);

        if(!Utilities.isEmpty2(initUuid))
            cv.put("init_uuid", initUuid);

        if(!Utilities.isEmpty2(accUid))
            cv.put("acc_uid", accUid);

        if(!Utilities.isEmpty2(accUuid))
            cv.put("acc_uuid", accUuid);

        if(!Utilities.isEmpty2(data1))
            cv.put("data1", data1);

        // Status and update time are always written, even when they are 0.
        cv.put("status", status);
        cv.put("update_time", updateTime);

        // notified time is optional.
        if (notifiedTime != null)
            cv.put("notified_time", notifiedTime);

        return ConnectionsDb.getInstance().insertConnection(cv);
    }

    /**
     * update existing connection from incoming bits, typically this is accepted or rejected
     * @return the number of rows updated, or -1.
     */
    private long saveUpdate()
    {
        // Used by save2 for statuses 3, 4 and 5. It writes only status and times for the row with
        // this xid.
        if (invalid)
            return -1;

        ContentValues cv = new ContentValues();

        // only status and times are updated here.

        cv.put("status", status);

        // accepted offline (3) keeps its stored update time.
        if (status != 3)
            cv.put("update_time", updateTime);

        // update notified time if exists
        if (notifiedTime != null)
            cv.put("notified_time", notifiedTime);

        // Returns 0 when no row has this xid, and save2 turns that into -1.
        return ConnectionsDb.getInstance().updateConnection(connectionId, cv);
    }

    /**
     * Saves the disconnected state of the connection.
     * @return the number of rows updated, or -1.
     */
    private int saveDisconnect()
    {
        // Writes the disconnect fields as they are, including the "" and 0 defaults.
        if (invalid)
            return -1;

        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("dconn_by", dconnBy);
        cv.put("dconn_time", dconnTime);
        cv.put("update_time", updateTime);

        return ConnectionsDb.getInstance().updateConnection(connectionId, cv);
    }

    /**
     * True only when the peer id maps to a non-empty ArrayList whose first card's phone passes the
     * feature flag. Any other value or exception gives false.
     */
    public boolean checkReachable() {

        try {
            HashMap<String, Object> uuidsMapping = ContactCache.getInstance().getUuidMapping();
            if (uuidsMapping == null) {
                return false;
            }

            Object obj = uuidsMapping.get(getPeerId());

            ContactCard card = null;
            if (obj != null) {

                if (obj instanceof ArrayList) {
                    ArrayList<ContactCard> list = (ArrayList)obj;
                    card = list.size() > 0 ? list.get(0) : null;
                }

                if (card == null) {
                    return false;
                }

                String phone = card.getPhone();
                return FeatureFlags.getInstance().isConnHelpEnabled(phone);
            }
        } catch (Exception e) {

            logDebug("isReachable() Exception: " + e.getMessage() + "\n" + e.getStackTrace().toString());
            return false;
        }
        return false;
    }

    public void setSeenTime(long newTime) { seenTime = newTime; }

    // connected (5) or accepted offline (3)
    public boolean isConnected() { return isValid() && (status == 5 || status == 3); }

    /**
     * Unlike isConnected() and isPending(), this does not check isValid().
     */
    public boolean isDisconnected() { return status == 2; }

    public boolean isUninstalled() { return (uninstallTime > 0); }

    public boolean isDeletedFlag() { return isDeleted; }

    /**
     * The ids are compared ignoring case. An empty dconnBy counts as not by me.
     */
    public boolean isDisconnectedByMe()
    {
        if (Utilities.isEmpty2(dconnBy))
        {
            logDebug("Disconnected by : field is NULL");
            return false;
        }

        return dconnBy.equalsIgnoreCase(Utilities.getUserId());
    }

    public boolean isPending() { return isValid() && (status == 1); }

    private void logDebug(String what)
    {
        Utilities.log(Log.WARN, "---> (Conn): " + what);
    }

    private boolean isMyId(String candidate_id)
    {
        String ourId = Utilities.getUserId();
        return ourId.equalsIgnoreCase(candidate_id);
    }

    /**
     * Strictly later: equal times count as unseen. For example, seen 100 and updated 100 gives
     * false.
     */
    public boolean isSeen(){ return (getSeenTime() > getUpdateTime());}

    /**
     * seenTime changes in memory at once. Storing it is handed to a BackgroundTask on the
     * AsyncTask thread pool, so this returns before that write finishes.
     */
    public void markSeen(){

        logDebug("marking connection seen: " + getConnectionId()); // not entire describe(), its huge and slow.

        // update the components...
        setSeenTime(System.currentTimeMillis());

        LabelEntry e = new LabelEntry(getConnectionId(), this.getSeenTime());
        new BackgroundTask( ApplicationNekt.getAppContext(), null, e, 290)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isContactReachable(){
        ContactItem item = resolveContact();
        // A resolved contact only counts when it is also marked favorite.
        return ((item != null) && item.isFavorite());
    }

    /**
     * Whether we have retried (and failed) this single disconnected connection?
     * @return true if the connection id is in the retry list.
     */
    public boolean isRetried()
    {
        if (getRetriedIds() != null)
            return getRetriedIds().contains(connectionId);

        return false;
    }

    /**
     * Lets add the connection ID to failed retry list.
     */
    public void addToRetry()
    {
        // Edits a copy, then writes the full set back even when nothing changed.
        Set<String> ids = getRetriedIds();

        if (ids.add(connectionId))
            Utilities.log(Log.WARN, "Conn_id ADDED to Disconnected_retry list*****");

        // will anyways be saved, if added or have existed.
        AppPreferences.putStringSet("KEY_CONNECTION_DISCONNECTED_RETRIED_IDS", ids);

    }

    public void removeFromRetry()
    {
        Set<String> ids = getRetriedIds();

        if (ids.remove(connectionId))
            Utilities.log(Log.WARN, "Conn_id REMOVED to Disconnected_retry list*****");

        // will anyways be saved, if removed or not.
        AppPreferences.putStringSet("KEY_CONNECTION_DISCONNECTED_RETRIED_IDS", ids);
    }

    private Set<String> getRetriedIds()
    {
        Set<String> ids = AppPreferences.getStringSet("KEY_CONNECTION_DISCONNECTED_RETRIED_IDS", new HashSet<String>());
        // if not found, we always get empty ID set.
        Set<String> idList = new HashSet<>(ids);
        return idList;
    }

    private void clearRetryIfPending()
    {
        // Only pending (1) connections leave the retry list here.
        if (status == 1)
        {
            // remove from retry list
            removeFromRetry();
        }
    }

    public String getPeerId()
    {
        // When our id is not the initiator's (including an empty id), the initiator is treated as
        // the peer.
        return isMyId(initUuid) ? accUuid : initUuid;
    }

    /**
     * Dispatches by status: 2 updates the disconnect fields, 1 inserts, 3 to 5 update the row, and
     * anything else returns -1. A result of 0 rows also becomes -1.
     */
    public long save2()
    {
        long ret = -1;

        switch (status)
        {
            case 2:
                ret = saveDisconnect();
                break;

            case 1:
                ret = saveNew2();
                break;

            case 3:
            case 4:
            case 5:
                ret = saveUpdate();
                logDebug("---> ---> ---> CONNECTED: " + describe());
                break;

            default:
                logDebug("save(): unrecognized status: " + status);
                break;
        }

        if (ret <= 0)
        {
            logDebug("save(): failed saving connection: " + describe());
            return -1;
        }

        // Tracking starts only after a successful write, and only for status 5, not for accepted
        // offline (3).
        if(getStatus() == 5 && isAcceptedByMe() && !isUninstalled()) {
            ConnUpdateHelper.startTracking(getPeerId(), Long.valueOf(getUpdateTime()));
        }

        return ret;
    }

    /**
     * Human-readable descriptor of this connection object
     * @return a text descriptor of connection object.
     */
    public String describe()
    {
        String report;

        // Deleted takes precedence over uninstalled, and both replace the status report.
        if (isDeletedFlag())
        {
            report = String.format(Locale.getDefault(),
                                   "xid[%s] [deleted] " +
                                   "init[%s] acc[%s] " +
                                   "when[%s]",
                    connectionId,
                    isInitiatedByMe() ? "me" : getContactName(),
                    isAcceptedByMe() ? "me" : accUuid,
                    Utilities.formatTimeShort(updateTime));
        }
        else if (isUninstalled())
        {
            report = String.format(Locale.getDefault(),
                                   "xid[%s] [uninstalled] " +
                                   "init[%s] acc[%s] " +
                                   "when[%s]",
                    connectionId,
                    isInitiatedByMe() ? "me" : getContactName(),
                    isAcceptedByMe() ? "me" : accUuid,
                    Utilities.formatTimeShort(uninstallTime));
        }
        else
        {
            report = String.format(Locale.getDefault(),
                                   "xid[%s] [%s] disp?[%s] " +
                                   "init[%s] acc[%s] " +
                                   "updated[%s] viewed[%s] connected[%s] name[%s]",
                    connectionId,
                    statusLabel(),
                    (hasContact() && !Utilities.isEmpty2(cachedContact.getTitle())) ? "yes" : "no",
                    isInitiatedByMe() ? "me" : getContactName(),
                    isAcceptedByMe() ? "me" : accUuid,
                    Utilities.formatTimeShort(updateTime),
                    (seenTime == 0) ? "no" : Utilities.formatTimeShort(seenTime),
                    (notifiedTime != null) ? Utilities.formatTimeShort(notifiedTime) : "DONT KNOW",
                    getContactName());

            if (isDisconnected())
            {
                report += String.format(Locale.getDefault(),
                        "dBy[%s] " +
                                "when[%s]",
                        (dconnBy != null && isDisconnectedByMe()) ? "me" : dconnBy,
                        (dconnBy != null) ? Utilities.formatTimeShort(dconnTime) : "");
            }
        }

        return report;
    }

    public String getConnectionId(){ return connectionId; }

    public boolean isValid(){ return (!invalid); }

    public long getSeenTime(){ return seenTime; }

    public long getUpdateTime(){ return updateTime; }

    public int getStatus(){ return status; }

    /**
     * Compared ignoring case. An empty user id means neither initiated nor accepted by me.
     */
    public boolean isInitiatedByMe() {
        String ourId = Utilities.getUserId();
        if (Utilities.isEmpty2(ourId)) return false;

        return ourId.equalsIgnoreCase(initUuid);
    }

    public boolean isAcceptedByMe() {
        String ourId = Utilities.getUserId();
        if (Utilities.isEmpty2(ourId)) return false;
        return ourId.equalsIgnoreCase(accUuid);
    }

    /**
     * whether the inviter's phone number is available in local contacts
     * @return true if a local contact has the inviter's phone number.
     */
    public boolean hasInviterPhone()
    {
        String ph = userInfo.phoneNumber;
        if (Utilities.isEmpty2(ph)) return false;
        ContactItem item = ContactCache.getInstance().getContactByNumber(ph);
        if (item != null)
        {
            logDebug("inviter phone available with me, name: " + item.getTitle()
                             + ", id: " + item.getKey());
        }
        else
            logDebug("inviter phone NOT available with me");

        return (item != null);
    }

    public boolean isContactKnown()
    {
        String uuid = getPeerId();
        assert(!Utilities.isEmpty2(uuid));
        String id = ContactCache.getInstance().getContactIdForUuid(uuid);
        return (id != null);
    }

    public boolean hasContact()
    {
        cachedContact = resolveContact();
        return (cachedContact != null);
    }

    public String getContactName()
    {
        // Falls back to the stored name only when we accepted. Otherwise the result is "".
        String ret = "";
        cachedContact = resolveContact();
        if (cachedContact != null)
            ret = cachedContact.getTitle();

        // use stored name if we don't have contact for some reason.
        // which is only if we're the acceptor
        if (Utilities.isEmpty2(ret) && isAcceptedByMe() && userInfo != null)
            ret = userInfo.name;

        return ret;
    }

    public String getContactDisplay()
    {
        // Tries the contact's photo, then the stored picture URL, and otherwise returns null.
        cachedContact = resolveContact();
        if (cachedContact != null)
            return Utilities.getPhotoUrl(cachedContact);

        return userInfo != null ? userInfo.pictureUrl : null;
    }

    public String getHint(){ return userInfo.hint; }

    public String getImageUrl(){ return userInfo.pictureUrl; }

    public String getInviterPhone(){ return userInfo.phoneNumber; }

    public String getPeerContactId()
    {
        return ContactCache.getInstance().getContactIdForUuid(getPeerId());
    }

    /**
     * @return the notified time if set, else the update time.
     */
    public Long getNotifiedOrUpdateTime()
    {
        // A null or 0 notified time falls back to updateTime. For example, notified 0 and updated
        // 500 gives 500.
        if (notifiedTime != null && notifiedTime > 0)
            return notifiedTime;

        return updateTime;
    }

    public ContactItem getContact(){ return resolveContact(); }

    /**
     * Overwrites cachedContact on every call, including with null. The phone lookup is tried only
     * when we accepted.
     */
    private ContactItem resolveContact()
    {
        String peerId = getPeerId();
        String contactId = ContactCache.getInstance().getContactIdForUuid(peerId);
        cachedContact = ContactCache.getInstance().getContactById(contactId);

        if (cachedContact == null)
        {
            // in case we could not get him by UUID, lets try the stored phone number
            if (isAcceptedByMe() && userInfo != null && !Utilities.isEmpty2(userInfo.phoneNumber))
            {
                cachedContact = ContactCache.getInstance().getContactByNumber(userInfo.phoneNumber);
            }
        }

        return cachedContact;
    }

    /**
     * See if we should notify the user about this connection
     * we should only notify for pending incoming requests...
     * @return true if the user should be notified.
     */
    public boolean shouldNotify()
    {
        // Only for incoming pending requests that are not uninstalled and not yet seen.
        if (status != 1) return false;
        if (isInitiatedByMe() || isUninstalled()) return false;
        return (!isSeen());
    }

    /**
     * See if we should notify the user about this connection
     * only for connected requests that we initiated and have not seen yet.
     * @return true if the user should be notified.
     */
    public boolean shouldNotifyAccepted()
    {
        // Only for outgoing requests now connected (5); accepted offline (3) does not qualify.
        if (status != 5) return false;
        if (!isInitiatedByMe() || isUninstalled()) return false;
        return (!isSeen());
    }

    /**
     * Never posts a notification. It cancels the matching one and marks the connection seen.
     * Outgoing pending and other statuses return without marking seen.
     */
    public void notifyIfNeeded()
    {
        if (isPending() && !isInitiatedByMe())
        {
            NotificationBuilder.getInstance().cancelConnectionNotification(getConnectionId());
        }
        else if (isConnected())
        {
            NotificationBuilder.getInstance().cancelAcceptNotification(getConnectionId());
        }
        else
            return;

        if (!isSeen()) {
            markSeen();
        }
    }
}
