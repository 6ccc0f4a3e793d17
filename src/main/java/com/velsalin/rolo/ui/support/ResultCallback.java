/*
 * Single-method callback that reports a boolean outcome together with a data string.
 */
package com.velsalin.rolo.ui.support;

public interface ResultCallback {
    public void onResult(boolean result, String data);
}
