/*
 * Models a contact entry with name parts, contact fields and a note, arranged as a tree through an
 * optional child list, a depth, a sort order, a sort key and an expanded flag. Identity is built
 * from getFullName: equals and hashCode both use that comma-joined string ignoring case. toSummary
 * packs the same string with a count of the parts it holds.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactRecord implements Serializable, Cloneable {
    private int kind;
    long rowId = -1;
    private String displayName;
    private String firstName, middleName, lastName, nickname, prefix, suffix, company, jobTitle, emailAddress, phoneNumber, note, fallbackName, address;
    String lookupKey;

    private int sortOrder = 0;

    /**
     * Created by the first addChild call, so getChildren returns null for a record that never had
     * a child.
     */
    private ArrayList<ContactRecord> children;

    int depth = 0;
    private String sortKey;
    private boolean expanded = false;

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void addChild(ContactRecord record) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(record);
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getRowId() {
        return rowId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Two records are equal when their full names match ignoring case; if either full name is
     * empty or null, the result is false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ContactRecord) {
            String name1 = ((ContactRecord) obj).getFullName();
            String ref = getFullName();
            if (Utilities.isEmpty2(name1) || Utilities.isEmpty2(ref)) {
                return false;
            }

            if (name1.equalsIgnoreCase(ref)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Hashes the full name one character at a time with the multiply-by-31 scheme after folding
     * each character's case, so names equal under equalsIgnoreCase hash alike: Ab and aB both give
     * 31*97+98 = 3105. An empty or null name hashes to 0.
     */
    @Override
    public int hashCode() {
        String ref = getFullName();
        if (Utilities.isEmpty2(ref)) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < ref.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(ref.charAt(i)));
        }
        return h;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public int getKind() {
        return kind;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getNickname() {
        return nickname;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getCompany() {
        return company;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setFallbackName(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLastName() {
        return lastName;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getFallbackName() {
        return fallbackName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getNote() {
        return note;
    }

    public String getPrefix() {
        return prefix;
    }


    public ArrayList<ContactRecord> getChildren() {
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Joins each non-empty part, from prefix through note, with a comma and a space, then cuts the
     * trailing separator: prefix Dr and first name Ann give Dr, Ann. With no parts it returns the
     * fallback name, or null when that is empty too.
     */
    public String getFullName() {
        StringBuilder result = new StringBuilder();

        if (!Utilities.isEmpty2(prefix))
            result.append(prefix + ", ");
        if (!Utilities.isEmpty2(firstName))
            result.append(firstName + ", ");
        if (!Utilities.isEmpty2(middleName))
            result.append(middleName + ", ");
        if (!Utilities.isEmpty2(lastName))
            result.append(lastName + ", ");
        if (!Utilities.isEmpty2(nickname))
            result.append(nickname + ", ");
        if (!Utilities.isEmpty2(company))
            result.append(company + ", ");
        if (!Utilities.isEmpty2(jobTitle))
            result.append(jobTitle + ", ");
        if (!Utilities.isEmpty2(note)) {
            result.append(note + ", ");
        }

        if (result.length() > 0)
            return result.substring(0, result.length() - ", ".length());
        else if (!Utilities.isEmpty2(fallbackName)) {
            return fallbackName;
        } else {
            return null;
        }
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Builds the same joined string as getFullName and counts the parts it used, so Dr plus Ann
     * gives the summary Dr, Ann with count 2. Unlike getFullName, it ignores the fallback name and
     * returns null when no part is present.
     */
    public ContactSummary toSummary() {
        StringBuilder result = new StringBuilder();
        int count = 0;

        if (!Utilities.isEmpty2(prefix)) {
            result.append(prefix + ", ");
            count++;
        }
        if (!Utilities.isEmpty2(firstName)) {
            result.append(firstName + ", ");
            count++;
        }
        if (!Utilities.isEmpty2(middleName)) {
            result.append(middleName + ", ");
            count++;
        }
        if (!Utilities.isEmpty2(lastName)) {
            result.append(lastName + ", ");
            count++;
        }
        if (!Utilities.isEmpty2(nickname)) {
            result.append(nickname + ", ");
            count++;
        }
        if (!Utilities.isEmpty2(company)) {
            result.append(company + ", ");
            count++;
        }
        if (!Utilities.isEmpty2(jobTitle)) {
            result.append(jobTitle + ", ");
            count++;
        }
        if (!Utilities.isEmpty2(note)) {
            result.append(note + ", ");
            count++;
        }

        ContactSummary summary = null;
        if (result.length() > 0) {
            String s = result.substring(0, result.length() - ", ".length());
            summary = new ContactSummary();
            result.setLength(0);
            result.trimToSize();
            result.append(s);
            summary.setSummary(result.toString());
            summary.setCount(count);

        }
        return summary;
    }

    /**
     * Holds the full name when there is one; otherwise the list is empty.
     */
    public ArrayList<String> getDisplayNames() {
        ArrayList<String> names = new ArrayList<>();
        if (!Utilities.isEmpty2(getFullName()))
            names.add(getFullName());
        return names;
    }
}
