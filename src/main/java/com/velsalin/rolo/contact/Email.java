/*
 * Serializable email entry whose setAddress and setLabel store their arguments in address and
 * label.
 */
package com.velsalin.rolo.contact;

import java.io.Serializable;

public class Email implements Serializable{

    private String address;

    private String label;

    public void setAddress(String email){ this.address = email; }

    public void setLabel(String type){ this.label = type; }
}
