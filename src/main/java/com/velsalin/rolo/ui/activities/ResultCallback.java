/*
 * Callback contract that reports a MessageRecord together with an integer result code.
 */
package com.velsalin.rolo.ui.activities;

import com.velsalin.rolo.model.MessageRecord;

public interface ResultCallback {
    void onResult(MessageRecord message, int result);
}
