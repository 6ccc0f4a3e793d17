/*
 * Pairs a summary string with the number of name and detail parts joined into it, as
 * ContactRecord.toSummary fills them.
 */
package com.velsalin.rolo.model;

public class ContactSummary {
    private int count;
    private String summary;

    public String getSummary() {
        return summary;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getCount() {
        return count;
    }
}
