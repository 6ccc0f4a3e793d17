/*
 * A parcelable SMS/MMS message record. The kind value selects the branch: 444 is treated as SMS
 * and 2222 as MMS. The default kind, 222, is neither, so such records fall into the third branch
 * of isDeliverable and getIconRes. The msgBox value, read from a cursor column, drives isPending,
 * isFailed, isDraft and the MMS deliverable test. Attachments are kept in two parallel lists, part
 * types and URI strings, which addPart always grows together. writeToParcel writes the superclass
 * data first and then every field here except groupTitle, in the exact order the Parcel
 * constructor reads them.
 */
package com.velsalin.rolo.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velsalin.rolo.R;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.ui.support.AttachmentType;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class MessageRecord extends ContactItem implements Parcelable {

    /**
     * Builds a one-line debug string for an MMS. It shows slot, phone number, subId, msgBox, the
     * normalized address (or "sent" when that is empty), a short time, y/n flags for whether
     * messageId, address and part URIs are set, and G or 1-1 for group. Any other kind yields a
     * "panic" text with the type.
     */
    public String describe() {
        String s;
        if (isMms()) {
            String forMsgId = getMessageId() != null ? "y" : "n";
            String forUris = partUris != null ? "y" : "n";
            String forAddress = getAddress() != null ? "y" : "n";
            String address = !Utilities.isEmpty(normalizedAddress) ? normalizedAddress : "sent";

            s = String.format("(%d %s %d %d) %s [%s] [%s,%s,%s] (%s)",
                    slot, phoneNumber, getSubId(), getMsgBox(),address, Utilities.formatTimeShort(date),
                    forMsgId, forAddress, forUris, isGroup() ? "G" : "1-1");
        } else {
            s = "panic: printing non-mms msg, type = " + getType();
        }

        return s;
    }

    private String address;
    private long date;
    private String body;
    private int type;
    private int status;

    private int slot;
    private String phoneNumber;
    private String normalizedAddress;
    private String label;

    private int threadId;


    /**
     * Package-private, so other classes in this package may read and change it directly. It is
     * parceled as a byte.
     */
    boolean selected = false;
    private int sortOrder = 0;
    private boolean locked = false;
    /**
     * -1 until setParentId or copyFrom assigns a parent.
     */
    private int parentId = -1;

    private long timestamp = 0;
    private boolean flagged;
    private int priority;
    /**
     * The default kind, 222, matches neither isSms nor isMms.
     */
    private int kind = 222;
    private String tag;
    private boolean group = false;

    private String subject = null;
    private String groupTitle = null;
    private int size = 0;
    private boolean read = false;

    @SuppressWarnings("all")
    private ArrayList<Integer> partTypes;
    private ArrayList<String> partUris;

    private String contentType;
    private String contentLocation;
    private String messageId;

    private int msgBox;
    private int subId;

    public MessageRecord() {
        super();
    }

    public MessageRecord(Parcel p) {
        // The superclass reads its part of the parcel first, so it must match super.writeToParcel.
        // From here on the reads mirror this class's writeToParcel field by field; groupTitle is
        // not in the parcel and stays null.
        super(p);

        address = p.readString();
        date = p.readLong();
        body = p.readString();
        type = p.readInt();
        status = p.readInt();
        slot = p.readInt();
        phoneNumber = p.readString();
        normalizedAddress = p.readString();
        label = p.readString();
        threadId = p.readInt();

        // Booleans are stored as single bytes; any non-zero byte reads as true.
        selected = p.readByte() != 0;
        sortOrder = p.readInt();
        locked = p.readByte() != 0;
        parentId = p.readInt();
        timestamp = p.readLong();
        flagged = p.readByte() != 0;
        priority = p.readInt();
        kind = p.readInt();
        tag = p.readString();
        group = p.readByte() != 0;

        subject = p.readString();
        size = p.readInt();
        read = p.readByte() != 0;
        contentType = p.readString();
        contentLocation = p.readString();
        messageId = p.readString();
        // The part lists are read as Serializable objects, so a null list written by writeToParcel
        // comes back as null.
        @SuppressWarnings("all")
        ArrayList<Integer> types = (ArrayList<Integer>) p.readSerializable();
        @SuppressWarnings("all")
        ArrayList<String> uris = (ArrayList<String>) p.readSerializable();

        partTypes = types;
        partUris = uris;
        msgBox = p.readInt();
        subId = p.readInt();
    }

    public String getNormalizedAddress() {
        return normalizedAddress;
    }

    // True when the address is empty or contains letters, i.e. is not a plain number.
    private boolean isEmptyAddress(String address) {
        if (!Utilities.isEmpty(address)) {
            String chars = Utilities.keepLettersOnly(address);
            // If keepLettersOnly returns null, the address is treated as having no letters, so the
            // method returns false.
            return chars != null && chars.length() > 0;
        }

        return true;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getParentId() {
        return parentId;
    }

    public boolean isDeliverable() {
        // SMS kind is deliverable only when type is 200, and MMS only in an outgoing msgBox state.
        // Any other kind is deliverable unless type is 1; for example, the default kind 222 with
        // type 0 gives true.
        boolean deliverable;
        if (isSms()) {
            deliverable = type == 200;
        } else if (isMms()) {
            deliverable = isOutgoingState();
        } else {
            deliverable = type != 1;
        }

        return deliverable;
    }

    public boolean isPending() {
        // msgBox 3 counts as pending but is not in isOutgoingState, so an MMS in box 3 reports
        // pending yet not deliverable.
        return msgBox == 4 || msgBox == 3;
    }

    public boolean isFailed() {
        return (msgBox == 5);
    }

    public boolean isDraft() {
        return msgBox == 2;
    }

    public boolean isSms() {
        return getKind() == 444;
    }

    public boolean isMms() {
        return getKind() == 2222;
    }

    private boolean isOutgoingState() {
        // msgBox 4, 5 or 2 counts as outgoing; this feeds isDeliverable for MMS.
        return msgBox == 4 ||
                msgBox == 5 ||
                msgBox == 2;
    }

    public int getIconRes() {
        // The theme supplies the icon ids for icon type 42. At least two entries are needed,
        // because index 1 is read for some states.
        int iconType = 42;
        int[] iconIds = ThemeIconResources.getInstance().getIconIds(iconType);

        int iconRes;

        // Compares kind directly, which is the same test as isSms. threadId 20 gives icon 0, 30
        // gives icon 1, 40 gives the failed drawable, and any other value gives icon 0.
        if (kind == 444) {
            if (threadId == 20) {
                iconRes = iconIds[0];
            } else if (threadId == 30) {
                iconRes = iconIds[1];
            } else if (threadId == 40) {
                iconRes = R.drawable.sms_thread_sms_failed;
            } else {
                iconRes = iconIds[0];
            }
        } else if (isMms()) {
            // Only a failed MMS gets its own drawable; draft, pending and every other MMS state
            // fall back to icon 0.
            if (isFailed()) {
                iconRes = R.drawable.sms_thread_sms_failed;
            } else if (isDraft()) {
                iconRes = iconIds[0];
            } else if (isPending()) {
                iconRes = iconIds[0];
            } else {
                iconRes = iconIds[0];
            }
        } else {
            // For other kinds the icon follows the type. Type 11 shows the scheduled drawable and
            // type 5 the failed one. Types 2 and 4 ask SmsController about this threadId: success
            // gives icon 1, otherwise an over-limit result gives the failed drawable, and anything
            // else gives icon 0.
            int smsType = getType();
            if (smsType == 11) {
                iconRes = R.drawable.sms_thread_sms_scheduled;
            } else {
                switch (smsType) {
                    case 2:
                    case 4:
                        iconRes = SmsController.getInstance().isSuccess(threadId) ?
                                iconIds[1] :
                                SmsController.getInstance().isOverLimit(threadId) ?
                                        R.drawable.sms_thread_sms_failed
                                        : iconIds[0];
                        break;

                    case 5:
                        iconRes = R.drawable.sms_thread_sms_failed;
                        break;

                    default:
                        iconRes = iconIds[0];
                        break;
                }
            }
        }

        return iconRes;
    }

    public boolean hasError() {
        return type == 5;
    }

    public boolean isSpecialThread() {
        // Any threadId of 64 or above counts as special.
        return threadId >= 64;
    }

    public boolean isSent() {
        return type == 3;
    }

    public boolean isRead() {
        return read;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getKind() {
        return kind;
    }

    public String getTag() {
        return tag;
    }

    public boolean isGroup() {
        return group;
    }

    /** Short title of a group thread (its first members' names), kept once worked out. */
    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getSubject() {
        return subject;
    }

    public int getSize() {
        return size;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getMessageId() {
        return messageId;
    }

    public ArrayList<Integer> getPartTypes() {
        return partTypes;
    }

    public ArrayList<Uri> getPartUris() {
        // Parses each stored string into a new Uri list on every call, so changing the list does
        // not change the record. Returns null when no part was ever added.
        if (partUris == null) return null;

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String s : partUris) {
            uris.add(Uri.parse(s));
        }

        return uris;
    }

    public ArrayList<String> getPartUriStrings() {
        if (partUris == null) return null;

        // Returns a copy, so callers may change the list without touching the record's parts.
        ArrayList<String> uris = new ArrayList<String>();
        for (String uri : partUris) {
            uris.add(uri);
        }

        return uris;
    }

    public boolean hasParts() {
        return partUris != null && partUris.size() > 0;
    }

    /** True for an MMS with a picture, shown as a thumbnail in its bubble. */
    public boolean hasThumbnail() {
        // contains(1) boxes 1 to an Integer and compares by value. Part type 1 is what partTypeOf
        // gives for CAMERA and TAKE_PICTURE.
        return partTypes != null && partTypes.contains(1);
    }

    public void setParts(ArrayList<Integer> parts, ArrayList<Uri> uris) {
        // Pairs the two lists by index up to the size of uris, so parts must have at least as many
        // entries, or parts.get throws. Each pair goes through addPart, which skips null URIs and
        // invalid types.
        if (parts == null || uris == null) return;

        for (int i = 0; i < uris.size(); i++) {
            addPart(parts.get(i), uris.get(i));
        }
    }

    public void clearParts() {
        // Both lists are cleared together so that they stay parallel; hasParts and getPartUris
        // then report no parts.
        partTypes = null;
        partUris = null;
    }

    public boolean addPart(int part, Uri uri) {
        if (uri == null) return false;
        if (!isValidPartType(part)) return false;

        // Both lists are created together on the first valid add, so partUris is non-null whenever
        // partTypes is.
        if (partTypes == null) {
            partTypes = new ArrayList<Integer>();
            partUris = new ArrayList<String>();
        }

        // The URI and its type are added in the same call, so index i in both lists always
        // describes the same part.
        partUris.add(uri.toString());
        partTypes.add(part);
        return true;
    }

    public boolean addPart(AttachmentType attachmentType, Uri uri) {
        // An AttachmentType that maps to 0 is rejected by isValidPartType, so this returns false;
        // for example, AUDIO maps to 2 and is added.
        return addPart(partTypeOf(attachmentType), uri);
    }

    private int partTypeOf(AttachmentType attachmentType) {
        int pt;
        switch (attachmentType) {
            case AUDIO:
                pt = 2;
                break;

            case CAMERA:
            case TAKE_PICTURE:
                pt = 1;
                break;

            case VIDEO:
                pt = 3;
                break;

            default:
                pt = 0;
        }
        return pt;
    }

    private boolean isValidPartType(int part) {
        // Accepts 1 through 5. partTypeOf only ever produces 1, 2, 3 or 0, so types 4 and 5 can
        // only come through addPart(int, Uri).
        switch (part) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return true;

            default:
                return false;
        }
    }

    public boolean loadText(String uri, String path, Cursor c) {
        // Reads text through MmsHelper from path only when uri is non-null, and falls back to the
        // cursor's "text" column when that gives null. The text found is stored with setAddress,
        // and the method returns true only when some text was found.
        String text = null;
        if (uri != null) {
            text = MmsHelper.readPartText(path);
        }

        if (text == null) {
            text = c.getString(c.getColumnIndex("text"));
        }
        setAddress(text);
        return text != null;
    }

    public int getSubId() {
        return subId;
    }

    public boolean hasDefaultSub() {
        // True only when subId equals 132.
        return getSubId() == 132;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data goes first, followed by this class's fields in the order the Parcel
        // constructor reads them. groupTitle is not written. Booleans go out as bytes 1 or 0.
        super.writeToParcel(dest, flags);
        dest.writeString(address);
        dest.writeLong(date);
        dest.writeString(body);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeInt(slot);
        dest.writeString(phoneNumber);
        dest.writeString(normalizedAddress);
        dest.writeString(label);
        dest.writeInt(threadId);

        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(sortOrder);
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeInt(parentId);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeInt(priority);
        dest.writeInt(kind);
        dest.writeString(tag);
        dest.writeByte((byte) (group ? 1 : 0));

        dest.writeString(subject);
        dest.writeInt(size);
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeString(contentType);
        dest.writeString(contentLocation);
        dest.writeString(messageId);
        // ArrayList is Serializable, so the part lists travel whole; a null list is written as
        // null.
        dest.writeSerializable(partTypes);
        dest.writeSerializable(partUris);
        dest.writeInt(msgBox);
        dest.writeInt(subId);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by identity only. hashCode uses the address, and -1 when it is null, which
        // is consistent with identity equality.
        return o != null && (o == this);
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : -1;
    }

    public static final Creator<MessageRecord> CREATOR = new Creator<MessageRecord>() {
        public MessageRecord createFromParcel(Parcel p) {
            return new MessageRecord(p);
        }

        public MessageRecord[] newArray(int size) {
            return new MessageRecord[size];
        }
    };

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentLocation(String contentLocation) {
        this.contentLocation = contentLocation;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        // A status of 0 also clears the read flag; any other status leaves read unchanged.
        if (status == 0) {
            read = false;
        }
        this.status = status;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setPhoneNumber(String number) {
        this.phoneNumber = number;
    }

    public void setNormalizedAddress(String address) {
        // For a non-group record whose address is a plain number, only its digits are kept. Group
        // addresses, empty addresses and addresses containing letters are stored as given.
        // setGroup must be called first for the group rule to apply.
        if (!isGroup()) {
            if (!isEmptyAddress(address)) {
                address = Utilities.extractDigits(address);
            }
        }

        this.normalizedAddress = address;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void loadSubId(Cursor c, int columnTelephonyId) {
        // A null cursor sets subId to -1; otherwise the cursor must already be on a row and
        // columnTelephonyId must be a valid column.
        if (c != null) {
            subId = c.getInt(columnTelephonyId);
        } else {
            subId = -1;
        }
    }

    public void setSortOrder(int orderCount) {
        this.sortOrder = orderCount;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void loadMsgBox(Cursor cursor, int box) {
        // The cursor must be positioned on a row, and box is a column index, not a box value.
        msgBox = cursor.getInt(box);
    }

    public int getType() {
        return type;
    }

    public int getSlot() {
        return slot;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getMsgBox() {
        return msgBox;
    }

    /**
     * Copies only slot, type, priority, kind, parentId and sortOrder; address, body, parts and all
     * other fields stay as they were.
     */
    public void copyFrom(MessageRecord record) {
        setSlot(record.getSlot());
        setType(record.getType());
        setPriority(record.priority);
        setKind(record.getKind());
        setParentId(record.getParentId());
        setSortOrder(record.getSortOrder());
    }

}
