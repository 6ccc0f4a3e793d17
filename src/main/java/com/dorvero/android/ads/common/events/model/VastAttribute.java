/*
 * A name and value pair with public fields and no behaviour.
 */
package com.dorvero.android.ads.common.events.model;

public class VastAttribute {
	public String name;
	public String value;
}
