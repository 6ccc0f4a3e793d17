/*
 * Holds the media file candidates, attributes, one extension and a duration string;
 * VastMediaSelector picks among mediaFiles.
 */
package com.dorvero.android.ads.common.events.model;

import java.util.List;

public class VastLinear {
	public List<VastMediaFile> mediaFiles;
	public List<VastAttribute> attributes;
	public VastExtension extension;
	public String duration;

}
