package com.velsalin.rolo.model;

/**
 * One data entry of a contact shown in its detail dialog: the entry's type (136 a website, ...)
 * and its text.
 */
public class SearchKey {

    private final int type;
    private final String value;

    public SearchKey(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
