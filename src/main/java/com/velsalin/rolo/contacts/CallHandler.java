/*
 * A single action with no arguments, which CallStateManager stores and hands back.
 */
package com.velsalin.rolo.contacts;

public interface CallHandler {

    void handle();
}
