/*
 * Carries an email-like message with its text parts, addressing fields, display fields and
 * counters, and passes it between Android components as a Parcel. Setters store values unchanged
 * and getters return them. The private Parcel constructor can be reached only through CREATOR.
 * Together with writeToParcel it fixes the wire order of thirty-one fields, which differs from the
 * declaration order: sixteen strings, six ints and two longs, then tag, type, four more strings
 * and viewMode. Any added or moved field must take the same slot in both methods.
 */
package com.velsalin.rolo.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class EmailMessage implements Parcelable {

    private String subject;
    private String body;
    private String sender;
    private String recipient;
    private String attachment;
    private String link;
    private String signature;
    private String header;
    private String footer;
    private String label;
    private String tag;
    private String category;
    private String description;
    private String summary;
    private String cc;
    private String bcc;
    private String thumb;
    /**
     * viewMode and index start at 0 explicitly, and the other ints and longs start at 0 by Java
     * default, so a new instance writes zeros for every unset number.
     */
    private int viewMode = 0;
    private int index = 0;
    private int score;
    private int type;
    private int count;
    private int rank;
    private int level;
    private long createdAt;
    private int position;
    private long updatedAt;
    private String displayName;
    private String nickname;
    private String alias;
    private String bio;

    public String getNickname() {
        return nickname;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Returning 0 declares that none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getSender() {
        return sender;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getCc() {
        return cc;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumb() {
        return thumb;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooter() {
        return footer;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getScore() {
        return score;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRank() {
        return rank;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getCount() {
        return count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLevel() {
        return level;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getIndex() {
        return index;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getPosition() {
        return position;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getHeader() {
        return header;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    public String getTag() {
        return tag;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getBio() {
        return bio;
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Leaves all strings null. writeString accepts null and readString returns it as null, so
     * unset text fields survive a round trip as null.
     */
    public EmailMessage() {
    }

    /**
     * Reads in write order, not declaration order. For instance, cc and bcc come right after
     * recipient here, even though they are declared after summary.
     */
    private EmailMessage(Parcel in) {
        subject = in.readString();
        body = in.readString();
        sender = in.readString();
        recipient = in.readString();
        cc = in.readString();
        bcc = in.readString();
        label = in.readString();
        attachment = in.readString();
        thumb = in.readString();
        link = in.readString();
        signature = in.readString();
        footer = in.readString();
        category = in.readString();
        header = in.readString();
        summary = in.readString();
        description = in.readString();
        // Six ints follow the sixteen strings, then the two longs come next; reading createdAt as
        // an int here would misalign every later field.
        score = in.readInt();
        rank = in.readInt();
        count = in.readInt();
        level = in.readInt();
        index = in.readInt();
        position = in.readInt();
        createdAt = in.readLong();
        updatedAt = in.readLong();
        // tag and type sit after the longs, even though tag is declared among the other strings,
        // so both methods must keep them at this position.
        tag = in.readString();
        type = in.readInt();
        nickname = in.readString();
        alias = in.readString();
        displayName = in.readString();
        bio = in.readString();
        // viewMode fills the last slot, so a field appended after it must also be appended last in
        // writeToParcel.
        viewMode = in.readInt();
    }

    /**
     * This is the only way outside the class to build an instance from a Parcel, because that
     * constructor is private.
     */
    public static final Creator<EmailMessage> CREATOR = new Creator<EmailMessage>() {
        @Override
        public EmailMessage createFromParcel(Parcel in) {
            return new EmailMessage(in);
        }

        @Override
        public EmailMessage[] newArray(int size) {
            return new EmailMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subject);
        dest.writeString(body);
        dest.writeString(sender);
        dest.writeString(recipient);
        dest.writeString(cc);
        dest.writeString(bcc);
        dest.writeString(label);
        dest.writeString(attachment);
        dest.writeString(thumb);
        dest.writeString(link);
        dest.writeString(signature);
        dest.writeString(footer);
        dest.writeString(category);
        dest.writeString(header);
        dest.writeString(summary);
        dest.writeString(description);
        dest.writeInt(score);
        dest.writeInt(rank);
        dest.writeInt(count);
        dest.writeInt(level);
        dest.writeInt(index);
        dest.writeInt(position);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeString(tag);
        dest.writeInt(type);
        dest.writeString(nickname);
        dest.writeString(alias);
        dest.writeString(displayName);
        dest.writeString(bio);
        dest.writeInt(viewMode);
    }
}
