/*
 * Single callback with no arguments that asks the listener to reload.
 */
package com.velsalin.rolo.contacts;

public interface ReloadListener {

    void onReload();
}
