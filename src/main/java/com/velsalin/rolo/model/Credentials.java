/*
 * Serializable, cloneable record of connection and login settings kept as strings, with numeric
 * version, retry and status values; Publication clones it along with itself.
 */
package com.velsalin.rolo.model;

import java.io.Serializable;

public class Credentials implements Serializable, Cloneable {

	private String host;
	private String realm;
	/**
	 * Explicitly null until setToken stores one.
	 */
	private String token = null;
	private String scope;
	private String userName;
	private String password;
	private String region;
	private long version;	
	/**
	 * Starts at zero; nothing in this class increments it, so the count changes only through
	 * setRetries.
	 */
	private int retries = 0;
	private int status;
	private String hash;
	
	public long getVersion() {
		return version;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setVersion(long version) {
		this.version = version;
	}


	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}


	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setUserName(String userName) {
		
		this.userName = userName;
	}
	
	/**
	 * Every field is a String or a primitive, so the field-by-field copy from Object.clone leaves
	 * nothing mutable shared between the copy and the original.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getUserName() {
		return userName;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public String getPassword() {
		return password;
	}


	public void setRealm(String realm) {
		this.realm = realm;
	}


	public String getRealm() {
		return realm;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}


	public String getRegion() {
		return region;
	}


	public void setRegion(String region) {
		this.region = region;
	}


	public int getRetries() {
		return retries;
	}


	public void setScope(String scope) {
		this.scope = scope;
	}
}
