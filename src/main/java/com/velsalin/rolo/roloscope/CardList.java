/*
 * Serializable holder for a list of RoloBubble cards, set and read as a whole.
 */
package com.velsalin.rolo.roloscope;

import java.io.Serializable;
import java.util.ArrayList;

public class CardList implements Serializable {
	private ArrayList<RoloBubble> cards;

	public ArrayList<RoloBubble> getCards() {
		return cards;
	}

	public void setCards(ArrayList<RoloBubble> cards) {
		this.cards = cards;
	}
}
