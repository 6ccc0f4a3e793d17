/*
 * Holds one labelled value with an extra text and an on/off switch; each setter stores its
 * argument unchanged and each getter returns it.
 */
package com.velsalin.rolo.model;

public class ContactData {

    String label;
    String value;
    String extra;
    /**
     * Starts false, so a new instance reads as disabled until setEnabled(true) is called.
     */
    boolean enabled = false;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isEnabled() {
        return enabled;
    }


}
