/*
 * Wraps one string given at construction; the field stays public and writable.
 */
package com.dorvero.android.ads.common.events.model;

public class VastText {
	public String text;

	public VastText(String text) {
		this.text = text;
	}
}
