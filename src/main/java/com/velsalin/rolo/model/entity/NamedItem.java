/*
 * Extends ContactItem with a name, email, address, a note and a count, and declares its own
 * CREATOR so a Parcel can rebuild it. writeToParcel and the Parcel constructor handle only these
 * five fields, in the order name, email, address, note2, count3.
 */
package com.velsalin.rolo.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsalin.rolo.model.ContactItem;

public class NamedItem extends ContactItem {

    private String name;
    private String email;
    private String address;
    int count3;
    private String note2;

    /**
     * The count2 accessors read and write the field count3.
     */
    public void setCount2(int count3) {
        this.count3 = count3;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote2(String note2) {
        this.note2 = note2;
    }

    public String getName() {
        return name;
    }

    public int getCount2() {
        return count3;
    }

    public String getNote2() {
        return note2;
    }

    public NamedItem() {
    }

    public NamedItem(Parcel in) {
        name = in.readString();
        email = in.readString();
        address = in.readString();
        note2 = in.readString();
        count3 = in.readInt();
    }

    public static final Parcelable.Creator<NamedItem> CREATOR = new Parcelable.Creator<NamedItem>() {
        @Override
        public NamedItem createFromParcel(Parcel in) {
            return new NamedItem(in);
        }

        @Override
        public NamedItem[] newArray(int size) {
            return new NamedItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeString(note2);
        dest.writeInt(count3);
    }
}
