/*
 * Pulls feed items for a contact from one of three sources and stores them in the feed database.
 * refreshFeedsFor walks a contact's detail rows, looks up each row's MediaClip in the contact
 * cache and hands eligible rows to ContactSyncManager. refreshFeed and refreshFeedForUuid pick a
 * source by the clip's duration value and pass the fetched cards to insertFeeds, which clears old
 * rows, inserts the new ones and records the sync. After refreshes or removals,
 * HomeFeedManager.addConnectionCards rebuilds the regular card list.
 */
package com.velsalin.rolo.homefeed;

import android.content.Context;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.FeedDb;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.ErrorCode;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.calendar.GmailService;
import com.velsalin.rolo.facebook.FacebookImporter;
import com.velsalin.rolo.twitter.TwitterContacts;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class FeedSyncManager {
	private static FeedSyncManager instance = null;
	private GmailService remoteFeeds = GmailService.getInstance();
	private FacebookImporter cachedFeeds = FacebookImporter.getInstance();
	private TwitterContacts localFeeds = TwitterContacts.getInstance();
	private FeedDb contactCards = FeedDb.getInstance();
	
	@SuppressWarnings("unused")
	private FeedSyncManager(Context ctx) {
	}
	
	/**
	 * Created lazily on the first call and reused after that.
	 */
	public static FeedSyncManager getInstance() {
		if (instance == null) {
			instance = new FeedSyncManager(ApplicationNekt.getAppContext());
		}
		return instance;
	}
	
	// reports failure if any db operation fails
	public ErrorCode insertFeeds(ArrayList<ListEntry> cardSet, String alias, String email) {
		try {
			// Old entries are removed before the insert, and the sync is recorded only after every
			// card has been inserted; any exception in these steps returns failure instead of
			// propagating.
			contactCards.cleanupOldEntries(alias, email);
			Utilities.log(5, "inserted " + cardSet.size() + " for " + alias);
			for (ListEntry mCard : cardSet) {
				contactCards.insertFeedItem(mCard);
			}
			contactCards.recordFeedSync(alias, email);
		} catch (Exception e) {
			e.printStackTrace();
			Utilities.log(5, "Exception in insertFeedsinDB : " + e.getMessage());
			return ErrorCode.ERR_CODE_FAILURE;
		}
		return ErrorCode.ERR_CODE_SUCCESS;
	}
	
	public ErrorCode refreshAllFeeds(boolean pendingOnly) {
		// needRefresh is true, so the regular home list is rebuilt once per contact id; the method
		// reports success whatever each refresh did.
		for (String lookupKey: FeedDb.getInstance().loadCtcIds()) {
			refreshFeedsFor(pendingOnly, lookupKey, true);
		}
		return ErrorCode.ERR_CODE_SUCCESS;
	}
	
	/**
	 * Copies the arguments onto a new entry (alias as key, msg as heading, url as caption,
	 * homeFlag as item count) and returns null if any setter throws.
	 */
	public ListEntry createFeed(String alias, String msg, String url,
			String homeInfo, long msgTime, int homeFlag) {
		try {
			ListEntry mCard = new ListEntry();
			mCard.setKey(alias);
			mCard.setHeading(msg);
			mCard.setCaption(url);
			mCard.setTimestamp(msgTime);
			mCard.setLabel(homeInfo);
			mCard.setItemCount(homeFlag);
			return mCard;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public void refreshFeed(MediaClip nwInfo, EmailMessage contDetail, boolean pendingOnly) {
		ArrayList<ListEntry> cardSet = null;
		
		String email = contDetail.getAttachment();
		String alias = contDetail.getBody();
		
		// A pendingOnly call skips the eligibility check but still needs connectivity.
		if (!pendingOnly && !contactCards.isEligibleForSync(email, alias)) {
			Utilities.log(5, "Not Refreshing for " + alias);
			return;
		}
		if (!Utilities.isConnectedForSync()) {
			Utilities.log(5, "No connectivity no feed refresh for " + alias);
			return;
		}
		
		// Only durations 1003 and 1004 fetch anything; for any other value cardSet stays null,
		// nothing is stored, and "Feed updated" is still logged.
		switch (nwInfo.getDuration()) {
			case 1003:
				cardSet = cachedFeeds.fetchFeed(email, alias);
				break;
			case 1004:
				cardSet = localFeeds.getUserFeeds(email, alias);
				break;
		}
		if (cardSet != null) {
			if (insertFeeds(cardSet, alias, email) != ErrorCode.ERR_CODE_SUCCESS) {
				Utilities.log(5, "feedsync failed : ");
				return;
			}
		}
		Utilities.log(5, "Feed updated for " + alias);
	}
	
	public void refreshFeedForUuid(MediaClip nwInfo, String alias, HashSet<String> rawids) {
		ArrayList<ListEntry> cardSet = null;

		if (!Utilities.isConnectedForSync()) {
			Utilities.log(5, "No connectivity no feed refresh for " + alias);
			return;
		}
		
		// Only duration 1002 fetches mails, using the clip's artist and title and the raw ids; the
		// title is also the email key passed to insertFeeds.
		switch (nwInfo.getDuration()) {
		case 1002:
			cardSet = new ArrayList<ListEntry>();
			cardSet.addAll(remoteFeeds.fetchMails(nwInfo.getArtist(), rawids, nwInfo.getTitle(), alias));
			break;
		}
		
		if (cardSet != null) {
			if (insertFeeds(cardSet, alias, nwInfo.getTitle()) != ErrorCode.ERR_CODE_SUCCESS) {
				Utilities.log(5, "feedsync failed : ");
				return;
			}
		}
		Utilities.log(5, "Feed updated for " + alias);
	}

	/**
	 * Deletes the contact's feed rows, then rebuilds the regular home list; always returns true.
	 */
	public boolean removeConnection(String lookup) {
        contactCards.deleteFeedForContact(lookup);
        HomeFeedManager.getInstance().addConnectionCards();
		return true;
	}
	
	public boolean refreshFeedsFor(boolean pendingOnly, String lookup, boolean needRefresh) {
		ContactSyncManager contactSync = ContactSyncManager.getInstance();
		Map<String, MediaClip> phones = contactSync.getContactCache();
		
		// With no detail rows this returns true without rebuilding the home cards, even when
		// needRefresh is set.
		ArrayList<EmailMessage> emails = ContactStore.getInstance().getContactDetails(lookup);
		if (emails == null || emails.size() == 0) {
			return true;
		}
		
		for (EmailMessage email : emails) {
			// Each row's clip is found by its cc value; rows with no clip or an empty path are
			// skipped.
			MediaClip nwInfo = phones.get(email.getCc());
			if (nwInfo == null) {
				Utilities.log(5, "No nwinfo available");
				continue;
			}
			if (Utilities.isEmpty2(nwInfo.getPath())) {
				continue;
			}
			
			String phoneno = email.getAttachment();
			String rawid = email.getBody();
			
			// The eligibility check and the refresh both run while holding Utilities.lockD, so
			// other code that locks the same object cannot run between them.
			synchronized (Utilities.lockD) {
				if (pendingOnly || contactCards.isEligibleForSync(phoneno, rawid)) {
					Utilities.log(5, "Get feeds from " + nwInfo.getDuration() + " for " + lookup + 
							" rawid " + email.getSubject());

					contactSync.refreshSocialFeed(email, nwInfo, true);
					continue;
				}
				Utilities.log(5, "Not Refreshing for " + lookup + " rawid " + email.getSubject());
			}
		} 

		if (needRefresh) {
			HomeFeedManager.getInstance().addConnectionCards();
		}
		return true;
	}
}
