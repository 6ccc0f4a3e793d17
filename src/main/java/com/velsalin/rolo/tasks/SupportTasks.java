package com.velsalin.rolo.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.freshchat.consumer.sdk.Freshchat;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONObject;

/**
 * The app's upkeep operations of BackgroundTask: the diagnostics (the app's recent log) sent to
 * Rolo's server for support (171, Settings > Advanced and the app_diagnostics link), the push token
 * handed again to the support chat (197, the app_reset_fcm link), and the columns of the phone's
 * SMS, MMS and call stores kept as a row of the local database for the next sync (300,
 * MetadataCollector).
 */
class SupportTasks {

    private SupportTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        return type == 171 || type == 197 || type == 300;
    }

    static Object run(Context context, int type, Object arg) throws Exception {
        switch (type) {
            case 171:
                return sendDiagnostics();
            case 197:
                Freshchat.getInstance(context).setPushRegistrationToken(Utilities.getFcmToken());
                return Boolean.TRUE;
            default:
                // the metadata row (data_type 111) -> 0 when kept, 1 when it could not be
                return ContactDatabase.getInstance().insertMetadataRow((ContentValues) arg);
        }
    }

    /**
     * Posts the app's recent log to the server; true when it took it. The result is also kept as the
     * status the screens show (11 sent, 10 not), and the diagnostics request is done either way.
     */
    private static Boolean sendDiagnostics() throws Exception {
        JSONObject req = new JSONObject();
        req.put("userid", AppPreferences.getString("userid"));
        req.put("installid", AppPreferences.getString("installid"));
        req.put("logs", Utilities.getRecentLog());
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/user/diagnostics", req.toString());
        boolean sent = response != null && "200".equals(new JSONObject(response).optString("errorcode"));
        Utilities.log(Log.WARN, "Diagnostics sent: " + sent);
        AppPreferences.putInt("snackbarStatus", sent ? 11 : 10);
        ContactSyncManager.getInstance().clearDiagnosticsFlag();
        return sent;
    }
}
