/*
 * Parcelable value object for one IP message: ID, address, text, raw payload, timestamp, status,
 * retry count and a linked ContactItem. writeToParcel and the private Parcel constructor must use
 * the same field order: messageId, address, text, timestamp, status, retryCount, payload. A
 * mismatch would place values in the wrong fields. The ContactItem is not written to the Parcel,
 * so a copy rebuilt through CREATOR has a null listener.
 */
package com.velsalin.rolo.ipmsg;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsalin.rolo.model.ContactItem;

public class IpMessage implements Parcelable {

    private String messageId;
    private String address;
    private String payload;
    private String text;
    private long timestamp;
    private int status;
    private int retryCount;
    /**
     * Kept only in memory; it is not part of the Parcel form.
     */
    private ContactItem listener;
    /**
     * Required by the Parcelable contract so Android can rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<IpMessage> CREATOR = new Creator<IpMessage>() {
        @Override
        public IpMessage createFromParcel(Parcel source) {
            return new IpMessage(source);
        }

        @Override
        public IpMessage[] newArray(int size) {
            return new IpMessage[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes, payload last even though it is declared
     * earlier.
     */
    private IpMessage(Parcel in) {

        this.messageId = in.readString();
        this.address = in.readString();
        this.text = in.readString();
        this.timestamp = in.readLong();
        this.status = in.readInt();
        this.retryCount = in.readInt();
        this.payload = in.readString();
    }

    public IpMessage() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setListener(ContactItem listener) {
        this.listener = listener;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getAddress() {
        return address;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public int getStatus() {
        return status;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public ContactItem getListener() {
        return listener;
    }

    public String getPayload() {
        return payload;
    }


    /**
     * The flags argument is ignored; each field is written the same way every time.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(messageId);
        dest.writeString(address);
        dest.writeString(text);
        dest.writeLong(timestamp);
        dest.writeInt(status);
        dest.writeInt(retryCount);
        dest.writeString(payload);
    }
}
