/*
 * Receives the chosen option's text; MenuOptionsAdapter calls it after dismissing its dialog.
 */
package com.velsalin.rolo.themes.dialogs.listeners;

public interface OptionSelectListener {
	
	void onSelect(String option);
	
}
