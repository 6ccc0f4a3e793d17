/*
 * Holds one message read from a cursor row, either from SMS-style columns (type 222) or from msg_
 * columns (type 444). Its contact and display name are resolved through ContactCache. The
 * two-argument constructor only checks that a cursor has the needed columns, while the
 * three-argument one reads a row. When no address is known, getAddress fills it lazily from
 * GroupConversationCache by thread id and also sets flagged and simSlot. Those getters therefore
 * give full values only after getAddress has run.
 */
package com.velsalin.rolo.ui.support;

import android.database.Cursor;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.GroupConversationCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.util.Utilities;

public class MessageItem {
    /**
     * Default type; the copy constructor never sets type, so copies keep this value.
     */
    int type = 222;
    long threadId;
    int messageId;
    String address;
    String body;
    long date;
    boolean valid = true;
    String displayName;
    ContactItem contact;
    String rologramId;
    boolean flagged = false;
    int simSlot;
    int position;

    public MessageItem(int type, Cursor c) {
        if (type == 222) {
            // Only checks columns and reads no data, so all fields stay at their defaults; any
            // other type leaves valid true.
            valid = (c.getColumnIndex("_id") >= 0)
                    && (c.getColumnIndex("thread_id") >= 0)
                    && (c.getColumnIndex("body") >= 0)
                    && (c.getColumnIndex("address") >= 0)
                    && (c.getColumnIndex("date") >= 0);
        } else if (type == 444) {
            valid = c.getColumnIndex("msg_address") >= 0;
        }
    }

    /** Loads from cursor c, at position pos, of type type */
    public MessageItem(int type, Cursor c, int pos) {
        if (type == 222) {
            c.moveToPosition(pos);
            int threadCol = c.getColumnIndex("thread_id");
            int addressCol = c.getColumnIndex("address");
            int bodyCol = c.getColumnIndex("body");
            int dateCol = c.getColumnIndex("date");
            int smsId = c.getColumnIndex("_id");

            threadId = c.getLong(threadCol);
            // The address and date columns are optional here, while thread_id, body and _id are
            // read without a check.
            if (addressCol != -1) {
                address = c.getString(addressCol);
            }
            body = c.getString(bodyCol);
            if (dateCol != -1) {
                date = c.getLong(dateCol);
                // A value of ten or fewer digits is taken as seconds and scaled to milliseconds;
                // for example, 1400000000 becomes 1400000000000.
                if (String.valueOf(date).length() <= 10) {
                    date *= 1000;
                }
            } else {
                date = 0;
            }
            messageId = c.getInt(smsId);
            if (address != null) {
                lookupContact(address);
                updateDisplayName(contact);
            }
        } else if (type == 444) {
            c.moveToPosition(pos);
            this.type = 444;
            address = c.getString(c.getColumnIndex("msg_address"));
            body = c.getString(c.getColumnIndex("msg_body"));
            date = c.getLong(c.getColumnIndex("msg_date"));
            rologramId = c.getString(c.getColumnIndex("msg_id"));
            threadId = c.getLong(c.getColumnIndex("msg_thread_id"));

            lookupContact(address);
            updateDisplayName(contact);

        }
        // Set after both branches, so an unknown type keeps its number and position but reads no
        // fields.
        this.type = type;
        this.position = pos;
    }

    /**
     * Copies only thread id, message id, address, body and date, then redoes the contact lookup;
     * flagged, simSlot, position and rologramId stay at their defaults.
     */
    public MessageItem(MessageItem messageItem) {
        threadId = messageItem.threadId;
        messageId = messageItem.messageId;
        address = messageItem.address;
        body = messageItem.body;
        date = messageItem.date;

        if (address != null) {
            lookupContact(address);
            updateDisplayName(contact);
        }
    }

    private void updateDisplayName(ContactItem contact) {
        displayName = (contact != null ? contact.getTitle() : address);
    }

    private void lookupContact(String address) {
        if (address == null) {
            return;
        }
        // The cache is queried with digits only, so "+12 345-67" is looked up as "1234567". A null
        // address returns early and leaves any earlier contact in place.
        address = Utilities.extractDigits(address);
        contact = ContactCache.getInstance().getContactByNumber(address);
    }

    public void setAddress(String address) {
        // first check if address is empty
        if (Utilities.isEmpty2(address)) {
            return;
        }
        this.address = address;
        lookupContact(this.address);
        updateDisplayName(contact);
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isValid() {
        return valid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ContactItem getContact() {
        return contact;
    }

    public String getBody() {
        return body;
    }

    public String getAddress() {
        if (address != null) {
            return address;
        }
        // Only reached while the address is null; once it is set, later calls return it without
        // another lookup.
        MessageRecord record = GroupConversationCache.getInstance()
                .findConversation("" + threadId);
        if (record != null) {
            flagged = record.isFlagged();
            simSlot = record.getSize();
            address = record.getNormalizedAddress();
            // A flagged record still supplies the address, but no contact or display name is
            // derived from it.
            if (address != null && !record.isFlagged()) {
                lookupContact(address);
                updateDisplayName(contact);
            }
        }
        return address;
    }

    public long getThreadId() {
        return threadId;
    }

    public int getMessageId() {
        return messageId;
    }

    public long getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public String getRologramId() {
        return rologramId;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /** The row of the search results cursor this message was read from. */
    public int getPosition() {
        return position;
    }

    public int getSimSlot() {
        return simSlot;
    }

    public void setSimSlot(int simSlot) {
        this.simSlot = simSlot;
    }

    @Override
    public String toString() {
        // Type 222 prints as sms with the numeric message id; every other type prints as rologram
        // with rologramId.
        boolean sms = type == 222;
        return String.format("type=%s threadId=%s address=%s msgId=%s", sms ? "sms" : "rologram",
                String.valueOf(threadId), address, sms ? String.valueOf(messageId) : String.valueOf(rologramId));
    }
}
