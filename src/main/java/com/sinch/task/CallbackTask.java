/*
 * Runs a TaskCallback's execute on an AsyncTask background thread, then hands its return value to
 * onResult on the main thread, or to onCancel if the task was cancelled.
 */
package com.sinch.task;

import android.os.AsyncTask;

/**
 * AsyncTask that runs a callback task in a background thread.
 */
final class CallbackTask extends AsyncTask<Object, Object, Object> {
    private final TaskCallback callback;

    public CallbackTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return callback.execute(new DeviceUtils(this));
    }

    @Override
    public final void onPostExecute(Object result) {

        callback.onResult(result);
    }
    @Override
    protected final void onCancelled(Object result) {
        // AsyncTask calls this instead of onPostExecute after cancellation, so the callback gets
        // onResult or onCancel, not both.
        callback.onCancel(result);
    }
}
