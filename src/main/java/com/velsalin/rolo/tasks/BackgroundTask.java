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
            case 361:
                return applyReferralCode((String) arg);
            default:
                Utilities.log(Log.WARN, "BackgroundTask: no operation for task type " + type);
                return null;
        }
    }

    /** Applies a friend's referral code on the server; its free days join the free premium period. */
    private Object applyReferralCode(String code) throws Exception {
        JSONObject req = new JSONObject();
        req.put("userid", AppPreferences.getString("userid"));
        req.put("installid", AppPreferences.getString("installid"));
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
}
