package com.velsalin.rolo.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.velsalin.rolo.background.FeedUpdateService;
import com.velsalin.rolo.billing.BillingManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactSummary2;
import com.velsalin.rolo.model.LabelEntry;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.ui.support.HelpRequest;
import com.velsalin.rolo.ui.support.HelpResponse;
import com.velsalin.rolo.ui.support.InteractionUtils;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.homefeed.HomeFeedManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * The home feed, connection and premium operations of BackgroundTask: the home tab's cards and
 * their refresh; the numbers of a contact to invite; connections with other Rolo users (list,
 * requests and answers) against Rolo's server; questions to connections and their answers; the premium screen's products, promo codes and purchases.
 */
class SocialTasks {

    private SocialTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        switch (type) {
            case 52: case 55: case 61: case 157: case 259: case 260: case 261:
            case 285: case 287: case 289: case 290: case 294: case 295: case 296: case 297: case 298: case 299:
            case 341: case 347: case 349:
                return true;
            default:
                return false;
        }
    }

    static Object run(Context context, int type, Object arg, Object arg2) throws Exception {
        switch (type) {
            case 55:
                // the home tab's cards, built again from the local data (arg: why, for the log)
                return HomeFeedManager.getInstance().refreshCards((Integer) arg);
            case 61:
                // a home feed event (HomeFeedManager's reasons: 2 accepted, 7 resumed, ...) rebuilds the cards it touches
                return HomeFeedManager.getInstance().onRefreshRequest((Integer) arg, null);
            case 52:
                // the contacts' social feeds, refreshed by FeedUpdateService (its sync type 52)
                return context.startService(new Intent(context, FeedUpdateService.class).putExtra("localDataStore", 52));
            case 157: {
                // the numbers of a contact to invite to Rolo (the invite buttons read the default one): from
                // Rolo's store, else from the phonebook (the suggestions are the phonebook's favourites)
                String key = ((ContactItem) arg).getKey();
                ArrayList<Section> numbers = ContactStore.getInstance().getContactInfo(key).getEntries();
                return numbers != null && !numbers.isEmpty() ? numbers : ContactSyncer.getInstance().getPhoneRecords(key);
            }
            case 259:
                // the premium screen's products, from Rolo's server
                return BillingManager.getInstance().listProducts();
            case 260:
                // a promo (or referral) code checked on the server: its answer, {"errorcode", "productId"}
                return BillingManager.getInstance().checkPromo((String) arg);
            case 261:
                return putPurchase((String[]) arg, (String) arg2);
            case 294:
                // the connection list's pending card, with the user's connections first fetched from
                // the server: requests to and from the user, invites, update requests
                syncConnections();
                return HomeFeedManager.getInstance().loadFeedCards(true);
            case 297:
                // the connection list's connected users (the list asks once the pending card is in)
                return ConnectionsDb.getInstance().loadByFilter(2);
            case 298:
                // the contacts to suggest: {Rolo users, others}, the most contacted first
                return ContactCache.getInstance().getAllContactsOrderByFrequent(
                        ContactSyncer.getInstance().getFrequentContacts(context), false);
            case 299:
                syncConnections();
                return pendingLists();
            case 285:
                return requestConnections((ContactSummary2) arg);
            case 287: case 289: case 295: case 296:
                // accept (5) or decline (4) the request whose id is the label
                return respond((LabelEntry) arg);
            case 290:
                return ConnectionsDb.getInstance().markNotificationViewed(((LabelEntry) arg).getLabel());
            case 341:
                // a question to the user's connections, saved and synced; its status tells how it went
                ((HelpRequest) arg).post();
                return arg;
            case 347:
                // an answer to a connection's question, saved and synced
                ((HelpResponse) arg).post();
                return arg;
            case 349:
                // the answers to a question
                return InteractionUtils.getResponseUpdates((HelpRequest) arg);
            default:
                return null;
        }
    }

    /** The user's connections from Rolo's server into the local table; false when it can't be reached. */
    private static boolean syncConnections() throws Exception {
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/conn/list", userRequest().toString());
        if (Utilities.isEmpty(response)) {
            return false;
        }
        JSONArray list = new JSONObject(response).optJSONArray("connections");
        if (list != null) {
            ConnectionsDb.getInstance().updateFromJson(list, false);
        }
        return list != null;
    }

    /**
     * The pending screen's lists: {requests received, requests sent, numbers invited to Rolo,
     * users asked to update Rolo}.
     */
    private static Object[] pendingLists() {
        ArrayList<ListEntry> received = new ArrayList<>();
        ArrayList<ListEntry> sent = new ArrayList<>();
        ArrayList<ListEntry> invited = new ArrayList<>();
        ArrayList<ListEntry> updates = new ArrayList<>();
        ArrayList<ListEntry> cards = HomeFeedManager.getInstance().loadFeedCards(true);
        for (ListEntry card : cards == null ? new ArrayList<ListEntry>() : cards) {
            if (card.getIndex() == 500) {
                (((Connection) card.getPayload()).isInitiatedByMe() ? sent : received).add(card);
            } else {
                (card.getIndex() == 2011 ? invited : updates).add(card);
            }
        }
        return new Object[]{received, sent, invited, updates};
    }

    /**
     * Asks each user named (by uuid) to connect: {0 sent, 1 offline, 2 server unreachable, or the
     * server's code (20 not a Rolo user)} and the names.
     */
    private static Object[] requestConnections(ContactSummary2 acceptors) throws Exception {
        if (!Utilities.isNetworkAvailable()) {
            return new Object[]{1, acceptors};
        }
        int code = 0;
        for (String uuid : acceptors.getNames()) {
            String response = Utilities.postForString(Utilities.getBaseUrl() + "/conn/request",
                    userRequest().put("to", uuid).toString());
            if (Utilities.isEmpty(response)) {
                return new Object[]{2, acceptors};
            }
            int answer = Integer.parseInt(new JSONObject(response).optString("errorcode", "500"));
            if (answer != HttpURLConnection.HTTP_OK) {
                code = answer;
            }
        }
        syncConnections();
        return new Object[]{code, acceptors};
    }

    /** Answers a connection request: the connection as it now is, or an error code (1 offline, 2 unreachable). */
    private static Object respond(LabelEntry answer) throws Exception {
        if (!Utilities.isNetworkAvailable()) {
            return 1;
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/conn/respond",
                userRequest().put("xid", answer.getLabel()).put("status", answer.getIndex()).toString());
        if (Utilities.isEmpty(response)) {
            return 2;
        }
        int code = Integer.parseInt(new JSONObject(response).optString("errorcode", "500"));
        if (code != HttpURLConnection.HTTP_OK) {
            return code;
        }
        ContentValues values = new ContentValues();
        values.put("status", answer.getIndex());
        values.put("update_time", System.currentTimeMillis());
        ConnectionsDb.getInstance().updateConnection(answer.getLabel(), values);
        return ConnectionsDb.getInstance().fetchByXid(answer.getLabel());
    }

    /** Who is asking, as every call to Rolo's server starts. */
    private static JSONObject userRequest() throws Exception {
        return new JSONObject().put("userid", AppPreferences.getString("userid"))
                .put("installid", AppPreferences.getString("installid"));
    }

    /**
     * Sends a purchase to the server: {purchase JSON, order id, promo code, "bypass" for a free
     * product} and its status; a free product is marked by its product id. True once the server took it.
     */
    private static Boolean putPurchase(String[] p, String status) throws Exception {
        String freeProductId = "bypass".equals(p[3]) ? new JSONObject(p[0]).optString("productId") : null;
        return BillingManager.getInstance().putPurchaseInfo(p[0], p[1], p[2], status, freeProductId);
    }
}
