/*
 * Holds a contact's first and last name, company, title, email, phone, mobile, fax, website and
 * address, a start and end time, the integers status, priority, order and sortKey, and a remark.
 * Every setter stores its argument unchanged and every getter returns it. Nothing is validated, so
 * null strings and any int or long value are accepted. Unlike several classes beside it, it does
 * not implement Parcelable, so it cannot be written to a Parcel as one object.
 */
package com.velsalin.rolo.model.entity;

public class ContactDetails {

    private String firstName;
    private String lastName;
    private String company;
    private String title;
    private String email;
    private String phone;
    private String mobile;
    private String fax;
    private String website;
    private String address;
    /**
     * startTime and endTime default to 0, and nothing here checks that endTime comes after
     * startTime.
     */
    private long startTime;
    private long endTime;
    /**
     * status, priority, order and sortKey are 0 until set. order and sortKey are stored
     * separately, and neither is derived from the other.
     */
    private int status;
    private int priority;
    private int order;
    private int sortKey;
    private String remark;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompany() {
        return company;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTitle() {
        return title;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getMobile() {
        return mobile;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFax() {
        return fax;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getStatus() {
        return status;
    }

    public int getPriority() {
        return priority;
    }

    public String getPhone() {
        return phone;
    }

    public String getRemark() {
        return remark;
    }
}
