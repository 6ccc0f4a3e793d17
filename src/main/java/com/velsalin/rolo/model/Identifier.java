/*
 * Serializable, cloneable record of the ways one item can be identified, together with position,
 * size and time values. Equality and toStringList both use only the ISBN. Clone yields a fully
 * independent copy because every field is a String or a primitive.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.util.Utilities;
import java.io.Serializable;
import java.util.ArrayList;

public class Identifier implements Serializable, Cloneable {

	String key;	
	private String url;
	private String isbn;
	private String doi;
	private String scheme;
	private String displayName;
	private long length = 0;
	private int index = 0;
	/**
	 * Defaults to -1 rather than zero; key and timestamp are package-private.
	 */
	long timestamp = -1;
	private boolean primary = false;
	
	public String getDisplayName() {
		return displayName;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
	
	public String getUrl() {
		return url;
	}

	
	public void setLength(long length) {
		this.length = length;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public long getTimestamp() {
		return timestamp;
	}

	
	public void setKey(String key) {
		this.key = key;
	}


	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	

	public String getKey() {
		return key;
	}


	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}


	public long getLength() {
		return length;
	}


	public void setDoi(String doi) {
		this.doi = doi;
	}
	
	/**
	 * Compares ISBNs alone and treats two nulls as a match, so identifiers with different URLs or
	 * DOIs but no ISBN are equal, while one with ISBN "X" and one with none are not.
	 */
	@Override
	public boolean equals(Object object) {
		if(object != null && object instanceof Identifier) { 
			Identifier other = (Identifier)object;
			if(other.getIsbn() == null ? this.getIsbn() == null : other.getIsbn().equals(this.getIsbn())) { 
				return true;
			}
		}
		return false;
	}

	public int getIndex() {
		return index;
	}


	public void setScheme(String scheme) {
		this.scheme = scheme;
	}


	public String getIsbn() {
		return isbn;
	}


	public String getDoi() {
		return doi;
	}


	public String getScheme() {
		return scheme;
	}


	public boolean isPrimary() {
		return primary;
	}

	/**
	 * Returns a one-element list holding the ISBN, or an empty list when Utilities.isEmpty rejects
	 * it.
	 */
	public ArrayList<String> toStringList() {
		ArrayList<String> list = new ArrayList<String>();
		if(!Utilities.isEmpty(this.getIsbn())) { 
			list.add(this.getIsbn());
		}
		return list;
	}
}
