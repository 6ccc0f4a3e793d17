/*
 * Serializable phone entry holding type, number and label strings. Each is null until its setter
 * runs, and Java serialization writes it out with the others.
 */
package com.velsalin.rolo.contact;

import java.io.Serializable;

public class PhoneNumber implements Serializable{
    private String type;
    private String number;
    private String label;

    public void setType(String type) {
        this.type = type;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
