/*
 * Represents one attachment as a type plus a file path and a thumbnail path, and can be passed
 * between Android components as a Parcelable. The type checks classify it, and deleteFiles removes
 * both files.
 */
package com.velsalin.rolo.ui.support;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.util.Utilities;

public class AttachmentItem implements Parcelable {

	public String filePath;
    public String thumbPath;
    public AttachmentType type;

    /**
     * Reads the fields in the order writeToParcel writes them: type, file path, then thumbnail
     * path. Changing one order without the other shifts every value.
     */
    protected AttachmentItem(Parcel in) {
    	type = in.readParcelable(AttachmentType.class.getClassLoader());
    	filePath = in.readString();
    	thumbPath = in.readString();
    }

    public AttachmentItem(AttachmentType type, String filePath, String thumbPath) {
    	this.type = type;
        this.filePath = filePath;
        this.thumbPath = thumbPath;
	}

	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    	parcel.writeParcelable(type, i);
        parcel.writeString(filePath);
        parcel.writeString(thumbPath);
    }

    public static final Creator<AttachmentItem> CREATOR = new Creator<AttachmentItem>() {
        @Override
        public AttachmentItem createFromParcel(Parcel in) {
            return new AttachmentItem(in);
        }

        @Override
        public AttachmentItem[] newArray(int size) {
            return new AttachmentItem[size];
        }
    };

	public void deleteFiles() {
		Utilities.deleteFileIfExists(filePath);
		Utilities.deleteFileIfExists(thumbPath);
	}

	/**
	 * Both TAKE_PICTURE and CAMERA count as images; any other type, including null, gives false.
	 */
	public boolean isImage() {
		return type == AttachmentType.TAKE_PICTURE || type == AttachmentType.CAMERA;
	}

    /**
     * 50 * 1024 is 51,200 bytes. Only an image attachment whose file is larger than that
     * qualifies, and the size lookup runs only after isImage passes.
     */
    public boolean isLargeImage() {
        return isImage() && FileManager.getInstance().getFileSize(this.filePath) > 50 * 1024;
    }

	public boolean isAudio() {
		return type == AttachmentType.AUDIO;
	}

	public boolean isVideo() {
		return type == AttachmentType.VIDEO;
	}
}
