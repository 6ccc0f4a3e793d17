/*
 * Parses a stored JSON string into four package-visible text fields that other classes in the
 * package read directly.
 */
package com.velsalin.rolo.ui.support;

import android.util.Log;

import com.velsalin.rolo.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * connection user information, read from stored user_data
 */
public class ConnectionUserInfo
{
    String name;
    String hint;
    String pictureUrl;
    String phoneNumber;

    public ConnectionUserInfo(String json)
    {
        try {
            // If the string is not valid JSON, this throws before any field is set, so all four
            // fields stay null; a missing key instead yields an empty string.
            JSONObject json_data = new JSONObject(json);
            name = json_data.optString("name");
            hint = json_data.optString("hint");
            pictureUrl = json_data.optString("picture_url");
            phoneNumber = json_data.optString("phone_no");
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "---> ConnectionStoredUserInfo: failed parsing JSON" + e.getMessage());
        }
    }

    /**
     * All fields stay null here.
     */
    public ConnectionUserInfo()
    {

    }
}
