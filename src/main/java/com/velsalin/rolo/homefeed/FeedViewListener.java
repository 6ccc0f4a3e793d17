/*
 * Declares the callbacks a feed view receives when items, connections or feed entries change, when
 * counts, badge or profile uuid change, and at lifecycle points such as refresh, load and error.
 */
package com.velsalin.rolo.homefeed;

import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.ui.support.Connection;

public interface FeedViewListener {
	public void onItemUpdated(ParsedProfileInfo entry, boolean pending);
	
	public void onConnectionAdded(Connection c);
	
	public void onFeedAdded(ContactItem feeds, Object minCard);
	
	public void onFeedNamed(ContactItem item, String rawId);
	
	public void onCountChanged(int count);
	
	public void onUuidChanged(String profileUuid);
	
	public void onConnectionRemoved(Connection c);
	
	public void onFeedRemoved(ContactItem feed, Object object);
	
	public void onBadgeChanged(int count);
	
	public void onRefresh();
	
	public void onStart3();
	
	public void onTourRequested();

	public void onLoaded();

	public void onError();	
}
