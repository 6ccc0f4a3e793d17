/*
 * Callback that receives a single string result through onText.
 */
package com.velsalin.rolo.themes.dialogs.listeners;

public interface TextListener {
	void onText(String text);
}
