/*
 * Serializable holder for a name, a note and a caption, with an ordinal that starts at zero; it
 * has only accessors and a clone that defers to Object.clone.
 */
package com.velsalin.rolo.model;

import java.io.Serializable;

public class Summary implements Serializable
{
	
	private String name;
	private String note;
	private String caption;
	/**
	 * Default zero; nothing here enforces a range.
	 */
	private int ordinal = 0;


	
	public String getCaption() {
		return caption;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	
	public int getOrdinal() {
		return ordinal;
	}


	public void setNote(String note) {
		this.note = note;
	}


	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}


	public String getNote() {
		return note;
	}
}
