/*
 * Single-method callback through which a caller signals that something has finished.
 */
package com.velsalin.rolo.ui.support;

public interface DoneListener {
	public void onDone();
}
