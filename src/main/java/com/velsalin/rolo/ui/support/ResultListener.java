/*
 * Callback that receives a long id, a phone number and an int named which.
 */
package com.velsalin.rolo.ui.support;

public interface ResultListener {
	public void onResult(long id, String phoneNumber, int which);
}
