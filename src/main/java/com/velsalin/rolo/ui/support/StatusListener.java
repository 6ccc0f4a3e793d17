/*
 * Callback that receives status strings and reports whether it is active.
 */
package com.velsalin.rolo.ui.support;

public interface StatusListener {
    void onStatus(String status);
    boolean isActive();
}
