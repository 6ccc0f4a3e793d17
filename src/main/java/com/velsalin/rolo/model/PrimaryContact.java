package com.velsalin.rolo.model;

/**
 * The phone number and email the user's account is registered with; the profile editor keeps
 * the fields holding them from being changed.
 */
public class PrimaryContact {

    private final String phone;
    private final String email;

    public PrimaryContact(String phone, String email) {
        this.phone = phone;
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
