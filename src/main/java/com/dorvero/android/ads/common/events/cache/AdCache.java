/*
 * Process-wide holder for a caller-supplied map of VAST ad data keyed by string. It is created
 * lazily by getInstance and dropped by release, which also empties the map it holds.
 */
package com.dorvero.android.ads.common.events.cache;

import com.dorvero.android.ads.api.VastAdData;

import java.util.HashMap;

public class AdCache {
	private static AdCache instance;
	private HashMap<String, VastAdData> ads;

	private AdCache() {
	}

	/**
	 * Returns the single instance of this cache
	 */
	public static synchronized AdCache getInstance() {
		if (instance == null) {
			instance = new AdCache();
		}
		return instance;
	}

	/**
	 * Clearing empties the map for any caller that still holds it; the next getInstance then
	 * builds a fresh cache with no map.
	 */
	public static void release() {
		if (instance != null) {
			if (instance.ads != null) {
				instance.ads.clear();
			}
			instance = null;
		}
	}

	public void setAds(HashMap<String, VastAdData> ads) {
		this.ads = ads;
	}

	public HashMap<String, VastAdData> getAds() {
		return ads;
	}
}
