/*
 * Plain public-field holder for one ad's id, sequence, impression URLs, tracking groups and ad
 * sets.
 */
package com.dorvero.android.ads.common.events.model;

import java.util.List;

public class VastAd {
	public String id;
	public String sequence;

	public List<String> impressions;
	public List<VastTrackingGroup> trackingGroups;
	public List<VastAdSet> adSets;

}
