/*
 * A parcelable card carrying a share type (1 by default), a name and a phone number. The five
 * label constants are loaded from app resources when the class is first initialized, so
 * ApplicationNekt.getAppContext must already return a context by then. The call label and share
 * message are upper-cased.
 */
package com.velsalin.rolo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;

public class ShareCard implements Parcelable{
	
	/**
	 * toUpperCase without an argument uses the device's default locale.
	 */
	public static final String CALL_LABEL = ApplicationNekt.getAppContext().getString(R.string.call).toUpperCase(); 
	public static final String SHARE_MESSAGE = ApplicationNekt.getAppContext().getString(R.string.ctc_share_message).toUpperCase();
	public static final String NAME_LABEL = ApplicationNekt.getAppContext().getString(R.string.share_ctc_field_short_name);
	public static final String PHONE_LABEL = ApplicationNekt.getAppContext().getString(R.string.share_ctc_field_short_phone);
	public static final String EMAIL_LABEL = ApplicationNekt.getAppContext().getString(R.string.share_ctc_field_short_email);
	
	private int _shareType = 1;
	private String _name = null;
	private String _phone = null;
	
	public ShareCard() {
	}
	/**
	 * Reads the int, then the name, then the phone, in the same order writeToParcel writes them.
	 */
	public ShareCard(Parcel src) {
		_shareType = src.readInt();
		_name = src.readString();
		_phone = src.readString();
	}
	
	public int getShareType() {
		return _shareType;
	}
	
	public void setShareType(int _shareType) {
		this._shareType = _shareType;
	}
	
	public void setName(String name) {
		this._name = name;
	}

	public String getName() {
		return this._name;
	}

	public void setPhone(String n) {
		this._phone = n;
	}

	public String getPhone() {
		return this._phone;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel d, int arg1) {
		// The order int, name, phone must match the Parcel constructor.
		d.writeInt(_shareType);
		d.writeString(_name);
		d.writeString(_phone);
	}
	
	public static final Parcelable.Creator<ShareCard> CREATOR = new Parcelable.Creator<ShareCard>() {
		public ShareCard createFromParcel(Parcel in) {
			return new ShareCard(in);
		}

		public ShareCard[] newArray(int size) {
			return new ShareCard[size];
		}
	};
}
