package com.velsalin.rolo.reminder;

/**
 * Implementers receive the requested result together with an integer amount.
 */
public interface ResultCallback {

	/** callback method - called with the return value from the function requested **/
	public void onResult(Object result, int amount);
	
}
