/*
 * Holds one contact entry as plain mutable fields with getters and setters, and can be serialized
 * or shallow-copied with clone. Equality depends only on the detail string, and getNameTokens
 * turns that same detail into a list of at most one element.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactEntry implements Serializable, Cloneable {

	int index;
	String label;
	private String title;
	private String name;
	private String subtitle;
	private String description;
	private String detail;
	private String note;

	private int count = 0;
	/**
	 * Stays -1 until setId assigns a value.
	 */
	long id = -1;
	private boolean selected = false;

	public String getName() {
		return name;
	}

	public void setIndex(int value) {
		this.index = value;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setSelected(boolean flag) {
		this.selected = flag;
	}

	public String getTitle() {
		return (this.title);
	}

	public void setCount(int value) {
		this.count = value;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public long getId() {
		return this.id;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies each field by value, so the copy shares the same String references,
		// which cannot change because Strings are immutable.
		return (super.clone());
	}

	public String getLabel() {
		return (this.label);
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public int getIndex() {
		return (this.index);
	}

	public void setSubtitle(String value) {
		this.subtitle = value;
	}

	@Override
	public boolean equals(Object obj) {
		// Only detail takes part: title, name, id and the other fields are ignored. Two entries
		// whose detail is null are equal, and a null or non-ContactEntry argument gives false.
		boolean ret = false;
		if (obj != null && obj instanceof ContactEntry) {
			ContactEntry ce = (ContactEntry) obj;
			return ce.getDetail() == null ? getDetail() == null : ce.getDetail().equals(getDetail());
		}
		return ret;
	}

	public String getSubtitle() {
		return (this.subtitle);
	}

	public void setDetail(String value) {
		this.detail = value;
	}

	public String getDetail() {
		return (this.detail);
	}

	public void setNote(String value) {
		this.note = value;
	}

	public String getNote() {
		return (this.note);
	}

	public int getCount() {
		return (this.count);
	}

	public boolean isSelected() {
		return (this.selected);
	}

	public ArrayList<String> getNameTokens() {
		ArrayList<String> tokens = new ArrayList<String>();
		// The returned list is new on each call and is never null. It holds the detail when
		// Utilities.isEmpty2 reports it non-empty, and is empty otherwise.
		if (!Utilities.isEmpty2(getDetail())) {
			tokens.add(getDetail());
		}
		return (tokens);
	}
}
