/*
 * Contract for the work that CallbackTask runs: execute is called on the background thread, and
 * its return value goes to onResult, or to onCancel if the task was cancelled. The remaining
 * methods cover lifecycle control, progress, JSON and HTTP response handling, error reporting and
 * keyed string setters; their behaviour depends on each implementation.
 */
package com.sinch.task;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface TaskCallback {

    void start();

    void reset();

    void stop();

    void finish();

    void retry();

    boolean isDone();

    boolean isReady();

    boolean post(Runnable runnable);

    void pause();

    void resume();

    int getProgress();

    void handleJson(JSONObject json, String key);

    void report(int code, String message, String detail, Map data);

    /**
     * CallbackTask passes a DeviceUtils built around itself as the argument.
     */
    Object execute(TaskCallback task);

    void release();

    void onResult(Object result);

    void onException(Exception exception);

    void onCancel(Object result);

    void onStatus(boolean first, boolean second, JSONObject json);

    com.sinch.verification.internal.http.HttpService toVerificationResult(Object result);

    void onFailure(Exception exception);

    void onError(HttpResponse response);

    List getItems();

    void putFirst(String key, String value);

    void putSecond(String key, String value);

    void putThird(String key, String value);

    void putFourth(String key, String value);

    void putFifth(String key, String value);

    void putSixth(String key, String value);

    void attach(TaskCallback task);

    void detach(TaskCallback task);
}
