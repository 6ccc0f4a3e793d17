/*
 * A single action with no arguments or result, run through perform().
 */
package com.velsalin.rolo.themes.dialogs.listeners;

public interface Performable {
	void perform();
}
