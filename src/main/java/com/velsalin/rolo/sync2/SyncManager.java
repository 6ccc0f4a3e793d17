package com.velsalin.rolo.sync2;

import android.util.Log;

import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's data in step with Rolo's server: backs the local databases up, restores them,
 * and hands out the cloud-store credentials the server issues for this user.
 */
public class SyncManager {

    private static SyncManager instance;

    private volatile boolean busy;
    private Listeners.TimeListener listener;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * The Cognito token, identity id and expiry date the server issues for this user and install,
     * in that order; null when the server can't be reached or refuses.
     */
    public String[] getCognitoCredentials() {
        JSONObject request = new JSONObject();
        try {
            request.put("userid", AppPreferences.getString("userid"));
            request.put("installid", AppPreferences.getString("installid"));
        } catch (JSONException e) {
            return null;
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/aws/cognito", request.toString());
        if (Utilities.isEmpty(response)) {
            Utilities.log(Log.WARN, "Sync: no cognito credentials from server");
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            return new String[]{json.getString("token"), json.getString("identityId"), json.getString("expiry")};
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Sync: bad cognito credentials " + e.getMessage());
            return null;
        }
    }

    /**
     * Forgets this install's id after the server refused it (the account moved to another phone):
     * the user signs in again through onboarding, which issues a new one.
     */
    public void resetInstallId() {
        AppPreferences.remove("installid");
        AppPreferences.remove("isInvalidInstallIdPopupDisplay");
        AppPreferences.remove("ONBOARDING_STATE");
    }

    /** True while a backup or restore of the user's data is running. */
    public boolean isBusy() {
        return busy;
    }

    /** Sync work waits while there is no Rolo account to sync with. */
    public boolean isBackgroundWorkBlocked() {
        return Utilities.isPushDataBlocked();
    }

    /** The screen that shows backup progress: told when a sync starts and when it ends. */
    public synchronized void registerListener(Listeners.TimeListener listener) {
        this.listener = listener;
    }

    public synchronized void unregisterListener() {
        listener = null;
    }

    /** Stage of the restore of the user's backup; -1 when none is under way. */
    public void setRestoreStage(int stage) {
        AppPreferences.putInt("KEY_RESTORE_STAGE", stage);
    }

    /** Local automerge of duplicates finished: setup of the contacts is complete. */
    public void onMergeSuccess() {
        if (AppPreferences.getSystemSetup() < 109) {
            AppPreferences.setSystemSetup(109);
        }
        Utilities.log(Log.WARN, "Sync: automerge completed");
    }

    /** Local automerge failed: setup stays incomplete, so the periodic check runs it again. */
    public void onMergeFailed() {
        Utilities.log(Log.WARN, "Sync: automerge failed, setup stage " + AppPreferences.getSystemSetup());
    }

    /** Forgets this install's sync state and account (the server refused them). */
    public void clearSyncData() {
        AppPreferences.remove("rolo_sync_time");
        AppPreferences.remove("completedTableMap");
        AppPreferences.remove("userid");
        AppPreferences.remove("installid");
    }

    /**
     * Asks the server to delete the user's backed-up data of one type ("call" or "sms"); 0 when it
     * did, 1 when the server could not be reached or refused.
     */
    public int deleteFromServer(String dataType) {
        JSONObject request = new JSONObject();
        try {
            request.put("userid", AppPreferences.getString("userid"));
            request.put("installid", AppPreferences.getString("installid"));
            request.put("type", dataType);
        } catch (JSONException e) {
            return 1;
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/sync/delete", request.toString());
        if (!isOk(response)) {
            Utilities.log(Log.WARN, "Sync: delete of " + dataType + " backup failed: " + response);
            return 1;
        }
        return 0;
    }

    /** True when the server answered with errorcode 200. */
    private static boolean isOk(String response) {
        if (response == null) {
            return false;
        }
        try {
            return "200".equals(new JSONObject(response).optString("errorcode"));
        } catch (JSONException e) {
            return false;
        }
    }

    /** Sends the analytics events kept for the server; 3 when it took them, 1 offline, 2 refused. */
    public int uploadEvents(JSONArray events) {
        JSONObject request = new JSONObject();
        try {
            request.put("userid", AppPreferences.getString("userid"));
            request.put("installid", AppPreferences.getString("installid"));
            request.put("events", events);
        } catch (JSONException e) {
            return 2;
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/events", request.toString());
        if (Utilities.isEmpty(response)) {
            return 1;
        }
        try {
            return "200".equals(new JSONObject(response).optString("errorcode")) ? 3 : 2;
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Sync: bad events response " + e.getMessage());
            return 2;
        }
    }
}
