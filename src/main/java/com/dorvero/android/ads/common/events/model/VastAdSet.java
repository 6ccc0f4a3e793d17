/*
 * Groups one linear element and a creative list under an id and sequence.
 */
package com.dorvero.android.ads.common.events.model;

import java.util.List;

public class VastAdSet {
	public String id;
	public VastLinear linear;
	public List<VastCreative> creatives;
	public String sequence;
}
