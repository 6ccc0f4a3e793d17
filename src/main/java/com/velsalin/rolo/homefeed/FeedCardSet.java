/*
 * Holds the three ordered card lists of the home feed: pinned (prefix), regular (default) and
 * trailing (suffix). Each list is null until its setter is called, and each setter stores and each
 * getter returns the same list object, without copying it.
 */
package com.velsalin.rolo.homefeed;

import com.velsalin.rolo.model.ListEntry;

import java.util.ArrayList;

public class FeedCardSet {
	private ArrayList<ListEntry> pinnedCards = null;	// prefix
	private ArrayList<ListEntry> regularCards = null;	// default
	private ArrayList<ListEntry> trailingCards = null;	// suffix
	
	public FeedCardSet() {
		
	}

	public ArrayList<ListEntry> getPinnedCards() {
		return pinnedCards;
	}

	public void setPinnedCards(ArrayList<ListEntry> pinnedCards) {
		this.pinnedCards = pinnedCards;
	}

	public ArrayList<ListEntry> getRegularCards() {
		return regularCards;
	}

	public void setRegularCards(ArrayList<ListEntry> regularCards) {
		this.regularCards = regularCards;
	}

	public ArrayList<ListEntry> getTrailingCards() {
		return trailingCards;
	}

	public void setTrailingCards(ArrayList<ListEntry> trailingCards) {
		this.trailingCards = trailingCards;
	}

}
