/*
 * Public-field record of a creative: id, type, value, reference, format, label, attributes and
 * tracker texts.
 */
package com.dorvero.android.ads.common.events.model;

import java.util.List;

public class VastCreative {
	public String id;
	public String type;
	public String value;
	public String ref;
	public List<VastAttribute> attributes;
	public String format;
	public List<VastText> trackers;
	public String label;

}
