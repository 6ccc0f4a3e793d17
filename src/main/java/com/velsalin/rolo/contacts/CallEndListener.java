/*
 * One callback with no arguments for a finished call; CallStateManager fires it after a delay.
 */
package com.velsalin.rolo.contacts;

public interface CallEndListener {

    void onCallEnd();

}
