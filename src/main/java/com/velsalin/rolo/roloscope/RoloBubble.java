/*
 * Serializable record for one call shown as a bubble: raw and digit-only number, contact name,
 * photo URI, call type, draft count and sort order, with equality decided by number or by a shared
 * photo URI.
 */
package com.velsalin.rolo.roloscope;

import java.io.Serializable;

public class RoloBubble implements Serializable{
	private String normalizedNumber, rawNumber, subtitle, displayName, photoUri;
	private long timestamp;
	/**
	 * Stays -1 until set; the call receiver sets 11 for ringing calls and 12 for outgoing ones.
	 */
	private int callType = -1;
	private boolean draftFlag = false;
	private int sortOrder = 2; //make 2 default sort order
	/**
	 * Raised by one by the overlay each time a notes or reminder edit is recorded for this bubble.
	 */
	private int draftCount = 0;
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setRawNumber(String number) {
		this.rawNumber = number;
	}
	
	public String getRawNumber() {
		return rawNumber;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}
	
	public String getPhotoUri() {
		return photoUri;
	}
	
	public String getNormalizedNumber() {
		return normalizedNumber;
	}
	
	public void setNormalizedNumber(String normalizedNumber) {
		this.normalizedNumber = normalizedNumber;
	}
	
	public void setCallType(int callType) {
		this.callType = callType;
	}
	
	public int getCallType() {
		return callType;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setDraftFlag(boolean draftFlag) {
		this.draftFlag = draftFlag;
	}
	
	public boolean getDraftFlag() {
		return draftFlag;
	}
	
	public void setSortOrder(int sortOrder){
		this.sortOrder = sortOrder;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public void setDraftCount(int count) {
		this.draftCount = count;
	}
	
	public int getDraftCount() {
		return draftCount;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two bubbles match when the other's normalized number is non-null and equal to this one,
		// or when both photo URIs are non-null and equal; for example, bubbles with different
		// numbers but the same photo URI are equal.
		if(o != null && (o instanceof RoloBubble)) {
			RoloBubble that = (RoloBubble) o;
			if(that.normalizedNumber != null && that.normalizedNumber.equals(this.normalizedNumber))
				return true;
			if(that.getPhotoUri() != null && this.photoUri != null)
				if(that.getPhotoUri().equals(this.photoUri))
					return true;
		}
		return false;
		
	}
	
	@Override
	public int hashCode() {
		// bubbles may be equal by number or by photo URI, so no field can drive the hash
		return 0;
	}
}
