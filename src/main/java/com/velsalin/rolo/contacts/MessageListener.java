/*
 * Callback for message sending: status codes, sent confirmations with address, text and ID, retry
 * positions, failures and per-contact status.
 */
package com.velsalin.rolo.contacts;

import com.velsalin.rolo.model.ContactItem;

public interface MessageListener {
    void onStatusCode(int statusCode);
    void onSent(String address, String message, String id);
    void onRetry(int retryPosition);
    void onFailure(Object context, String message, int status);
    void onText(String text);
    void onMessageStatus(ContactItem item, int status);
}
