/*
 * Public-field holder for a version, an ad id, impression URLs, tracking groups and ad sets.
 */
package com.dorvero.android.ads.common.events.model;

import java.util.List;

public class VastAdPayload {
	public String version;
	public String adId;
	public List<String> impressions;
	public List<VastTrackingGroup> trackingGroups;
	public List<VastAdSet> adSets;

}
