/*
 * Gathers connection-related profile updates and prepares them for display. Connections from
 * ConnectionsDb are filtered through isConnectionValid, then each peer id's changed rows from
 * ProfileDbManager become ParsedProfileInfo entries, which are merged, combined with help requests
 * from LogsDatabase and sorted newest first. Other helpers write a timestamp into the "data16"
 * column of a peer's profile rows, flatten one ParsedProfileInfo into ProfileUpdateItem values,
 * pick a summary label and resolve the ContactItem an update belongs to. Every member is static
 * and no fields are shared, so calls need no particular order.
 */
package com.velsalin.rolo.ui.support;

import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactHolder;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ConnUpdateHelper {

    /**
     * Returns true only when the connection is non-null, valid, connected, reachable, not
     * uninstalled, not deleted and has a non-empty contact name. Each failing check overwrites
     * reason, so when several fail the last one wins; reason is only tested against null, so its
     * text never changes the result.
     */
    public static boolean isConnectionValid(Connection c){

        if(c == null){

            return false;
        }

        String reason = null;

        if(c == null || !c.isValid()){

            reason = "invalid object";
        }

        if(!c.isConnected()){

            reason = "invalid state: " + c.getStatus();
        }

        if(!c.isContactReachable()){

            reason = "connection uninstalled app";
        }

        if(c.isUninstalled()){

            reason = "connection uninstalled app";
        }

        if(Utilities.isEmpty2(c.getContactName())){

            reason = "name null";
        }

        if(c.isDeletedFlag()){

            reason = "deleted connection";
        }

        if(reason != null){

            return false;
        }
        return true;
    }

    /**
     * Writes the current time into "data16" of the peer's profile rows and returns the count
     * insertRowChecked reports. The third argument is false here, as in startTracking, while
     * resetViewTimeMigration passes its device flag instead.
     */
    public static int markProfileSeen(String uuid){

        ProfileDbManager pdb = ProfileDbManager.getInstance();

        ContentValues cv = new ContentValues();
        cv.put("data16", System.currentTimeMillis());

        int updated = pdb.insertRowChecked(uuid, cv, false);

        logUpdate(String.format(Locale.getDefault(), "profileUpdateSeen(%s) updated %d rows",
                uuid, updated));

        return updated;
    }

    /**
     * Same write as markProfileSeen, but with a caller-supplied time. A null beginDate is
     * concatenated into the log as the text "null".
     */
    public static int startTracking(String uuid, Long beginDate){

        ProfileDbManager pdb = ProfileDbManager.getInstance();

        ContentValues cv = new ContentValues();
        cv.put("data16", beginDate);

        int updated = pdb.insertRowChecked(uuid, cv, false);

        logUpdate(String.format(Locale.getDefault(),
                "startTracking(%s, %s) updated %d rows",
                uuid, "" + beginDate, updated));

        return updated;
    }

    /**
     * Turns one profile into a list of ProfileUpdateItem, one per value, each tagged with an
     * integer kind fixed by its source: emails 0, phones 1, links 2, photo 3, events 4, address 5,
     * groups 6, viewed time 7, tags 8, summary detail 9, summary name 10. Items whose hasValue is
     * false are dropped. The list order follows these blocks, and getUpdateLabel decides on the
     * first item, so reordering the blocks can change the label shown for a list built here.
     */
    public static ArrayList<ProfileUpdateItem> buildUpdateItems(ParsedProfileInfo info){

        ArrayList<ProfileUpdateItem> items = new ArrayList<ProfileUpdateItem>();

        if(info.hasEmails()){

            for(Section e : info.getEmails()){

                ProfileUpdateItem pui = new ProfileUpdateItem(0,
                        e.getIdentifier());

                if(pui.hasValue()){

                    items.add(pui);
                }
            }
        }

        if(info.hasPhones()){

            for(Category p : info.getPhones()){

                ProfileUpdateItem pui = new ProfileUpdateItem(1,
                        p.getTitle());

                if(pui.hasValue()){

                    items.add(pui);
                }
            }
        }

        if(info.hasLinks()){

            for(ContactDetail link : info.getLinks()){

                ProfileUpdateItem pui = new ProfileUpdateItem(2,
                        link.getPreferredName());

                if(pui.hasValue()){

                    items.add(pui);
                }
            }
        }

        if(info.hasPhoto()){

            ProfileUpdateItem pui = new ProfileUpdateItem(3,
                    info.getPhoto().getRegion());

            if(pui.hasValue()){

                items.add(pui);
            }
        }

        if(info.hasEvents()){

            for(Identifier e : info.getEvents()){

                ProfileUpdateItem pui = new ProfileUpdateItem(4,
                        e.getIsbn());

                if(pui.hasValue()){

                    items.add(pui);
                }
            }
        }

        if(info.hasAddress()){

            ProfileUpdateItem pui = new ProfileUpdateItem(5,
                    info.getAddress().getValue());

            if(pui.hasValue()){

                items.add(pui);
            }
        }

        if(info.hasGroups()){

            for(ContactEntry g : info.getGroups()){

                ProfileUpdateItem pui = new ProfileUpdateItem(6,
                        g.getName());

                if(pui.hasValue()){

                    items.add(pui);
                }
            }
        }

        // Only a profile in the current format contributes its viewed time, turned into text by
        // concatenation.
        if(info.isCurrentFormat()){

            ProfileUpdateItem pui = new ProfileUpdateItem(7,
                    "" + info.getViewedTime());

            if(pui.hasValue()){

                items.add(pui);
            }
        }

        if(info.hasTags()){

            for(ContactRecord t : info.getTags()){

                ProfileUpdateItem pui = new ProfileUpdateItem(8,
                        t.getFullName());

                if(pui.hasValue()){

                    items.add(pui);
                }
            }
        }

        if(info.hasSummaryDetail()){

            ContactHolder sh = info.getSummary();

            ProfileUpdateItem pui = new ProfileUpdateItem(9,
                                                            sh.getName());

            if(pui.hasValue()){

                items.add(pui);
            }
        }

        if(info.hasSummaryName()){

            ContactHolder sh = info.getSummary();

            ProfileUpdateItem pui = new ProfileUpdateItem(10,
                    sh.getName());

            if(pui.hasValue()){

                items.add(pui);
            }
        }

        return items;
    }

    /**
     * The own profile always uses the cache's current contact. Any other profile is looked up by
     * profile id first, then falls back to the contact held by the source connection; null comes
     * back when both fail. The log lines only report which path was taken and do not affect the
     * result.
     */
    public static ContactItem resolveContactItem(final ParsedProfileInfo info) {

        ContactItem ci = null;

        if(info.isOwnProfile()){

            ci = ContactCache.getInstance().currentContact;
        } else{

            ci = getContactForProfile(info);

            if(ci == null){

                // fall back to the contact held by the source connection
                Connection c = info.getSource();

                if(c != null){

                    ci  = c.getContact();

                    if(ci != null){

                        logUpdate("PANIC: got contactcache from phone, but " +
                                "failed using uuid");
                    }
                } else{
                    logUpdate("PANIC: Failed fetching cachedata using both phone and uuid " +
                            "for uuid: " + info.getProfileId());
                    logUpdate("PANIC: Is this because we received help req from an unknown contact?");
                }
            }
        }

        return ci;
    }

    /**
     * An empty profile id returns null without touching the cache. Otherwise the id is mapped
     * through getContactIdForUuid, and the mapped value is used both for the lookup and as the key
     * set on the found item, so the returned item carries the mapped id rather than the original
     * profile id.
     */
    public static ContactItem getContactForProfile(ParsedProfileInfo info) {

        ContactItem ci = null;

        String uuid = info.getProfileId();

        if(Utilities.isEmpty2(uuid)){

            return ci;
        }

        uuid = ContactCache.getInstance().getContactIdForUuid(uuid);

        ci = ContactCache.getInstance().getContactById(uuid);

        if(ci != null){
            ci.setKey(uuid);
        }

        return ci;
    }

    /**
     * A null or empty list gives ""; a single item gives its own label. With two or more items
     * only the first decides among three string resources, for example two items whose first
     * isPostedRequest give conn_posted_req, and otherwise the generic updated-profile text.
     */
    public static String getUpdateLabel(ArrayList<ProfileUpdateItem> items) {

        String r = "";

        if(items == null || items.size() == 0){

            return r;
        }

        if(items.size() == 1){

            return items.get(0).getLabel();
        }

        if(items.get(0).isPostedRequest()){

            return ApplicationNekt.getInstance().getString(R.string.conn_posted_req);
        }

        if(items.get(0).isPostedRequestAlt()){

            return ApplicationNekt.getInstance().getString(R.string.conn_posted_resp);
        }

        return ApplicationNekt.getInstance().getString(R.string.conn_updated_prof);
    }

    public static boolean isProfileInfo(Object obj) {

        return obj != null && obj instanceof ParsedProfileInfo;
    }

    /**
     * since selects the mode: 0 since connected, 1 since last sync, 2 from the beginning. With no
     * valid connection, only mode 0 returns anything, its help requests; modes 1 and 2 return
     * null. Modes 0 and 2 share collectProfileUpdates and differ only in the lower bound passed to
     * the row query.
     */
    public static ArrayList<ParsedProfileInfo> getProfileUpdates(final int since) {

        String[] labels = {"connected", "last sync", "beginning (all)"};

        logUpdate("Getting profile updates since " + labels[since]);

        ArrayList<ParsedProfileInfo> updates = null;

        ArrayList<Connection> connections = loadConnections();

        if(connections == null){

            if(since == 0){ // since connected
                updates = loadHelpRequestUpdates();
            }

            return updates;
        }

        switch (since){

            case 0: // connected
            case 2:{ // beginning (all)
                updates = collectProfileUpdates(connections, since);

                break;
            }

            case 1:{ // last sync

                updates = loadUpdatesForConnections(connections);

                break;
            }

            default:
                // invalid
                logUpdate("(getProfileUpdates): PANIC unknown value for since: "+ since);
        }

        return updates;
    }

    /**
     * For each connection an entry built from the connection itself goes in first, then each
     * parsed row for that peer is either appended or merged into an equal entry already in the
     * list. Help requests are appended last and the whole list is sorted newest first.
     */
    private static ArrayList<ParsedProfileInfo> collectProfileUpdates(
                        ArrayList<Connection> connections, int since) {

        ArrayList<ParsedProfileInfo> updates = new ArrayList<ParsedProfileInfo>();

        for(Connection c : connections){

            String uuid = c.getPeerId();
            // Mode 0 starts from the connection's own update time, mode 2 from 0 so every stored
            // row is read.
            Long since_latest = since == 0 ? c.getUpdateTime() : 0L;

            ParsedProfileInfo topItem =  new ParsedProfileInfo(c);

            updates.add(topItem);

            Cursor cu = ProfileDbManager.getInstance().getUpdatedRowsForNekt(uuid, since_latest);

            if(cu == null){

                continue;
            }

            // The empty cursor is closed before skipping, as the loop's own close below is not
            // reached on continue.
            if(cu.getCount() == 0){
                cu.close();

                continue;
            }

            while(cu.moveToNext()){

                ParsedProfileInfo pi = ProfileDbManager.getInstance().parseProfileRow(cu);

                if(pi == null){

                    continue;
                }

                // The source is set before merging so resolveContactItem can later fall back to
                // this connection's contact.
                pi.setSource(c);

                // indexOf relies on ParsedProfileInfo equality and scans the whole list, including
                // entries from earlier connections, so an equal row from another peer merges into
                // that peer's entry.
                int snippedIdx = updates.indexOf(pi);

                if(snippedIdx == -1){
                    updates.add(pi);
                } else{
                    ParsedProfileInfo snipped = updates.get(snippedIdx);
                    snipped.mergeFrom(pi);
                }
            }

            cu.close();
        }

        updates.addAll(loadHelpRequestUpdates());

        sortByTimestamp(updates);

        return updates;
    }

    /**
     * Returns null when there is no valid connection, otherwise the map built by buildUuidMap.
     */
    public static LinkedHashMap<String, ArrayList<String>> getConnectionUuidMap() {

        LinkedHashMap<String, ArrayList<String>> updates = null;

        ArrayList<Connection> connections = loadConnections();

        if(connections == null){
            return updates;
        }

        return buildUuidMap(connections);
    }

    /**
     * Handles every status-5 connection that is installed and valid: marks it seen, then writes
     * the current time into "data16" of its profile rows. count starts at the query size and drops
     * once per skipped connection, so the final log reports processed connections, for example 4
     * found with 1 uninstalled gives 3; total sums the updated rows.
     */
    public static void resetViewTimeMigration(boolean sTabletDevice) {

        Utilities.log(5, "*****Migration code STARTED for resetting view_time for Connection Table And ProfileTable ");

        ArrayList<Connection> connections = ConnectionsDb.getInstance().queryConnections(" status = 5");

        int count = connections.size();

        if(count == 0){

            logUpdate("resetViewTimeInConnectionAndProfileTable(): nothing to cleanup");
            return;
        }

        int total = 0;

        for(Connection c : connections){

            if(c.isUninstalled() || !c.isValid()){

                count--;
                continue;
            }

            c.markSeen();

            final ContentValues cv = new ContentValues();
            cv.put("data16", System.currentTimeMillis());

            int updated = ProfileDbManager.getInstance()
                    .insertRowChecked(c.getPeerId(), cv, sTabletDevice);

            if(updated > 0){
                total += updated;

                logUpdate(String.format(Locale.getDefault(),
                        "resetViewTimeInConnectionAndProfileTable(): updated %d rows " +
                                "for xid [%s] uuid [%s]",
                        updated,
                        c.getConnectionId(),
                        c.getPeerId()));
            }
        }

        logUpdate(String.format(Locale.getDefault(),
                "resetViewTimeInConnectionAndProfileTable(): %d rows updated for " +
                        "%d connections",
                total, count));

        Utilities.log(5, "*****Migration code ENDED for resetting view_time for Connection Table And ProfileTable ");
    }

    /**
     * Empty results become null so callers need only a null test.
     */
    private static ArrayList<Connection> loadConnections(){

        // filter out those we cannot connect to
        ArrayList<Connection> connections = ConnectionsDb.getInstance()
                .loadByFilter(2);

        ArrayList<Connection> validConnections = filterValidConnections(connections);

        if(validConnections == null || validConnections.size() == 0){

            validConnections = null;
        }

        return validConnections;
    }

    private static ArrayList<Connection> filterValidConnections(
            ArrayList<Connection> list) {

        ArrayList<Connection> filtered = new ArrayList<Connection>();

        for(Connection c : list){


            if(!isConnectionValid(c)){

                continue;
            }

            filtered.add(c);
        }

        return filtered;
    }

    public static boolean isConnection(Object obj) {

        return obj != null && obj instanceof Connection;
    }

    /**
     * Reads every changed row (lower bound 0) for each peer and appends the row's string values
     * under the connection's inviter phone. Two connections with the same inviter phone share one
     * list, and the LinkedHashMap keeps phones in the order they were first seen. Putting the same
     * list back again does not change it.
     */
    private static LinkedHashMap<String, ArrayList<String>> buildUuidMap(
                                                ArrayList<Connection> connections) {

        LinkedHashMap<String, ArrayList<String>> uuidMap = new LinkedHashMap<String, ArrayList<String>>();

        for(Connection c : connections){

            String uuid = c.getPeerId();
            Long since = 0L;

            Cursor cu = ProfileDbManager.getInstance().getUpdatedRowsForNekt(uuid, since);

            if(cu == null){

                continue;
            }

            // The empty cursor is closed here because continue skips the close at the end of the
            // loop.
            if(cu.getCount() == 0){
                cu.close();

                continue;
            }

            while(cu.moveToNext()){

                ArrayList<String> values = ProfileDbManager.getInstance().getRowValues(cu);

                if(values == null){

                    continue;
                }

                ArrayList<String> snippedValues = uuidMap.get(c.getInviterPhone());

                if(snippedValues == null){

                    snippedValues = new ArrayList<String>();
                }

                snippedValues.addAll(values);

                uuidMap.put(c.getInviterPhone(), snippedValues);
            }

            cu.close();
        }

        return uuidMap;
    }

    private static void logUpdate(String msg) {

        String label = "---> (ConnUpdateHelper): ";
        Utilities.log(5, label + msg);
    }

    /**
     * Orders entries newest first. An entry with summary detail or a summary name is ranked by its
     * summary timestamp, any other by getUpdatedTime. Comparing stamp2 to stamp1 reverses the
     * natural order, so 300 comes before 100. Both stamps must be non-null, as compareTo is called
     * on them directly.
     */
    private static void sortByTimestamp(ArrayList<ParsedProfileInfo> updates) {

        Collections.sort(updates, new Comparator<ParsedProfileInfo>() {

            @Override
            public int compare(ParsedProfileInfo o1, ParsedProfileInfo o2) {

                Long stamp1 = o1.getUpdatedTime();

                if(o1.hasSummaryDetail() || o1.hasSummaryName()){

                    stamp1 = o1.getSummary().getTimestamp();
                }

                Long stamp2 = o2.getUpdatedTime();

                if(o2.hasSummaryDetail() || o2.hasSummaryName()){

                    stamp2 = o2.getSummary().getTimestamp();
                }

                return stamp2.compareTo(stamp1);
            }
        });
    }

    /**
     * Inverts the remote config flag, so true means the connection feature is off.
     */
    public static boolean isFeatureDisabled() {

        boolean enabled = RemoteConfigManager.getInstance().isConnectionFeatureEnabled();

        return !enabled;
    }

    /**
     * Backs mode 1: each connection with at least one changed row yields one parsed entry, rather
     * than one per row as in collectProfileUpdates. A null lower bound is passed to the query. An
     * empty result becomes null, matching loadConnections.
     */
    private static ArrayList<ParsedProfileInfo> loadUpdatesForConnections(
            ArrayList<Connection> connections) {

        ArrayList<ParsedProfileInfo> updates = new ArrayList<ParsedProfileInfo>();

        for(Connection c : connections){

            String uuid = c.getPeerId();
            Long since = null;

            Cursor cu = ProfileDbManager.getInstance().getUpdatedRowsForNekt(uuid, since);

            //cursor can be a null
            if(cu == null){

                continue;
            }

            if(cu.getCount() > 0){

                ParsedProfileInfo pi = parseProfileUpdate(cu, c);

                if(pi != null){

                    updates.add(pi);
                }
            }

            cu.close();
        }

        return updates.size() > 0 ? updates : null;
    }

    /**
     * The kind field is set to the cursor's row count, so the entry records how many rows changed,
     * for example 3 rows give kind 3. The profile id is replaced with the connection's peer id.
     */
    private static ParsedProfileInfo parseProfileUpdate(Cursor cu, Connection c) {

        ParsedProfileInfo pi = ProfileDbManager.getInstance().parseProfileInfo(cu, false);

        if(pi == null){

            logUpdate("getProfileUpdates(): parse profile failed, skip adding to list");
            return null;
        }

        pi.setProfileId(c.getPeerId());
        pi.setKind(cu.getCount());

        return pi;
    }

    /**
     * Wraps each row from queryAllReqs in a HelpRequest and then a ParsedProfileInfo. It never
     * returns null, so collectProfileUpdates can addAll directly; that caller sorts again after
     * combining the lists.
     */
    private static ArrayList<ParsedProfileInfo> loadHelpRequestUpdates() {

        ArrayList<ParsedProfileInfo> helpItems = new ArrayList<ParsedProfileInfo>();

        Cursor cu = LogsDatabase.getInstance().queryAllReqs();

        if(cu != null){

            while(cu.moveToNext()){

                HelpRequest req = new HelpRequest(cu);

                ParsedProfileInfo helpProfile =  new ParsedProfileInfo(req);

                helpItems.add(helpProfile);
            }

            cu.close();
        }

        sortByTimestamp(helpItems);

        return helpItems;
    }

    public static boolean isBelow109() {
        return Utilities.isBelow109();
    }
}
