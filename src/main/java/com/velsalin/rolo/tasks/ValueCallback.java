/*
 * Single-method callback that passes back a result object and an extra integer.
 */
package com.velsalin.rolo.tasks;

public interface ValueCallback {
	public void onResult(Object data, int extraData);
}
