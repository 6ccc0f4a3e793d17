/*
 * Ties one event name to its list of tracking URLs.
 */
package com.dorvero.android.ads.common.events.model;

import java.util.List;

public class VastTrackingGroup {
	public String event;
	public List<String> urls;
}
