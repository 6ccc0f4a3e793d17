package com.velsalin.rolo.ui.support;

/**
 * Receives the actions taken on the contact card attached to a response of a help request.
 */
public interface PostRespListener {
    /** The "call" button of the attached contact card was pressed. */
    void showContactSuggestions(HelpResponse resp);

    /** The "add contact" button of the attached contact card was pressed. */
    void openAddContact(HelpResponse resp);
}
