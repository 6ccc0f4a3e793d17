/*
 * Serializable pair of first and last name, set through two setters and exposed by no getter.
 */
package com.velsalin.rolo.contact;

import java.io.Serializable;

public class ProfileName implements Serializable{

    private String firstName;

    private String lastName;

    public void setFirstName(String firstName){ this.firstName = firstName; }

    public void setLastName(String lastName){ this.lastName = lastName; }
}
