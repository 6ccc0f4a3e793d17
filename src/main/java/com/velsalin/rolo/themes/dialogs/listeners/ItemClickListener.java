/*
 * Receives the tapped item; ChooserAdapter passes the row's Section here.
 */
package com.velsalin.rolo.themes.dialogs.listeners;

public interface ItemClickListener {
	void onItemClick(Object item);
}
