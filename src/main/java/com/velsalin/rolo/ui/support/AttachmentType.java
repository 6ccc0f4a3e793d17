package com.velsalin.rolo.ui.support;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where an attachment came from, which also says what kind of media it is: a picture from the
 * camera or gallery, a recording, or a video.
 */
public enum AttachmentType implements Parcelable {
    CAMERA,
    TAKE_PICTURE,
    AUDIO,
    VIDEO,
    DOCUMENT,
    NONE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<AttachmentType> CREATOR = new Creator<AttachmentType>() {
        @Override
        public AttachmentType createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public AttachmentType[] newArray(int size) {
            return new AttachmentType[size];
        }
    };
}
