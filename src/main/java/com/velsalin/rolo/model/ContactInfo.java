/*
 * Holds a postal address (street, city, region, postal code, country) together with one phone
 * number and one email address, as serializable mutable fields with plain getters and setters. The
 * no-argument constructor leaves every field null until a setter fills it.
 */
package com.velsalin.rolo.model;

import java.io.Serializable;

public class ContactInfo implements Serializable {

	private String street;
	private String city;
	private String region;
	private String postalCode;
	private String country;

	private String phone;
	private String email;

	public ContactInfo() {

	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String lines) {
		this.street = lines;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return (super.clone());
	}

}
