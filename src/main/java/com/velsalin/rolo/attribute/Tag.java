/*
 * Carries one label string, which stays null until setLabel stores it.
 */
package com.velsalin.rolo.attribute;

public class Tag {
    private String label;

    public void setLabel(String label) {
        this.label = label;
    }
}
