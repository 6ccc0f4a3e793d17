/*
 * HomeFeedManager calls onFeedsChanged after rebuilding its lists, and onRefreshRequested for
 * reason 16.
 */
package com.velsalin.rolo.homefeed;

public interface HomeFeedCallback {
	public void onFeedsChanged();
	public void onRefreshRequested();
}
