/*
 * Callback contract that hands a single string input back to whoever asked for it.
 */
package com.velsalin.rolo.ui.activities;

public interface InputCallback {
    void onInput(String input);
}
