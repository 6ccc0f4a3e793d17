/*
 * Wraps a header map with one value per name and exposes each ad-serving header as a typed value,
 * with a fallback when the header is absent or empty. The constructor also records the context
 * header in a static field shared by all instances, so the most recently built wrapper with a
 * non-null map decides its value. Orientation lookups additionally forward the chosen orientation
 * to two bridge classes found by reflection, when both are present.
 */
package com.dorvero.android.ads.net.header;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public class ResponseHeaders implements Constants.ResponseHeaderKeys, Constants.ResponseHeaderValues{
	private Map<String, String> headers;
	/**
	 * Static and overwritten on each construction with a non-null map: it takes the header value,
	 * or blank_header when that header is missing or empty; a null map leaves the previous value.
	 */
	public static String context;
	
	public ResponseHeaders(Map<String, String> headers) {
		this.headers = headers;
		if (headers != null) {
			if (TextUtils.isEmpty(headers.get("X-VSERV-CONTEXT"))){
				context = "blank_header";
			} else {
				context = headers.get("X-VSERV-CONTEXT");
			}
		}
	}
	
	/**
	 * Missing, empty or non-numeric values all give 0, since NumberFormatException is swallowed.
	 */
	public int getDelay() {
		if (headers != null){
			if( headers.containsKey("X-VSERV-DELAY")){
				if(!TextUtils.isEmpty( headers.get("X-VSERV-DELAY"))){
					try {
						return Integer.parseInt( headers.get("X-VSERV-DELAY"));
					} catch (NumberFormatException nfe) {}
				}
			}
		} 
		return 0;
	}
	
	/**
	 * landscape and portrait match case-insensitively; any other non-empty value gives UNSPECIFIED
	 * rather than defaultValue, and only an absent or empty header returns defaultValue unchanged.
	 */
	public int getOrientation(int defaultValue) {
		if (headers != null) {
			if (!TextUtils.isEmpty(headers.get("X-VSERV-AD-ORIENTATION"))) {
				if (headers.get("X-VSERV-AD-ORIENTATION").equalsIgnoreCase("landscape")) {
					setUnityOrientation("landscape");
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else if (headers.get("X-VSERV-AD-ORIENTATION").equalsIgnoreCase("portrait")) {
					setUnityOrientation("portrait");
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					setUnityOrientation("unspecified");
					defaultValue = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				}

			}
		}
		return defaultValue;
	}
	
	/**
	 * Calls the static setOrientation(String) of both bridge classes; if either class or method is
	 * absent the exception is logged and ignored, though the first call may already have run.
	 */
	public void setUnityOrientation(String orientation){
		try {
			Utility.showInfoLog("vmax", "Initiate setOrientation_forUnity plugin");
			Class unityBridgeClass=Class.forName("com.dorvero.unity.plugin.android.UnityBridge");
			Class unityBridgeIncentClass=Class.forName("com.dorvero.unity.plugin.android.UnityBridgeIncent");
			if ((unityBridgeClass != null)&&(unityBridgeIncentClass!=null)) {
				Method methodSetOrient = unityBridgeClass.getDeclaredMethod(
						"setOrientation", new Class[] { String.class });
				methodSetOrient.invoke(null, orientation);
				methodSetOrient = unityBridgeIncentClass.getDeclaredMethod(
						"setOrientation", new Class[] { String.class });
				methodSetOrient.invoke(null, orientation);
			}
		} catch (Exception e) {Utility.showInfoLog("vmax", "Unity bridge class not found:: ");}
	}

	/**
	 * Only the value 1 means disabled; other numbers give false, and a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public boolean isMediaCacheDisabled(boolean defaultValue) {
		if (headers != null)
			if (headers.containsKey("X-VSERV-DISABLE-MEDIACACHE"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-DISABLE-MEDIACACHE")))
					return (Integer.parseInt(headers.get("X-VSERV-DISABLE-MEDIACACHE")) == 1);

		if (defaultValue)
			return true;
		else
			return false;
	}

	/**
	 * An absent or empty header gives an empty string, whereas the mediation, reward and
	 * extraction getters give null.
	 */
	public String getBody() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-BODY"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-BODY")))
					return headers.get("X-VSERV-BODY");
		return "";
	}
	
	public String getImpression() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-IMPRESSION"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-IMPRESSION")))
					return headers.get("X-VSERV-IMPRESSION");
		return "";
	}
	
	/**
	 * -1 signals that no refresh rate header was sent; a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getRefreshRate() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-AD-REFRESH-RATE"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-AD-REFRESH-RATE")))
					return Integer.parseInt(headers.get("X-VSERV-AD-REFRESH-RATE"));

		return -1;
	}
	
	/**
	 * 0 when absent or empty; a non-numeric value throws, as it does for the height below.
	 */
	public int getImageWidth() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-IMAGE-WIDTH"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-IMAGE-WIDTH")))
					return Integer.parseInt(headers.get("X-VSERV-IMAGE-WIDTH"));
		return 0;
	}
	public int getImageHeight() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-IMAGE-HEIGHT"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-IMAGE-HEIGHT")))
					return Integer.parseInt(headers.get("X-VSERV-IMAGE-HEIGHT"));
		return 0;
	}
	public String getMediation() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-MEDIATION"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-MEDIATION")))
					return headers.get("X-VSERV-MEDIATION");
		return null;
	}
	
	public String getMediationFallback() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-MEDIATION-FALLBACK"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-MEDIATION-FALLBACK")))
					return headers.get("X-VSERV-MEDIATION-FALLBACK");
		return null;
	}
	public String getMp() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-MP"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-MP")))
					return headers.get("X-VSERV-MP");
		return null;
	}
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	public String getReward() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-REWARD"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-REWARD")))
					return headers.get("X-VSERV-REWARD");
		return null;
	}
	
	/**
	 * The header must parse as a JSON object and counts only when it has a member named 2; any
	 * parse error returns false.
	 */
	public boolean hasViewabilityPartner(){
		try {
			if (headers != null){
				if(headers.containsKey("X-VSERV-VIEWABILITY-PARTNER")){
					if (!TextUtils.isEmpty(headers.get("X-VSERV-VIEWABILITY-PARTNER"))){
						String header = headers.get("X-VSERV-VIEWABILITY-PARTNER");
						JSONObject partnerList = new JSONObject(header);
						if (partnerList.has("2")) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Returns the member named 2 as JSON text, so {"2":{"a":1}} yields {"a":1}; if that member is
	 * not an object, toString fails on null and the catch returns null.
	 */
	public String getViewabilityPartnerData(){
		try {
			if (headers != null){
				if(headers.containsKey("X-VSERV-VIEWABILITY-PARTNER")){
					if (!TextUtils.isEmpty(headers.get("X-VSERV-VIEWABILITY-PARTNER"))){
						String header = headers.get("X-VSERV-VIEWABILITY-PARTNER");
						JSONObject partnerList = new JSONObject(header);
						if (partnerList.has("2")) {
							return partnerList.optJSONObject("2").toString();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getAllowExtraction() {
		if (headers != null)
			if (headers.containsKey("X-VSERV-ALLOW-EXTRACTION"))
				if (!TextUtils.isEmpty(headers.get("X-VSERV-ALLOW-EXTRACTION")))
					return headers.get("X-VSERV-ALLOW-EXTRACTION");
		return null;
	}
	
}
