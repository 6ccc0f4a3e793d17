package com.velsalin.rolo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * The app's one background task: runs the operation named by its task type off the main thread
 * with the argument it was given, and hands the result and the task type to the callback on the
 * main thread.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Object> {

    private final Context context;
    private final ValueCallback callback;
    private final Object arg;
    /** Second argument, for the operations that take two. */
    private final Object arg2;
    private final int taskType;
    /** Set by the screen that started the task when it no longer wants the result. */
    public boolean cancelled;

    public BackgroundTask(Context context, ValueCallback callback, Object arg, int taskType) {
        this(context, callback, arg, null, taskType);
    }

    public BackgroundTask(Context context, ValueCallback callback, Object arg, Object arg2, int taskType) {
        this.context = context;
        this.callback = callback;
        this.arg = arg;
        this.arg2 = arg2;
        this.taskType = taskType;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            return run(taskType, arg);
        } catch (Exception e) {
            Utilities.log(Log.ERROR, "BackgroundTask " + taskType + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null && !cancelled) {
            callback.onResult(result, taskType);
        }
    }

    /** The operation of each task type. */
    private Object run(int type, Object arg) throws Exception {
        switch (type) {
            case 293:
                return requestAppUpgrade((String) arg);
            case 317:
                return inviteBySms((Object[]) arg);
            case 361:
                return applyReferralCode((String) arg);
            default:
                Utilities.log(Log.WARN, "BackgroundTask: no operation for task type " + type);
                return null;
        }
    }

    /** Applies a friend's referral code on the server; its free days join the free premium period. */
    private Object applyReferralCode(String code) throws Exception {
        JSONObject req = userRequest();
        req.put("promo", code);
        String response = Utilities.postForString(Utilities.getPurchaseUrl() + "apply_ref", req.toString());
        if (Utilities.isEmpty(response)) {
            return HttpURLConnection.HTTP_UNAVAILABLE;
        }
        JSONObject resp = new JSONObject(response);
        int errorCode = Integer.parseInt(resp.optString("errorcode", "500"));
        if (errorCode == HttpURLConnection.HTTP_OK) {
            ReferralManager.getInstance().addFreeDays(resp.optInt("free_days"));
        }
        return errorCode;
    }

    /** The request to Rolo's server every connection and invite call starts from: who is asking. */
    private static JSONObject userRequest() throws Exception {
        JSONObject req = new JSONObject();
        req.put("userid", AppPreferences.getString("userid"));
        req.put("installid", AppPreferences.getString("installid"));
        return req;
    }

    /**
     * Asks the server to tell a Rolo user their app is too old for connections.
     * {0, their uuid} once the server took it, null otherwise.
     */
    private Object requestAppUpgrade(String uuid) throws Exception {
        JSONObject req = userRequest();
        req.put("to", uuid);
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/conn/upgrade_request", req.toString());
        if (Utilities.isEmpty(response) || !"200".equals(new JSONObject(response).optString("errorcode"))) {
            return null;
        }
        return new Object[]{0, uuid};
    }

    /**
     * Has the server send an invitation SMS to {phone number, message or null}. {0} when sent,
     * {1} offline, else {the server's error code}.
     */
    private Object inviteBySms(Object[] params) throws Exception {
        if (!Utilities.isNetworkAvailable()) {
            return new Object[]{1};
        }
        JSONObject req = userRequest();
        req.put("phone", params[0]);
        if (params.length > 1 && params[1] != null) {
            req.put("message", params[1]);
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/invite/sms", req.toString());
        if (Utilities.isEmpty(response)) {
            return new Object[]{HttpURLConnection.HTTP_UNAVAILABLE};
        }
        int code = Integer.parseInt(new JSONObject(response).optString("errorcode", "500"));
        return new Object[]{code == HttpURLConnection.HTTP_OK ? 0 : code};
    }
}
