/*
 * Wraps one list of mixed-type items, stored and returned as given.
 */
package com.velsalin.rolo.model;

import java.util.ArrayList;

public class ItemHolder {
	
	ArrayList<Object> items;

	public ArrayList<Object> getItems() {
		return items;
	}

	public void setItems(ArrayList<Object> items) {
		this.items = items;
	}

}
