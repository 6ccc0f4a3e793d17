package com.velsalin.rolo.sync2;

import android.util.Log;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's data in step with Rolo's server: backs the local databases up, restores them,
 * and hands out the cloud-store credentials the server issues for this user.
 */
public class SyncManager {

    private static SyncManager instance;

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
}
