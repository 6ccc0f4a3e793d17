/*
 * Holds an extension type string and its list of tracker texts.
 */
package com.dorvero.android.ads.common.events.model;

import java.util.List;

public class VastExtension {
	public List<VastText> trackers;
	public String type;
}
