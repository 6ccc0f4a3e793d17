/*
 * Serializable, cloneable contact holding name parts, an address and a sequence number that
 * defaults to -1. Equality joins first name, middle name, suffix and city through joinParts and
 * compares the results ignoring case, so last name, street and zip play no part in it.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.util.Utilities;
import java.io.Serializable;

public class Contact implements Serializable, Cloneable
{
	
	private String firstName;
	private String middleName;
	private String suffix;
	private String city;
	private String street;
	private String zip;
	private int flags = 0;
	
	
	String lastName;
	long sequence = -1;

	
	public long getSequence() {
		return sequence;
	}


	/**
	 * Appends each argument that Utilities.isEmpty does not reject, in order and with no
	 * separator, so ("Jo", null, "Jr", "Lyon") yields "JoJrLyon".
	 */
	public String joinParts(String feature, String marker, String true_marker, String pade) { 
		StringBuffer buff = new StringBuffer();
		if(!Utilities.isEmpty(feature)) buff.append(feature);
		if(!Utilities.isEmpty(marker)) buff.append(marker);
		if(!Utilities.isEmpty(true_marker)) buff.append(true_marker);
		if(!Utilities.isEmpty(pade)) buff.append(pade);
		return buff.toString() ;
	}
	
	
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}


	public void setLastName(String lastName) {
		this.lastName = lastName;
	}


	public String getLastName() {
		return lastName;
	}


	public void setZip(String zip) {
		this.zip = zip;
	}


	public String getStreet() {
		return street;
	}


	public void setStreet(String street) {
		this.street = street;
	}


	public String getFirstName() {
		return firstName;
	}


	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}


	public String getMiddleName() {
		return middleName;
	}


	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}


	public String getSuffix() {
		return suffix;
	}


	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}


	public String getCity() {
		return city;
	}


	public void setCity(String city) {
		this.city = city;
	}


	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	

	@Override
	public boolean equals(Object object) {
		if(object != null && object instanceof Contact) { 
			Contact other = (Contact)object;
			// Compare the joined name and city parts, ignoring case
			String f = other.joinParts(other.getFirstName(), other.getMiddleName(), other.getSuffix(), other.getCity());
			String f1 = this.joinParts(this.firstName, this.middleName, this.suffix, this.city);
			// Because parts are joined with no separator, first name "Jo" with middle "Ann"
			// matches first name "JoAnn" with no middle name, and two contacts whose four parts
			// are all empty both join to "" and compare equal.
			if(f.equalsIgnoreCase(f1)) { 
				return true;
			}
		}
		return false;
		
	}
	

}
