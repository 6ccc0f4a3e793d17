/*
 * Holds the parts of a person's name plus a label and an id, and compares names by their joined
 * given, middle and family parts, ignoring case. concatNames does the joining and is used on both
 * sides of equals. Nickname, title, label, id and sortOrder play no part in equality.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;

/**
 * PersonName - holds the parts of a person's name.
 */

public class PersonName implements Serializable, Cloneable {

    private String nickname;
    private String title;
    private String given;
    private String middle;
    private String family;
    String label;

    /**
     * Stays -1 until setId assigns a value.
     */
    long id = -1;

    private int sortOrder = 0;

    public long getId() {
        return this.id;
    }

    /**
     * Joins the non-empty parts without separators.
     */
    public String concatNames(String first, String second, String third) {

        // Parts are appended in argument order with nothing between them, so ("Ann", "Marie",
        // "Lee") gives "AnnMarieLee".
        StringBuffer sbName = new StringBuffer();

        if (!Utilities.isEmpty2(first)) {
            sbName.append(first);
        }

        if (!Utilities.isEmpty2(second)) {
            sbName.append(second);
        }

        if (!Utilities.isEmpty2(third)) {
            sbName.append(third);
        }

        return (sbName.toString());
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getLabel() {
        return (this.label);
    }

    public void setNickname(String value) {
        this.nickname = value;
    }

    public String getTitle() {
        return (this.title);
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getGiven() {
        return (this.given);
    }

    public void setGiven(String value) {
        this.given = value;
    }

    public String getMiddle() {
        return (this.middle);
    }

    public void setMiddle(String value) {
        this.middle = value;
    }

    public String getFamily() {
        return (this.family);
    }

    public void setFamily(String value) {
        this.family = value;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field, so the copy shares the same immutable String references.
        return (super.clone());
    }

    @Override
    public boolean equals(Object obj) {

        // Given "Ann" with family "Lee" equals given "ANN" with family "LEE", because both join to
        // "AnnLee" apart from case. A null or non-PersonName argument gives false.
        if (obj instanceof PersonName) {
            PersonName other = (PersonName) obj;
            String saved = other.concatNames(other.getGiven(), other.getMiddle(), other.getFamily());
            String current = concatNames(given, middle, family);
            return (saved.equalsIgnoreCase(current));
        }
        return (false);
    }
}
