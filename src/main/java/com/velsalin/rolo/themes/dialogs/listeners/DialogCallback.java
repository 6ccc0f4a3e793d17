/*
 * Receives a dialog's outcome: onAccept when accepted, onCancel when cancelled.
 */
package com.velsalin.rolo.themes.dialogs.listeners;

public interface DialogCallback {
	void onAccept();
	void onCancel();
}
