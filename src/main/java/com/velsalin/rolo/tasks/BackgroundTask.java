package com.velsalin.rolo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velsalin.rolo.util.Utilities;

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
        if (callback != null) {
            callback.onResult(result, taskType);
        }
    }

    /** The operation of each task type. */
    private Object run(int type, Object arg) throws Exception {
        switch (type) {
            default:
                Utilities.log(Log.WARN, "BackgroundTask: no operation for task type " + type);
                return null;
        }
    }
}
