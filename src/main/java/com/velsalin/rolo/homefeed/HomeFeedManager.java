/*
 * Builds and holds the home screen's card lists in one shared instance. rebuildCards assembles the
 * pinned list in this order: setup cards (phone verification, merge, count), suggested
 * connections, then connection and profile-update cards with the newer head placed first, then
 * connection and tour cards. addConnectionCards separately replaces the regular list with an
 * invite card and top feed rows when the connection status is 1107. Both write into the shared
 * cards field and then call notifyListener, so the registered HomeFeedCallback re-reads it.
 * buildCardSet merges those lists with extra cards into a fresh set.
 */
package com.velsalin.rolo.homefeed;

import android.content.Context;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.FeedDb;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.ui.support.ConnUpdateHelper;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.ui.support.InteractionUtils;
import com.velsalin.rolo.ui.support.QueuedConnRequestHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class HomeFeedManager {
	/**
	 * Used only to name refresh reasons in the log; onRefreshRequest uses its reason as an index
	 * here, so the reason must lie between 0 and 16.
	 */
	private static final String[] eventNames = {"UNKNOWN","Photo downloaded","Conn Accepted",
			"Declined Invite","Car Invite","Car Invite fail","Car Invite Cancel","On Resume",
			"Notif Viewed","Perm Called Id","Start Tour","Shortcut Installed","Phone Verified",
			"Incoming Invite","Prof Update","Remove Sync Alert","Merge Done"};
	/**
	 * Shared public card set that the rebuild methods write into; the constructor and each refresh
	 * entry point recreate it with three empty lists if it is null.
	 */
	public FeedCardSet cards = null;
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static HomeFeedManager INSTANCE = new HomeFeedManager();
	private HomeFeedCallback listener;
	/**
	 * Title state set by rebuildCards: 3 by default, 4 when there are no feed or contact cards and
	 * the intro is unseen, 1 when a feed card leads, and 2 or 5 when a contact card leads.
	 */
	private int loadState = 3;

	/**
	 * Frequent contacts fetched once by loadPotentialConnections and reused until clearCache sets
	 * this back to null.
	 */
	private ArrayList<GroupedContact> cachedConnections = null;
	
	private HomeFeedManager() {
		if (cards == null) {
			cards = new FeedCardSet();
			cards.setPinnedCards(new ArrayList<ListEntry>());
			cards.setRegularCards(new ArrayList<ListEntry>());
			cards.setTrailingCards(new ArrayList<ListEntry>());
		}
	}

	/**
	 * Returns the index of the first card whose position is 100, or -1 if there is none; for
	 * example, positions 500, 100, 3019 give 1.
	 */
	private int indexOfPinnedCard(ArrayList<ListEntry> cards){
		int index = 0;
		boolean found = false;
		for (ListEntry card:cards) {
			if (cards.get(index).getPosition() == 100) {
				found = true;
				break;
			}
			index++;
		}
		if(found){
			return index;
		}
		return -1;
	}


	/**
	 * Linear search for the first card whose payload string equals uuid; a null uuid or a null
	 * payload never matches, so a null uuid always yields null.
	 */
	private ListEntry findCardByUuid(ArrayList<ListEntry> cards, String uuid) {
		ListEntry mCard;

		int index = 0;
		for (ListEntry card:cards) {
			mCard = cards.get(index);
			String rawData = (String)mCard.getPayload();
			if (rawData != null && uuid != null && rawData.equals(uuid)) {
				return mCard;
			}
			index++;
		}

		return null;
	}
	
	public static HomeFeedManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Maps each number to the key of the contact the cache finds for it, skipping numbers with no
	 * contact or an empty key, so the result can be shorter than the input.
	 */
	private ArrayList<String> namesForUuids(Set<String> uuids) {
		ContactItem mContact = null;
		
		ArrayList<String> names = new ArrayList<String>();
		String alias;
		
		if (uuids.size() == 0) {
			return names;
		}
		
		ContactCache cache = ContactCache.getInstance();
		
		for (String uuid:uuids) {
			mContact = cache.getContactByNumber(uuid);
			if (mContact == null) {
				continue;
			}
			alias = mContact.getKey();
			if (Utilities.isEmpty2(alias)) {
				continue;
			}
			names.add(alias);
		}
		return names;
	}
	
	private void logEvent(String msg){
		Utilities.log(5, "---> (HomeFeedMgr): " + msg);
	}
	
	/**
	 * Tags the first remaining feed card with level 2027, or, when there are no feed cards, the
	 * first contact card; rebuildCards has already appended these same entries to the pinned list,
	 * so the tag shows there too.
	 */
	private void markFirstCard(ArrayList<ListEntry> feedCards, ArrayList<ListEntry> contactCards) {
		if ((feedCards != null) && feedCards.size() > 0) {
			feedCards.get(0).setLevel(2027);
		} else {
			if ((contactCards !=  null) && contactCards.size()>0) {
				contactCards.get(0).setLevel(2027);	
			}
		}
	}
	
	// inserts right after the pinned card, or at a fixed early position
	private boolean insertCard(ArrayList<ListEntry> cards, ListEntry card) {
		int index;
		
		// Nothing is inserted into an empty list, and the false result makes buildCardSet try the
		// trailing list instead.
		if (card == null || cards.size()==0) {
			 return false;
		}
		
		index = indexOfPinnedCard(cards);
		
		// With a position-100 card at index 1, the new card goes to index 2. Without one, a list
		// of 3 also gets it at index 2, and a list of 1 gets it appended at index 1. The chosen
		// index is stored in the card's flags.
		if (index != -1) {
			index = index + 1;
			cards.add(index, card);
			card.setFlags(index);
		}
		else if(cards.size()>1){
			index = 2;
			cards.add(index,card);
			card.setFlags(index);
		}
		else{
			index = 1;
			cards.add(index,card);
			card.setFlags(index);
		}
		return true;
	}
	
	/**
	 * Callers pass either null or a non-empty list, because rebuildCards turns empty lists into
	 * null first; the first payload must be a ParsedProfileInfo, as loadContactCards builds it.
	 */
	private Long firstConnTime(ArrayList<ListEntry> contactCards) {
		if (contactCards == null) {
			return 0L;
		}
		ParsedProfileInfo tmp = (ParsedProfileInfo)contactCards.get(0).getPayload();
		return tmp.getUpdatedTime();
	}
	
	private void setConnIntroSeen(boolean val) {
		AppPreferences.putBoolean("key_conn_intro_seen1", val);
	}
	
	
	/**
	 * Returns 0 for null, so a missing list always loses the comparison against a list whose head
	 * time is positive.
	 */
	private Long firstSortKey(ArrayList<ListEntry> feedCards) {
		if (feedCards == null) {
			return 0L;
		}
		return feedCards.get(0).getTimestampValue();
	}
	
	private String reasonName(int reason) {
		return eventNames[reason];
	}
	
	private void setConnHelpIntroSeen(boolean val) {
		AppPreferences.putBoolean("key_connhelp_intro_seen", val);
	}
	
	private ListEntry createCountCard(int connections) {
		ListEntry connCarouselCard = new ListEntry(3037, connections);
		return connCarouselCard;
	}
	
	private void setPinnedList(ArrayList<ListEntry> pinnedlist) {
		if (cards == null) {
			return;
		}
		cards.setPinnedCards(pinnedlist);
	}
	
	private void setRegularList(ArrayList<ListEntry> regularList) {
		if (cards == null) {
			return;
		}
		cards.setRegularCards(regularList);
	}

	/**
	 * Drops contacts whose key matches the key found for any invited number; with no invited
	 * numbers, the input list itself is returned rather than a copy.
	 */
	private ArrayList<ContactItem> filterInvited(ArrayList<ContactItem> allValidConnections) {
		ArrayList<String> invitedUuids = null;
		Set<String> invited = QueuedConnRequestHelper.getInvitedPhoneNos();
		
		if (invited.size() == 0) {
			return allValidConnections;
		}
		
		invitedUuids = namesForUuids(invited);
		
		ArrayList<ContactItem> result = new ArrayList<ContactItem>();
		for (ContactItem uuid:allValidConnections) {
			if (!invitedUuids.contains(uuid.getKey())) {
				result.add(uuid);
			}
		}
		return result;
	}
	/**
	 * Drops contacts whose key equals the peer id of any connection loaded with filter 1; the
	 * result is always a new list.
	 */
	private ArrayList<ContactItem> filterConnected(ArrayList<ContactItem> allValidConnections) {
		ArrayList<String> allUuids = null;

		allUuids = loadConnectedUuids();
		ArrayList<ContactItem> result = new ArrayList<ContactItem>();
		for (ContactItem uuid : allValidConnections) {
			if (!allUuids.contains(uuid.getKey())) {
				result.add(uuid);
			}
		}
		return result;
	}

	
	/**
	 * Rebuilds the pinned list from scratch. The list is handed to cards right away and filled
	 * afterwards through the same object, then set again and the listener is notified at the end.
	 */
	private void rebuildCards() {
		ListEntry card;
		
		ArrayList<ListEntry> pinnedCards = new ArrayList<ListEntry>();
		
		card = createPhoneVerifyCard();
		if (card != null) {
			pinnedCards.add(card);
		}
		
		setPinnedList(pinnedCards);
		
		// While this check is true, only the merge and tour cards follow the verify card; the
		// count card and all loaded cards are skipped.
		boolean isAutoMergePending = ConnUpdateHelper.isBelow109();
		if (isAutoMergePending) {
			logEvent("automerge in progress, show merge and tour card");

			card = createConnectionCard();
			pinnedCards.add(card);
			card = createTourCard();
			pinnedCards.add(card);
		}
		
		boolean hasTip = hasDynamicTip();
		if (hasTip) {
			logEvent("dynamic tip available");

		}
		
		// total = total all connections, active = actual reachable connections
		int all = ConnectionsDb.getInstance().loadDeletedPending().size();
		int active = InteractionUtils.getRoloCtcCount();
		// all is only logged; the count card uses the reachable count and needs at least one
		// reachable connection.
		if (!isAutoMergePending && active > 0){
			card = createCountCard(active);
			pinnedCards.add(card);
		} else {
			logEvent("updateSystemFeeds: total conns: " + all + ", reachable conns: " + active);
		}
		
		loadState = 3;
		
		if (!isAutoMergePending) {
			Utilities.log(5, "CONN-LOAD: start loading all cards");
			ArrayList<ListEntry> suggestedConn = null;
			ArrayList<ListEntry> feedCards = null;
			ArrayList<ListEntry> contactCards = null;
			
			// Suggestions load only once the contact cache is initialized; otherwise suggestedConn
			// stays null and no suggestion card appears.
			if (ContactCache.getInstance().isInitialized()) {
				suggestedConn = loadPotentialConnections();	
			}			
			
			feedCards = loadFeedCards(false);
			
			contactCards = loadContactCards();
			 
			// Empty lists become null, so the later checks and the head-time helpers treat "none"
			// the same way.
			if ((feedCards != null) && (feedCards.size() == 0)) {
				feedCards=null;
			}
			if ((contactCards != null) && (contactCards.size() == 0)) {
				contactCards=null;
			}
			 
			if ((feedCards == null) && (contactCards == null)) {
				if (!isConnIntroSeen()) {
					loadState = 4;
				}
			}
			else {
				// The list with the newer head gives up its first card to the pinned list. For a
				// feed head of 200 and a contact head of 150, the feed card goes first and
				// loadState becomes 1. Equal heads, such as both 0, move nothing and keep
				// loadState at 3.
				Long feedHead = firstSortKey(feedCards);
				Long contactsHead = firstConnTime(contactCards);
				 
				if (feedHead > contactsHead) {
					pinnedCards.add(feedCards.get(0));
					feedCards.remove(0);
					loadState = 1;
				}
				else if (contactsHead > feedHead) {
					pinnedCards.add(contactCards.get(0));
					// A leading contact card sets state 2 for a current-format profile and 5
					// otherwise, which changes the suggestion title.
					if (((ParsedProfileInfo)contactCards.get(0).getPayload()).isCurrentFormat()) {
						loadState = 2;
					}
					else {
						loadState = 5;
					}
					contactCards.remove(0);
				}
			}
			 
			if ((suggestedConn != null) && (suggestedConn.size() > 0)) {
				// Replaces the title set for state 3 in loadPotentialConnections with the title
				// for the final loadState.
				suggestedConn.get(0).setLabelText(getDefaultTitle(loadState));
				pinnedCards.addAll(suggestedConn);
			}
			 
			if ((feedCards != null) && (feedCards.size() > 0)) {
				pinnedCards.addAll(feedCards);
			}
			 
			if ((contactCards != null) && (contactCards.size() > 0)) {
				pinnedCards.addAll(contactCards);
			}
			markFirstCard(feedCards, contactCards);

			// In this branch the connection and tour cards always close the list.
			card = createConnectionCard();
			pinnedCards.add(card);
			card = createTourCard();
			pinnedCards.add(card);

			Utilities.log(5, "CONN-LOAD: end loading all cards");
		}
		setPinnedList(pinnedCards);
		
		notifyListener();
	}

	private ListEntry createTourCard() {
		return new ListEntry(3019);
	}

	/**
	 * Builds the card at position 3023, whose ConnectionFlags payload records whether the store's
	 * status code for 1003 and for 1004 equals 1106.
	 */
	private ListEntry createConnectionCard() {
		ListEntry card = new ListEntry();
		card.setPosition(3023);
		boolean facebookReachable = false;
		boolean twitterReachable = false;

		ContactStore store = ContactStore.getInstance();
		if (store.getStatusCode(1003) == 1106) {
			facebookReachable = true;
		}
		if (store.getStatusCode(1004) == 1106) {
			twitterReachable = true;
		}
		card.setPayload(new ConnectionFlags(facebookReachable, twitterReachable));
		return card;
	}

	/**
	 * Always returns false, so the tip branch in rebuildCards never runs.
	 */
	private boolean hasDynamicTip() {
		return false;
	}

	/**
	 * Returns a card at position 500 with level 1006 only while the
	 * OnBoardingPhoneVerificationStatus preference is false; otherwise returns null and no card is
	 * added.
	 */
	private ListEntry createPhoneVerifyCard() {
		boolean verifyState = AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus");
		if (!verifyState) {
			ListEntry mCard = new ListEntry();
			mCard.setPosition(500);
			mCard.setLevel(1006);
			return mCard;
		}
		
		return null;
	}

	private String connectedStatusClause(){
		return " (status = 1) ";
	}
	private String deletedClause() {
		return " ((uninstall_time = 0  OR uninstall_time IS NULL ) AND  (is_deleted = 1 )) ";
	}
	/**
	 * Wraps each profile update whose contact resolves in a card built with 500. Returns null
	 * instead of an empty list when the feature is off, there are no updates, or none resolve.
	 */
	private ArrayList<ListEntry> loadContactCards() {
		if (ConnUpdateHelper.isFeatureDisabled()) {
			return null;
		}

		ArrayList<ParsedProfileInfo> profiles = ConnUpdateHelper.getProfileUpdates(0);
		if ((profiles == null) || (profiles.size() == 0)) {
			return null;
		}
		ArrayList<ListEntry> cards = new ArrayList<ListEntry>();
		for (ParsedProfileInfo profile: profiles) {
			if (ConnUpdateHelper.resolveContactItem(profile) == null) {
				continue;
			}
			cards.add(new ListEntry(500, profile));
		}
		if (cards.size() > 0) {
			return cards;
		}
		return null;
		
	}
	
	/**
	 * Produces at most one carousel card, at position 3007. Its payload is the unconnected
	 * frequent contacts (contacts[0]) followed by the uninvited ones (contacts[1]). Returns null
	 * when the version check is true or both filtered lists are empty.
	 */
	private ArrayList<ListEntry> loadPotentialConnections() {
		if (Utilities.isBelow109()){
			return null;
		}
		Utilities.log(5, "CONN-LOAD: START");
		ArrayList<ListEntry> connectionInfos = new ArrayList<ListEntry>();
		
		if (cachedConnections == null) {
			cachedConnections = ContactSyncer.getInstance().getFrequentContacts(ApplicationNekt.getAppContext());
		} 
		
		ContactCache cache = ContactCache.getInstance();
		// Only indexes 0 and 1 of the returned array are read, and both must be non-null lists.
		ArrayList<ContactItem>[] contacts = cache.getAllContactsOrderByFrequent(cachedConnections, false);

		Utilities.log(5, "CONN-LOAD: filterAlreadyConnected start");
		
		contacts[0] = filterConnected(contacts[0]);
		
		Utilities.log(5, "CONN-LOAD: filterAlreadyInvited start");
		
		contacts[1] = filterInvited(contacts[1]);
		
		if (contacts[0].size()+contacts[1].size() == 0) {
			logEvent("getPotentialConnections: 0 freq contacts, not loading carousel");
			return null;
		}
		
		ListEntry mCard = new ListEntry();
		mCard.setPosition(3007);
		ArrayList<ContactItem> invitees = new ArrayList<ContactItem>(contacts[0]);
		invitees.addAll(contacts[1]);
		mCard.setPayload(invitees);
		mCard.setTimestamp(System.currentTimeMillis());
		mCard.setLabelText(getDefaultTitle(3));
		connectionInfos.add(mCard);
		Utilities.log(5, "CONN-LOAD: End");
		return connectionInfos;
	}
	
	private ArrayList<String> loadConnectedUuids() {
		ArrayList<Connection> connectedArrayList = ConnectionsDb.getInstance().loadByFilter(1);
		ArrayList<String> uuids = new ArrayList<String>();
		for (Connection c:connectedArrayList) {
			uuids.add(c.getPeerId());
		}
		
		return uuids;
	}

	/**
	 * Returns a new set whose three lists are copies of the current ones, so adding the extra
	 * cards never changes cards itself, though the entries are shared. Returns null only when
	 * cards is null.
	 */
	public FeedCardSet buildCardSet(ListEntry feedCard, ListEntry contactCard) {
		if (cards == null) {
			return null;
		}

		FeedCardSet merged = new FeedCardSet();
		merged.setPinnedCards(new ArrayList<ListEntry>());
		if (cards.getPinnedCards() != null) {
			merged.getPinnedCards().addAll(cards.getPinnedCards());
		}

		// If feedCard cannot be placed in the pinned copy (it is null or that copy is empty), it
		// is appended to the trailing copy, but only when that copy already has cards.
		boolean feedsAdded = insertCard(merged.getPinnedCards(), feedCard);

		merged.setRegularCards(new ArrayList<ListEntry>());
		
		if (cards.getRegularCards() != null) {
			merged.getRegularCards().addAll(cards.getRegularCards());
		}
		
		// contactCard goes to index 2 only when the regular copy has at least three entries;
		// otherwise it is left out.
		if (merged.getRegularCards() != null && merged.getRegularCards().size()>2) {
			if (contactCard!=null) {
				merged.getRegularCards().add(2,contactCard);
			}
		}

		merged.setTrailingCards(new ArrayList<ListEntry>());
		
		if (cards.getTrailingCards() != null) {
			merged.getTrailingCards().addAll(cards.getTrailingCards());
		}
		if (!feedsAdded && merged.getTrailingCards() != null
				&& merged.getTrailingCards().size()>0) {
			if (feedCard != null){
				merged.getTrailingCards().add(feedCard);
			}
		}

		return merged;
	}

	/**
	 * With invited false, returns one card per matching connection that was not initiated by this
	 * user and that isUndisplayable accepts, in query order. With invited true, it also keeps
	 * self-initiated connections, adds a card per invited number and per incompatible uuid, and
	 * sorts everything newest first.
	 */
	public ArrayList<ListEntry> loadFeedCards(boolean invited) {
		if (ConnUpdateHelper.isFeatureDisabled()) {
			return null;
		}
		// Combined clause: status 1, deleted flag set, and uninstall time zero or null.
		String conditionClause = connectedStatusClause() + " AND " + deletedClause();
		ArrayList<Connection> connections = ConnectionsDb.getInstance().queryConnections(conditionClause);
		ArrayList<ListEntry> result = new ArrayList<ListEntry>();
		for (Connection conn:connections) {
			if (!invited && conn.isInitiatedByMe()) {
				continue;
			}
			if (isUndisplayable(conn)) {
				continue;
			}
			
			result.add(new ListEntry(500, conn));
		}

		if (!invited) {
			return result;
		}

		ContactDatabase cache = ContactDatabase.getInstance();
		String alias = null;
		ArrayList<ListEntry> outgoing = null;
		
		ListEntry mCard;
		
		// Queued connection cards fetched with a null alias; each invited number reuses its
		// matching card from this list when one exists.
		outgoing = cache.fetchQueuedConnData2(alias);

		Set<String> invitedUuids = QueuedConnRequestHelper.getInvitedPhoneNos();
		for (String uuid:invitedUuids) {
			if (Utilities.isEmpty2(uuid)) {
				continue;
			}
			mCard = findCardByUuid(outgoing,uuid);
			if (mCard == null) {
				// If no queued card matches this number, a placeholder is built from 2011, the
				// number and 0L.
				mCard = new ListEntry(2011, uuid, 0L);
			}
			result.add(mCard);
		}

		// Every incompatible uuid, empty ones included, gets its queued card or a placeholder
		// built from 2013.
		for (String uuid:QueuedConnRequestHelper.getIncompatUuids()) {
			logEvent("adding invited uuid: " + uuid);
			mCard = findCardByUuid(outgoing, uuid);
			if (mCard == null) {
				mCard = new ListEntry(2013, uuid, 0L);
			}
			result.add(mCard);
		}
		
		if (result.size()>1) { 
			// Sorts by timestamp in descending order, so entries stamped 9 and 5 come out as 9,
			// then 5.
			Collections.sort(result, new Comparator<ListEntry>() {

				public int compareEntries(ListEntry entry0, ListEntry entry1) {
					Long ts0;Long  ts1;
					ts0 = entry0.getTimestampValue();
					ts1 = entry1.getTimestampValue();
					return ts1.compareTo(ts0);
				}

				@Override
				public int compare(ListEntry arg0, ListEntry arg1) {
					
					return compareEntries(arg0, arg1);
				}

			});
		}
		return result;
	}

	/**
	 * Only one listener is held; a later call replaces the earlier one.
	 */
	public void setListener(HomeFeedCallback callback) {
		listener = callback;
	}

	/**
	 * Rebuilds the pinned list and then the regular list, and the listener may be notified after
	 * each.
	 */
	public boolean refreshCards(int flags) {
		if (cards == null) {
			cards = new FeedCardSet();
			cards.setPinnedCards(new ArrayList<ListEntry>());
			cards.setRegularCards(new ArrayList<ListEntry>());
			cards.setTrailingCards(new ArrayList<ListEntry>());
		}
		rebuildCards();
		addConnectionCards();
		return true;
	}

	/**
	 * Reasons 1, 14 and 15 change nothing, 16 only forwards a refresh request to the listener, and
	 * every other reason rebuilds the pinned list.
	 */
	public boolean onRefreshRequest(int reason, Object obj) {
		String logmsg = "---> ---> ---> (refreshSystemFeeds) Reason: " + reasonName(reason) + " <--- <--- <---";
		logEvent(logmsg);
		switch (reason) {
			// these reasons need no rebuild
			case 1:
			case 14:
			case 15:
				break;
			case 16:
				if (listener != null) {
					listener.onRefreshRequested();
				}
				break;
				
			default:
				if (cards == null) {
					cards = new FeedCardSet();
					cards.setPinnedCards(new ArrayList<ListEntry>());
					cards.setRegularCards(new ArrayList<ListEntry>());
					cards.setTrailingCards(new ArrayList<ListEntry>());
				}
				rebuildCards();
				break;
		}
		return true;
	}

	/**
	 * Each failing check overwrites reason, so the last one wins in the log: a connected but
	 * uninstalled connection logs "connection uninstalled". A pending connection with no contact
	 * stays displayable when both its name and inviter phone are present. Any state other than
	 * connected or pending is hidden.
	 */
	public boolean isUndisplayable(Connection c) {
		String reason = null;

		if (c == null || !c.isValid()) {
			reason = "invalid object"; 
		}
		if (c.isConnected()) {
			if (c.getContact() == null) {
				reason = "connected, but cache null";
			}
			if (Utilities.isEmpty2(c.getContactName())) {
				reason = "connected, but name null";
			}
			if (!c.isContactReachable() || c.isUninstalled()) {
				reason = "connected, but connection uninstalled app";
			}
		}
		else if (c.isPending()) {
			if (c.getContact() == null) {
				if (Utilities.isEmpty2(c.getContactName())) {
					reason = "unknown inviter, name null";
				}
				if (Utilities.isEmpty2(c.getInviterPhone())) {
					reason = "unknown inviter, phoneno null";
				}
				if (reason == null) {
					logEvent("Unknown inviter detected: " + c.getContactName() + " : " + c.getInviterPhone());
				}
			}
		}
		else {
			reason = "invalid state: " + c.getStatus();
		}
		
		if (c.isDeletedFlag()) {
			reason = "connection performed delete all";
		}
		
		if (c.isUninstalled()) {
			reason = "connection uninstalled";
		}
		
		if (reason != null) {
			logEvent("Undisplayable connection (" + reason + "): " + c.getConnectionId());
		}
		
		return (reason != null);
	}
	/**
	 * States 1 and 2 share one string, and any value outside 1 to 5 falls through to the follow
	 * heading.
	 */
	public String getDefaultTitle(int loadState) {
		Context context = ApplicationNekt.getAppContext();
		switch (loadState) {
		
		case 1:
            return context.getString(R.string.conn_more);
		
		case 2:
			return context.getString(R.string.conn_more);
			
		case 3:
			return context.getString(R.string.conn_friends);
			
		case 4:
			return context.getString(R.string.people_conn_with);

		case 5:
			return context.getString(R.string.get_updates);
		default:
			return context.getString(R.string.follow_heading);
		}
	}
	/**
	 * Makes the next loadPotentialConnections call fetch frequent contacts again.
	 */
	public void clearCache() {
		cachedConnections = null;
		Utilities.log(5, "CONN_LOAD: Cache clear");
	}
	public void removeListener(HomeFeedCallback callback) {
		listener = null;
	}

	/**
	 * Replaces all three lists with empty ones without notifying the listener, and does nothing
	 * when cards is null.
	 */
	public void resetCards() {
		try{
			if (cards != null) {				
				cards.setPinnedCards(new ArrayList<ListEntry>());
				cards.setRegularCards(new ArrayList<ListEntry>());
				cards.setTrailingCards(new ArrayList<ListEntry>());
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}

	public boolean refreshSystemCards() {
		if (cards == null) {
			cards = new FeedCardSet();
			cards.setPinnedCards(new ArrayList<ListEntry>());
			cards.setRegularCards(new ArrayList<ListEntry>());
			cards.setTrailingCards(new ArrayList<ListEntry>());
		}
		rebuildCards();
		return true;

	}

	/**
	 * Returns false without doing anything when the feature is disabled, and rebuilds the regular
	 * list before the pinned one.
	 */
	public boolean refreshAll() {

		if (ConnUpdateHelper.isFeatureDisabled()) {
			return false;
		}

		if (cards == null) {
			cards = new FeedCardSet();
			cards.setPinnedCards(new ArrayList<ListEntry>());
			cards.setRegularCards(new ArrayList<ListEntry>());
			cards.setTrailingCards(new ArrayList<ListEntry>());
		}

		addConnectionCards();
		rebuildCards();
		return true;
	}

	/**
	 * Runs only when the feature is enabled and the connection status is 1107; otherwise the
	 * regular list and the listener are left alone. The local list named cards, not the field,
	 * becomes the regular list: an invite card at position 504 when the invite list is non-empty,
	 * followed by the top feed rows.
	 */
	public void addConnectionCards() {

		if (ConnUpdateHelper.isFeatureDisabled()) {
			return;
		}
		ArrayList<ListEntry> cards = new ArrayList<ListEntry>();

		int status = ContactStore.getInstance().getConnectionStatus();
		if(status == 1107){

			ArrayList<ContactItem> connections = null;
			ListEntry callerCard = new ListEntry();

			connections = ContactStore.getInstance().getInviteList();

			if (connections != null && connections.size() > 0) {
				callerCard.setPosition(504);
				callerCard.setPayload(connections);
				cards.add(callerCard);
			}

			ArrayList<ListEntry> feedCards = FeedDb.getInstance().loadTopFeed();

			// loadTopFeed's result is passed straight to addAll, so it must not be null.
			cards.addAll(feedCards);

			setRegularList(cards);

			notifyListener();
		}
	}

	public void notifyListener() {
		if (listener != null) {
			listener.onFeedsChanged();
		}
	}

	public void markConnIntroSeen() {
		setConnIntroSeen(true);
	}

	/**
	 * Defaults to false when the preference has never been written, which lets rebuildCards choose
	 * loadState 4.
	 */
	public boolean isConnIntroSeen() {
		return AppPreferences.getBoolean2("key_conn_intro_seen1", false);
	}

	public boolean isConnHelpIntroSeen() {
		return AppPreferences.getBoolean2("key_connhelp_intro_seen", false);
	}

	public void markConnHelpIntroSeen() {
		setConnHelpIntroSeen(true);
	}

}
