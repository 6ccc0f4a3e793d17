/*
 * Serializable holder for a code, a name and a string value, with an integer weight and position
 * that both start at zero; it carries no logic beyond its accessors.
 */
package com.velsalin.rolo.model;

import java.io.Serializable;

public class Attribute implements Serializable {

	private String code;
	private String name;
	private String value;
	private int weight = 0;
	/**
	 * Package-private, so other classes in this package may read or set it directly.
	 */
	int position = 0;

	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}


	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCode(String code) {
		this.code = code;
	}


	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	

	public int getWeight() {
		return weight;
	}

	public String getCode() {
		return code;
	}
}
