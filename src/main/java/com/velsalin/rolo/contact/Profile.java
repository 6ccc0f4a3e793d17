/*
 * Serializable contact profile that gathers name parts, company, title, note, fax, mobile, a
 * postal address string, grouped phone numbers, an EmailList and a WebsiteList. Each part is set
 * and read through its own accessor with no checks. The field names differ from two accessor
 * pairs: setFirstName and getFirstName use the nickname field, while setNickname and getNickname
 * use nickname2, so a first name and a nickname are kept apart.
 */
package com.velsalin.rolo.contact;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

public class Profile implements Serializable{

    private String nickname;

    private String lastName;

    private String middleName;

    private String suffix;

    private String company;

    private String title;

    private String note;

    private String fax;

    private String mobile;

    /**
     * Structured first and last name, held apart from the plain strings that setFirstName and
     * setLastName store.
     */
    private ProfileName name;

    private String address;


    /**
     * Maps a group key to its phone numbers. LinkedHashMap iterates groups in insertion order, and
     * getPhoneGroups hands back this same map, so callers edit it in place.
     */
    private LinkedHashMap<String, List<PhoneNumber>> phoneGroups;

    private EmailList emails;

    private WebsiteList websites;

    /**
     * Backs setNickname and getNickname; the nickname field above backs the first-name accessors
     * instead.
     */
    private String nickname2;

    public String getNickname() {
        return this.nickname2;
    }

    public void setName(ProfileName name) {
        this.name = name;
    }

    public void setEmails(EmailList emails) {
        this.emails = emails;
    }

    public void setWebsites(WebsiteList websites) {
        this.websites = websites;
    }

    public void setPhoneGroups( LinkedHashMap<String, List<PhoneNumber>> phoneGroups) {
        this.phoneGroups = phoneGroups;
    }

    public void setNickname(String nickname) {
        this.nickname2 = nickname;
    }

    public String getCompany() {
        return this.company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public WebsiteList getWebsites() {
        return this.websites;
    }

    public void setTitle( String jobtitle) {
        this.title = jobtitle;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public EmailList getEmails() {
        return this.emails;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public LinkedHashMap<String, List<PhoneNumber>> getPhoneGroups() {
        return this.phoneGroups;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return this.address;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public ProfileName getName() {
        return this.name;
    }

    /**
     * Stores into nickname, which getFirstName reads back.
     */
    public void setFirstName(String nickname) {
        this.nickname = nickname;
    }

    public String getFax() {
        return this.fax;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobile() {
        return this.mobile;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getFirstName() {
        return this.nickname;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getMiddleName() {
        return this.middleName;
    }

    public String getSuffix() { return this.suffix; }


}
