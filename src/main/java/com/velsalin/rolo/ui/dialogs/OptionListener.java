/*
 * Callback for option dialogs: a selected option code, or a reload request.
 */
package com.velsalin.rolo.ui.dialogs;

public interface OptionListener {

    public void onSelected(int option);

    public void onReload();

}
