/*
 * Receives the signature dialog's outcome: the saved signature, or the previous one on cancel.
 */
package com.velsalin.rolo.ui.dialogs;

public interface SignatureListener {

    void onSignatureSaved(String signature);
    void onSignatureCancelled(String previousSignature);
}
