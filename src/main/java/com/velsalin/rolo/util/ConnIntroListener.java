/*
 * Declares four callbacks: OK clicked, failure with an int status, skipped, and dismissed.
 */
package com.velsalin.rolo.util;

public interface ConnIntroListener {

    void onOkClicked();
    void onFailure(int status);
    void onSkipped();
    void onDismissed();

}
