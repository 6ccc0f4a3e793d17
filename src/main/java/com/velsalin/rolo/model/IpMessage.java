/*
 * Parcelable record of one message, holding its id, text, user id, type, status, timestamp and
 * acknowledgement time, so it can travel in intents and bundles. The private constructor reads the
 * fields in exactly the order that writeToParcel writes them.
 */
package com.velsalin.rolo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IpMessage implements Parcelable {
    private String msgId;
    private String text;
    private String uuid;
    /**
     * type starts at 0, as the other numeric fields do by default, until a setter changes it.
     */
    private int type = 0;
    private int status;
    private long timestamp;
    private long ackTime;


    public IpMessage() {
    }


    /**
     * Reads in write order, so adding or reordering a field means changing this constructor and
     * writeToParcel together; otherwise values land in the wrong fields.
     */
    private IpMessage(Parcel in) {
        msgId = in.readString();
        text = in.readString();
        uuid = in.readString();
        type = in.readInt();
        status = in.readInt();
        timestamp = in.readLong();
        ackTime = in.readLong();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(text);
        dest.writeString(uuid);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeLong(timestamp);
        dest.writeLong(ackTime);
    }

    /**
     * Android uses this CREATOR field to rebuild instances from a parcel and to allocate typed
     * arrays of them.
     */
    public static final Creator<IpMessage> CREATOR = new Creator<IpMessage>() {
        @Override
        public IpMessage createFromParcel(Parcel in) {
            return new IpMessage(in);
        }

        @Override
        public IpMessage[] newArray(int size) {
            return new IpMessage[size];
        }
    };

    public String getMsgId() {
        return msgId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getText() {
        return text;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAckTime(long ackTime) {
        this.ackTime = ackTime;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getAckTime() {
        return ackTime;
    }

    public int getStatus() {
        return status;
    }

}
