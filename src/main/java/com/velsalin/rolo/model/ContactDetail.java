/*
 * Holds one person's name parts along with company, department and alias, plus a rank, a row id, a
 * modified time and a primary flag, and derives display and comparison strings from the first and
 * last names. Two details are equal when their last-plus-first name keys match ignoring case, so
 * the other parts play no role in equality.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * clone is the default field-by-field copy inherited from Object.
 */
public class ContactDetail implements Serializable, Cloneable {
    /**
     * nameKey is stored as given and is separate from the key that getNameKeyOf computes.
     */
    private String firstName, middleName, lastName, prefix, suffix, nickname, phoneticName, nameKey;
    private int rank = 0;
    String alias, department, company;
    /**
     * Starts at -1 and changes only through setRowId.
     */
    long rowId = -1;

    private long modifiedTime = 0;

    private boolean primary = false;

    public String getNameKey() {
        return nameKey;
    }


    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public long getRowId() {
        return rowId;
    }


    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getAlias() {
        return alias;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getRank() {
        return rank;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getCompany() {
        return company;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setPhoneticName(String phoneticName) {
        this.phoneticName = phoneticName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getPhoneticName() {
        return phoneticName;
    }

    public String getSuffix() {
        return suffix;
    }


    public boolean isPrimary() {
        return primary;
    }

    /**
     * Joins the last name and then the first name with no separator, skipping empty parts: last
     * name Lee and first name Ann give LeeAnn, and both empty give an empty string.
     */
    public String getNameKeyOf() {
        StringBuffer buf = new StringBuffer();

        if (!Utilities.isEmpty2(lastName)) {
            buf.append(lastName);
        }

        if (!Utilities.isEmpty2(firstName)) {
            buf.append(firstName);
        }

        return buf.toString();
    }

    /**
     * Compares only the name keys, ignoring case, so Lee/Ann equals LEE/ann even when middle names
     * or companies differ.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof ContactDetail
                && ((ContactDetail) obj).getNameKeyOf().equalsIgnoreCase(getNameKeyOf());
    }

    /**
     * Puts the last name before the first name and adds a spaced hyphen only when both are
     * present: Lee and Ann give Lee - Ann, and the first name alone gives Ann.
     */
    public String getFullName() {

        StringBuffer buf = new StringBuffer();

        if (!Utilities.isEmpty2(lastName)) {
            buf.append(lastName);
        }

        if (!Utilities.isEmpty2(firstName)) {
            if (buf.length() > 0) {
                buf.append(" - ");
            }
            buf.append(firstName);
        }


        return buf.toString();
    }

    /**
     * Prefers the first name, falls back to the last name, and returns null when both are empty.
     */
    public String getPreferredName() {

        if(!Utilities.isEmpty2(getFirstName())){
            return getFirstName();
        }

        if(!Utilities.isEmpty2(getLastName())){
            return getLastName();
        }

        return null;
    }


    /**
     * Returns the non-empty first and last names in that order, so the list has zero, one or two
     * entries.
     */
    public ArrayList<String> getNames() {
        ArrayList<String> names = new ArrayList<>();
        if (!Utilities.isEmpty2(getFirstName()))
            names.add(getFirstName());
        if (!Utilities.isEmpty2(getLastName()))
            names.add(getLastName());
        return names;
    }

}
