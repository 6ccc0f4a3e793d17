/*
 * Sorts VAST media files so the highest parsed integer bitrate comes first. A null or non-numeric
 * bitrate throws NumberFormatException during sorting.
 */
package com.dorvero.android.ads.common.events.model;

import java.util.Comparator;

public class BitrateComparator implements Comparator {

	@Override
	public int compare(Object object1, Object object2) {
		return compareBitrate((VastMediaFile) object1, (VastMediaFile) object2);
	}

	// Orders media files by descending bitrate
	public int compareBitrate(VastMediaFile object1, VastMediaFile object2) {
		VastMediaFile mediaFile1 = object1;
		VastMediaFile mediaFile2 = object2;
		if (Integer.parseInt(mediaFile1.bitrate) < Integer.parseInt(mediaFile2.bitrate)) {
			return 1;
		} else {
			return -1;
		}
	}

}
