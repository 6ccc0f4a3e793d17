/*
 * Holds one Attribute reference, which stays null until setEntry is called.
 */
package com.velsalin.rolo.attribute;

public class EntryHolder {
    private Attribute entry;

    public Attribute getEntry() {
        return entry;
    }

    public void setEntry(Attribute entry) {
        this.entry = entry;
    }
}
