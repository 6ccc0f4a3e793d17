/*
 * Plain mutable postal address with city, region, postal code and country. Each has its own getter
 * and setter with no checks, so null or empty values pass through as given.
 */
package com.velsalin.rolo.detail;

public class Address {
    private String city;
    private String region;
    private String postalCode;
    private String country;

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
