/*
 * Pairs a parsed ad with a payload, an ad id and a version string.
 */
package com.dorvero.android.ads.common.events.model;

public class VastAdEntry {
	public String version = "";
	public VastAd entry;
	public VastAdPayload payload;
	public String adId;
}
