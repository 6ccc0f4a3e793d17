/*
 * Mutable holder that pairs a message ID with a recipient, an integer state and a label. Fields
 * start as null and zero, and nothing checks their values.
 */
package com.velsalin.rolo.ipmsg;

public class IpMessageRecord {

    private String messageId;
    private String recipient;
    private int state;
    private String label;


    public String getMessageId() {
        return messageId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getState() {
        return state;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
