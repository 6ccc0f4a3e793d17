/*
 * Callback with one method for confirming and one for cancelling.
 */
package com.velsalin.rolo.ui.support;

public interface ConfirmListener {

    public void onConfirm();

    public void onCancel();

}
