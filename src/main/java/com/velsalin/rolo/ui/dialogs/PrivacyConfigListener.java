/*
 * Receives the choice made in PrivacyConfigDialog: the public flag on OK, or a cancel.
 */
package com.velsalin.rolo.ui.dialogs;

public interface PrivacyConfigListener {
    void onPublicChosen(boolean isPublic);
    void onCancel();
}
