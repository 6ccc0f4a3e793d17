/*
 * Collects a contact's names and a few display fields. The fields are filled one by one through
 * the setters, or in one pass by populateFrom from a ParsedProfileInfo. getDisplayValue then shows
 * the first non-empty one of email, phone, address, url and nickname.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ContactSummary2 {

	private ArrayList<String> names = null;
	private String profileId = null;
	private String profileName = null;
	private String email = null;
	private String phone = null;
	private String address = null;
	private String url = null;
	private String nickname = null;


	public ContactSummary2() {
	}

	public ContactSummary2(final String name) {
		addName(name);
	}

	public ArrayList<String> getNames() {
		return names;
	}

	/**
	 * A null info is only logged and leaves every field as it was. Otherwise each field is set
	 * only when its source is present, and from each list only the first element is used, so later
	 * elements are ignored.
	 */
	public void populateFrom(final ParsedProfileInfo info) {
		if (info == null) {
			Utilities.log(5, "Cann't load data : profile info is null");
		}
		else {
			if (info.getHeader() != null) {
				setProfileId(info.getHeader().getName());
			}
			if (info.getPhoto() != null) {
				setProfileName(info.getPhoto().getUserName());
			}
			// The email field takes the value of Utilities.getUserPhone(), and only when
			// Utilities.isEmpty2 reports that value non-empty.
			final String userId = Utilities.getUserPhone();

			if (!Utilities.isEmpty2(userId)) {
				setEmail(userId);
			}
			if (info.getLinks() != null && info.getLinks().size() > 0) {
				setPhone(info.getLinks().get(0).getFullName());
			}
			if (info.getEvents() != null && info.getEvents().size() > 0) {
				setAddress(info.getEvents().get(0).getIsbn());
			}
			if (info.getPhones() != null && info.getPhones().size() > 0) {
				setUrl(info.getPhones().get(0).getTitle());
			}
			if (info.getGroups() != null && info.getGroups().size() > 0) {
				setNickname(info.getGroups().get(0).getDetail());
			}
		}
	}

	/**
	 * Creates the list on first use; duplicates and null names are appended as given.
	 */
	public void addName(final String name) {
		if (names == null) {
			names = new ArrayList<String>();
		}
		names.add(name);
	}

	public void setNames(final ArrayList<String> aNames) {
		names = aNames;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setPhone(final String aPhone) {
		phone = aPhone;
	}

	public String getEmail() {
		return email;
	}

	public void setAddress(final String anAddress) {
		address = anAddress;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setUrl(final String anUrl) {
		url = anUrl;
	}

	/**
	 * Checks the fields in fixed priority: with only address and nickname set, address is
	 * returned, and with none set the result is the empty string, never null.
	 */
	public String getDisplayValue() {
		if (!Utilities.isEmpty2(email)) {
			return email;
		} else if (!Utilities.isEmpty2(phone)) {
			return phone;
		} else if (!Utilities.isEmpty2(address)) {
			return address;
		} else if (!Utilities.isEmpty2(url)) {
			return url;
		} else if (!Utilities.isEmpty2(nickname)) {
			return nickname;
		} else {
			return "";
		}
	}

	public void setProfileId(final String aProfileId) {
		profileId = aProfileId;
	}

	public void setEmail(final String anEmail) {
		email = anEmail;
	}

	public void setProfileName(final String aProfileName) {
		profileName = aProfileName;
	}

	public void setNickname(final String aNickname) {
		nickname = aNickname;
	}
}
