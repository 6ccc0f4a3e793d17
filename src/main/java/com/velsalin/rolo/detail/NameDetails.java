/*
 * Plain mutable record of a person's name parts plus company and job title. Each field has a
 * matching getter and setter that store and return the value as given, with no trimming,
 * validation or null checks.
 */
package com.velsalin.rolo.detail;

/**
 * Every field starts null, so reading a part that was never set gives null rather than an empty
 * string.
 */
public class NameDetails {
    private String prefix;
    private String firstName;
    private String middleName;
    private String lastName;
    private String suffix;
    private String company;
    private String jobTitle;

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return this.middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getCompany() {
        return this.company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getJobTitle() {
        return this.jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }
}
