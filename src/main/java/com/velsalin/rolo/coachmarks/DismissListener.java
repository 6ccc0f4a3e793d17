package com.velsalin.rolo.coachmarks;

/**
 * Dismiss Listener interface for the coachmarks
 *
 */
public interface DismissListener {
	/**
	 * On dismiss implementation
	 */
	void onDismiss();
}
