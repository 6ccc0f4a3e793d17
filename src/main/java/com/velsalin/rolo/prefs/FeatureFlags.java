package com.velsalin.rolo.prefs;

import android.util.Log;

import com.velsalin.rolo.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and reads the JSON string holding the feature enable flags.
 */

public class FeatureFlags {

	// key used for rolo-gram
	public static String rologramKey = "is_rologram";

	// key used for connection
	public static String connectionKey = "is_connection";

	// key used for connection help
	public static String connHelpKey = "is_conn_help";

	// key used for other reminder
	private static String otherReminderKey = "is_other_reminder";

	/**
	 * Holds no state, so every result depends only on the string passed in.
	 */
	private static FeatureFlags instance = new FeatureFlags();
	public static FeatureFlags getInstance(){
		return instance;
	}

	/**
	 * method used to check reminder feature is enabled or not
	 * @param strFeature : contains JSON, details about enabled
	 *                   or disabled features
	 * @return true if reminder is enabled else false
	 */
	public boolean isOtherReminderEnabled(String strFeature){

		// Null, malformed JSON, a missing key or a non-boolean value all give false.
		if(strFeature != null){
			try{
				JSONObject jsonFeature = new JSONObject(strFeature);
				return jsonFeature.getBoolean(otherReminderKey);
			} catch(JSONException exc){
				Utilities.log(Log.WARN, "Error : Feature enable Reminder :"+exc.getLocalizedMessage());
				return false;
			}
		}
		return false;
	}

	/**
	 * This will return a string containing JSON, containing feature and enable status
	 * @return JSON String
	 */
	public String buildFeatureJson(){
		JSONObject object = new JSONObject();
		try{
			// All four flags are written as true; readers fall back to false only for a null,
			// malformed or incomplete string.
			object.put(otherReminderKey, true);
			object.put(rologramKey, true);
			object.put(connectionKey, true);
			object.put(connHelpKey, true);
		} catch(JSONException exc){
			Utilities.log(Log.WARN, "Error : Feature enable string :"+exc.getLocalizedMessage());
			// Null here reads as every feature off in the checks below.
			return null;
		}
		return object.toString();
	}

	/**
	 * Checks whether Rolo messaging is enabled
	 * @param strFeature : string containing feature details
	 * @return true if Rolo messaging is enabled else false
	 */
	public boolean isRoloMessagingEnabled(String strFeature){

		if(strFeature != null){
			try{
				JSONObject jsonFeature = new JSONObject(strFeature);
				return jsonFeature.getBoolean(rologramKey);
			} catch(JSONException exc){
				Utilities.log(Log.WARN, "Error : Feature enable Rolo messaging. :"+exc.getLocalizedMessage());
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks whether connection help is enabled
	 * @param strFeature : String containing feature details
	 * @return true if allowed else false
	 */
	public boolean isConnHelpEnabled(String strFeature){
		// Same results as the other checks, written with an early return and a default of false.
		if(strFeature == null){
			return false;
		}
		boolean enable = false;
		try{
			JSONObject object;
			object = new JSONObject(strFeature);
			enable = object.getBoolean(connHelpKey);
		} catch(JSONException exc){
			Utilities.log(Log.WARN, "---> (isConnHelpEnabled): Exception:"+exc.getLocalizedMessage());
		}
		return enable;
	}

	/**
	 * Checks whether showing connection is enabled
	 * @param strFeature : String containing feature details
	 * @return true if allowed else false
	 */
	public boolean isConnectionEnabled(String strFeature){

		if(strFeature != null){
			try{
				JSONObject jsonFeature = new JSONObject(strFeature);
				return jsonFeature.getBoolean(connectionKey);
			} catch(JSONException exc){
				Utilities.log(Log.WARN, "Error : Feature enable Connection :"+exc.getLocalizedMessage());
				return false;
			}
		}
		return false;
	}
}
