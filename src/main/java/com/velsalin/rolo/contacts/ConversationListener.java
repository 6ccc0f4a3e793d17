/*
 * Callback for conversation events: SMS received and sent for a ContactGroup, search hits with
 * their query, contact status and update changes, newly added conversations, count changes and
 * address changes. No method has a default body, so an implementer must handle all eight.
 */
package com.velsalin.rolo.contacts;

import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.sync.ContactGroup;
import com.velsalin.rolo.ui.support.MessageItem;

public interface ConversationListener {

    void onSmsReceived(ContactGroup group);
    void onSearchResult(MessageItem item, String query);
    void onContactStatus(ContactItem item, int status);
    void onConversationAdded(MessageRecord me, String address, int count);
    void onCountChanged(int count);
    void onContactUpdated(ContactItem item, String name, int count);
    void onSmsSent(ContactGroup contactGroup);
    void onAddressChanged(String address);
}
