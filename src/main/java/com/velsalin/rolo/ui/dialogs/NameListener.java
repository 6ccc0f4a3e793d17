/*
 * Receives the name dialog's outcome: the saved name, or the previous name on cancel.
 */
package com.velsalin.rolo.ui.dialogs;

public interface NameListener {

    void onNameSaved(String name);
    void onNameCancelled(String previousName);
}
