/*
 * Helpers for interaction notifications. checkUpdates() reads the stored last-notified time and
 * pulls requests and responses changed since then from the logs database. It filters out the
 * user's own, private, resolved, deleted and muted items, stores the newest request update time as
 * the next starting point, and hands the remaining items to the notification builder. The other
 * helpers decode cursor rows, compare creator ids with the stored user id, format keys and titles,
 * filter connections, and collect cached contact ids paired with their uid values.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.model.ContactCard;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class InteractionUtils {

    /**
     * Tries the full photo Uri first and falls back to the thumbnail only when the photo is null;
     * an empty photo string does not trigger the fallback. Any decoding error yields null rather
     * than propagating.
     */
    public static Bitmap loadProfileImage(Context context, ContactItem contact) {
        if(contact == null)
            return null;
        try {
            String imgUrl = contact.getPhotoUrl();
            if(imgUrl == null) {
                imgUrl = contact.getThumbUrl(); // as fallback
            }
           if(!Utilities.isEmpty(imgUrl))
               try {
               return MediaStore.Images.Media
                       .getBitmap(context.getContentResolver(), Uri.parse(imgUrl));
           } catch (Exception ex) {
                Utilities.log(5, "Profile Change: Notification: When taking image from Url On notification");
               ex.printStackTrace();
               return null;
           }
       } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create ProfileChange notifications : " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Returns the stored timestamp. When none is stored (-1), it uses the default since-time, and
     * when that is also -1 it uses 0, so a first run starts from the earliest possible time.
     */
    public static Long getLastNotifiedTime() {
        Long since = AppPreferences.getLong("keyInteractionsLastNotifiedTime");
        if(since == -1) {
            since = Utilities.getDefaultSinceTime();
        }
        if(since == -1) {
            since = 0L;
        }
        logDebug("checkUpdates since: " + Utilities.formatTime(since));
        return since;
    }

    /**
     * For key "resp" the result is "resp_" followed by the formatted timestamp.
     */
    public static String makeKeyWithTime(String key, Long timestamp) {
        return(key + "_")
                + Utilities.formatTimeKey(timestamp);
    }

    /**
     * Returns null when the request is null or the query fails, otherwise a list that may be
     * empty. For a private request every response row is kept; for other requests only reply-all
     * responses or ones owned by this user are kept, so a private reply between other users is
     * dropped.
     */
    public static ArrayList<HelpResponse> getResponseUpdates(HelpRequest req) {
        if(req == null)
            return null;

        Cursor c = LogsDatabase.getInstance().queryResponses(req.getRequestId());
        if(c == null) {
            return null;
        }

        ArrayList<HelpResponse> resps = new ArrayList<HelpResponse>();

        while (c.moveToNext()) {
            HelpResponse resp = new HelpResponse(req, c);

            if(req.isPrivate()) {
                // private req, so any update is good
                resps.add(resp);
                continue;
            }

            if(resp.isReplyAll() || resp.isOwnedByMe()) {
                // (resp is not private) or (my own resp)
                resps.add(resp);
                continue;
            }

            // resp is private, and doesnt belong to me
            logDebug("fetchUpdatedResps: ignore private update: " + resp.getUid());
        }
        c.close();

        return resps;
    }

    /**
     * String.split drops trailing empty pieces but keeps inner ones: "a,,b," gives [a, "", b]. A
     * null argument throws NullPointerException.
     */
    public static ArrayList splitCsv(String cs) {
        String colnames[] = cs.split(",");
        ArrayList arLst = new ArrayList();
        for (String colname : colnames) {
            arLst.add(colname);
        }
        return arLst;
    }

    /**
     * A null input means the connections are loaded from the database with filter 0 instead. The
     * input list itself is left unchanged, and a new list of the valid entries is returned.
     */
    public static ArrayList<Connection> filterValidConnections(ArrayList<Connection> connAll) {
        if(connAll == null)
            connAll = ConnectionsDb.getInstance().loadByFilter(0);

        ArrayList<Connection> validConns = new ArrayList<>();
        for(Connection conn : connAll) {
            logDebug("-----------------------------> valid conn\n" + conn.describe());
            if(conn.isValid() == false)
                continue;

            validConns.add(conn);
        }
        return validConns;
    }

    public static void setLastNotifiedTime(Long since) {
        AppPreferences.putLong("keyInteractionsLastNotifiedTime", since);
    }

    /**
     * Returns false when either id is missing or when the table is not one of the four known ones;
     * the match ignores case.
     */
    public static boolean isMyUid(String table, Cursor cursor) {
        String creatorUid = getCreatorUid(table, cursor);
        String myUid = AppPreferences.getString("KEY_MY_UID");
        if((myUid == null) || (creatorUid == null))
            return false;
        return myUid.equalsIgnoreCase(creatorUid);
    }

    /**
     * Looks up the request's most recent response among those fetched in this pass. An unknown uid
     * counts as private, so a request whose recent response predates the window or was dropped as
     * invalid is skipped by checkUpdates instead of notified.
     */
    private static boolean isRecentRespPrivate(String recentRespUid, ArrayList<HelpResponse> responses) {
        if(Utilities.isEmpty(recentRespUid))
            return false;
        for(HelpResponse resp : responses) {
            if(recentRespUid.equalsIgnoreCase(resp.getUid())) {
                return (!resp.isReplyAll()) && (!resp.isOwnedByMe());
            }
        }
        Utilities.logPanic("InteractionUtils.isRecentRespPrivate: updated resp missing in resps table: " + recentRespUid);
        return true;
    }
    /**
     * Own requests are titled with the request id, others with the id of the newest response.
     */
    public static String buildNotificationText(HelpRequest request) {
        String title;
        if (request.isMine()) {
            title = ApplicationNekt.getAppContext().getString(R.string.new_post_prefix_with_data, request.getRequestId());
        } else {
            title = ApplicationNekt.getAppContext().getString(R.string.new_resp_with_data, request.getLatestRespId());
        }
        return title;
    }

    /**
     * All four known tables read the same creator_uid column; any other table name gives null.
     */
    private static String getCreatorUid(String table, Cursor cursor) {
        switch(table) {
            case "groups":
                return cursor.getString(cursor.getColumnIndex("creator_uid"));
            case "reqs":
                return cursor.getString(cursor.getColumnIndex("creator_uid"));
            case "resps":
                return cursor.getString(cursor.getColumnIndex("creator_uid"));
            case "feedback":
                return cursor.getString(cursor.getColumnIndex("creator_uid"));
        }
        return null;
    }

    public static ArrayList<HelpRequest> checkUpdates() {
        Long since = getLastNotifiedTime();
        // Newest update time across all fetched requests, including ones filtered out later, so
        // that none of them is seen again on the next run.
        Long nextTimeToBeNotified = 0L;

        ArrayList<HelpResponse> respUpdated = fetchUpdatedResps(since);
        ArrayList<HelpResponse> respOtherUpdated = new ArrayList<HelpResponse>();
        int invalidResps = 0, myResps = 0;
        if(respUpdated.size() > 0) {
            // Each response counts as mine, as a successful response from someone else that will
            // be notified, or as invalid.
            for(HelpResponse resp : respUpdated) {
                if(resp.isMine()) {
                    myResps++;
                    continue;
                }
                if(resp.isSuccess()) {
                    respOtherUpdated.add(resp);
                    continue;
                }
                invalidResps++;
            }
        }
        logDebug(String.format("checkUpdates: Resps tot_updated[%d] othersResp[%d] myResp[%d] invalid[%d]",
                respUpdated.size(), respOtherUpdated.size(), myResps, invalidResps));

        ArrayList<HelpRequest> reqUpdated = fetchRequests(since);
        ArrayList<HelpRequest> reqFinalUpdated = new ArrayList<HelpRequest>();
        int privResps = 0, ignMyResp = 0, muteCnt = 0, myNewReq = 0;
        if(reqUpdated.size() > 0) {
            for (HelpRequest req : reqUpdated) {
                req.setRecentResp(null);
                boolean isMyReq = req.isMine();
                if(req.getUpdateTime() > nextTimeToBeNotified) {
                    // note: includes my resps as well
                    nextTimeToBeNotified = req.getUpdateTime();
                }

                // Checks run in order and the first match decides: own private request, private
                // recent response, resolved, deleted, muted. After those, only successful requests
                // are notified.
                if((req.isPrivate()) && (isMyReq)) {
                    myNewReq++;
                    continue;
                }
                if(isRecentRespPrivate(req.getRecentRespUid(), respUpdated)) {
                    privResps++;
                    continue;
                }
                if (req.isResolved()) {
                    // user already marked the request resolved so notifications are not required
                    continue;
                }
                if (req.isDeleted()) {
                    // deleted
                    ignMyResp++;
                    continue;
                }
                if(isMyReq == false) {
                    // post notifications only reqs withut activity from me
                    if(isMuted(req) == true) {
                        muteCnt++;
                        continue;
                    }
                }
                if(req.isSuccess()) {
                    reqFinalUpdated.add(req);
                }
            }
        }
        // The myResp slot repeats the response count from above, and the unknown slot shows the
        // deleted count.
        logDebug(String.format("checkUpdates: Reqs tot_updated[%d] notifiable[%d], myNewReq[%d] privResp[%d] myResp[%d] unknown[%d] muted[%d]",
                reqUpdated.size(), reqFinalUpdated.size(), myNewReq, privResps, myResps,  ignMyResp, muteCnt));

        // When no request was fetched, the stored time stays unchanged, so the same window is
        // searched again next time.
        if(nextTimeToBeNotified > 0) {
            // save the last used time to nextTimeToBeNotified
            setLastNotifiedTime(nextTimeToBeNotified);
        }

        NotificationBuilder.getInstance().notifyInteractions(ApplicationNekt.getAppContext(),
                reqFinalUpdated, respOtherUpdated);
        // Returns every fetched request, not just the notified subset.
        return reqUpdated;
    }

    /**
     * A failed query yields an empty list; rows that do not parse successfully are dropped.
     */
    private static ArrayList<HelpRequest> fetchRequests(Long since) {
        ArrayList<HelpRequest> reqUpdated = new ArrayList<HelpRequest>();

        Cursor c = LogsDatabase.getInstance().queryTableSince("reqs", since);
        if(c == null)
            return reqUpdated;

        while(c.moveToNext()) {
            HelpRequest req = new HelpRequest(c);
            if(req.isSuccess()) {
                reqUpdated.add(req);
            }
        }
        c.close();
        return reqUpdated;
    }

    private static void logDebug(String msg) {
        Utilities.log(5, "---> (InteractionUtils) " + msg);
    }

    public static int getAllFlagsMask() {
        // lowest seven flag bits set
        return 127;
    }

    /**
     * Uses the same choice as buildNotificationText: request id for own requests, latest response
     * id otherwise.
     */
    public static String getItemId(HelpRequest req) {
        if(req.isMine()) {
            return req.getRequestId();
        }
        return req.getLatestRespId();
    }

    /**
     * Response rows are built without their request. Invalid rows are discarded; private ones from
     * other users are kept so that isRecentRespPrivate can recognise them.
     */
    private static ArrayList<HelpResponse> fetchUpdatedResps(Long since) {
        ArrayList<HelpResponse> respUpdated = new ArrayList<HelpResponse>();

        Cursor c = LogsDatabase.getInstance().queryTableSince("resps", since);
        if(c == null)
            return respUpdated;

        while(c.moveToNext()) {
            HelpResponse resp = new HelpResponse(null, c);
            if(resp.isSuccess() == false) {
                Utilities.logLine("InteractionUtils.fetchUpdatedResps: ignore invalid update: ");
                resp.discard();
                continue;
            }
            if ((resp.isReplyAll()) || (resp.isOwnedByMe())) {
                // (resp is not private) or (my own resp)
                respUpdated.add(resp);
            } else {
                respUpdated.add(resp); // add it anyways
                Utilities.logLine("InteractionUtils.fetchUpdatedResps: detected private update: " + resp.getUid());
            }

        }
        c.close();

        return respUpdated;
    }

    /**
     * Private requests are never muted. A public one counts as muted unless at least one of its
     * responses is mine, so other users' threads notify only after this user has taken part in
     * them.
     */
    private static boolean isMuted(HelpRequest req) {
        if(req.isPrivate()) {
            // private req so no thanks
            return false;
        }

        ArrayList<HelpResponse> resps = getResponseUpdates(req);
        for(HelpResponse resp : resps) {
            if((resp.isMine()) || (resp.isOwnedByMe())) {
                // i have replied atlast once (or my resp), so no more thanks
                return false;
            }
        }
        return true;
    }

    /**
     * Returns two index-aligned lists: contact ids at index 0 and uids at index 1. They cover
     * cached profiles whose id appears in the contact id list and whose name value is neither
     * empty nor "0". Order follows HashMap iteration, and a missing cache gives two empty lists.
     */
    public static Object[] getRoloCtcIds() {
        ArrayList cids = new ArrayList();
        ArrayList uids = new ArrayList();

        ContactCache ctcCache = ContactCache.getInstance();
        ArrayList<String> cidLst = ctcCache.getContactIds();
        HashMap<String, ContactCard> cntctLst = ctcCache.getProfileMapping();
        String uid = null;

        if((cidLst == null) || (cntctLst == null)) {
            logDebug("(getRoloCtcIds) failure - empty cache?");
            return new Object[]{cids, uids};
        }

        for(Map.Entry<String, ContactCard> entryCtc : cntctLst.entrySet()) {
            String cid = entryCtc.getKey();
            ContactCard card = entryCtc.getValue();
            if(cidLst.contains(cid) == false) {
                continue;
            }

            uid = card.getName();
            if(Utilities.isEmpty2(uid) || uid.equals("0")) {
                continue;
            }
            cids.add(cid);
            uids.add(uid);
        }

        logDebug("(getRoloCtcIds) fetched uids: " + Arrays.toString(uids.toArray()));
        return new Object[]{cids, uids};
    }

    /**
     * Builds the full pair of lists just to count the first one.
     */
    public static int getRoloCtcCount() {
        int cnt = ((ArrayList)getRoloCtcIds()[0]).size();
        return cnt;
    }
}
