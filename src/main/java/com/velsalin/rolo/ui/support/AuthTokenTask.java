/*
 * Fetches a Google auth token for one account on a background thread and reports the outcome to a
 * ResultReceiver. doInBackground calls fetchAuthToken, then passes the resulting string to
 * sendResponseToReceiver, which puts it under "responseKey" and sends it with result code 59. That
 * string is the token, a marker value when the user must act or the auth call fails, or null on
 * other errors. When recovery is possible, the recovery intent is launched with request code 6000,
 * so its outcome returns to the launching component's onActivityResult with that code.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.velsalin.rolo.util.Utilities;

import java.io.IOException;

public class AuthTokenTask extends AsyncTask {
    private Activity activity;
    private Fragment fragment;
    private String accountName;
    private ResultReceiver receiver;

    public AuthTokenTask(Activity act, String accName, ResultReceiver recr) {
        activity = act;
        accountName = accName;
        receiver = recr;
    }

    /**
     * Any exception while building or sending the bundle, including a null receiver, is logged and
     * swallowed so doInBackground still returns normally.
     */
    private void sendResponseToReceiver(String result) {

        Utilities.log(5, "Sent resp 59");
        try {
            Bundle bndl = new Bundle();
            bndl.putSerializable("responseKey", result);
            receiver.send(59, bndl);
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Exception in sendResponseToReceiver : " + e.getMessage());
        }
    }

    /**
     * Returns the token on success. A recoverable auth error starts the supplied intent from the
     * activity, or else from the fragment when it is added, and returns "WAIT_FOR_ACTTION". Other
     * GoogleAuthException cases return "GOOGLE_AUTH_EXCEPTION". Any other exception is logged and
     * null is returned.
     */
    protected String fetchAuthToken() throws IOException {
        String responseToSend = null;
        // UserRecoverableAuthException extends GoogleAuthException, so its catch must come before
        // the broader one or Java rejects it as unreachable.
        try {
            responseToSend = Utilities.getGoogleToken(accountName);
        } catch (UserRecoverableAuthException e) {
            Utilities.log(5, "UserRecoverableAuthException: try to show UI and get from user");
            if (activity != null) {
                activity.startActivityForResult(e.getIntent(), 6000);
            } else {
                if (fragment.isAdded())
                    fragment.startActivityForResult(e.getIntent(), 6000);
                else
                    Utilities.log(5, "Fragment not added");
            }
            // The marker is returned whether or not a screen could be launched, telling the
            // receiver the token is pending user action.
            responseToSend = "WAIT_FOR_ACTTION";
        } catch (GoogleAuthException e) {
            e.printStackTrace();
            Utilities.log(5, "GoogleAuthException: Show add account UI");
            responseToSend = "GOOGLE_AUTH_EXCEPTION";
        } catch (Exception e) {
            Log.e("", String.valueOf(e.getLocalizedMessage()));
            e.printStackTrace();
        }
        return responseToSend;
    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        try {
            // Fetch and send run in this order on the worker thread; when the fetch ended in the
            // generic catch, the receiver gets a null response.
            String token = fetchAuthToken();
            sendResponseToReceiver(token);
        } catch (IOException e) {
            Log.e("", e.getLocalizedMessage());
            e.printStackTrace();
        }
        return null;
    }

}
