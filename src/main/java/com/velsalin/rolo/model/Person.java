/*
 * Plain mutable holder for the parts of a person's name, such as prefix, given name, middle name,
 * surname and suffix, along with an age, an adult flag and a count. Unlike the other model
 * classes, it is neither Serializable nor Cloneable and defines no equality of its own.
 */
package com.velsalin.rolo.model;

public class Person {

    /**
     * Prefix, suffix, honorific and title are stored separately; no method here combines them into
     * a display name.
     */
    private String prefix;

    private String suffix;
    private String honorific;

    private String title;

    private String nickname;

    private String pseudonym;

    private String surname;

    private String middle;

    private String givenName;

    /**
     * Zero until set; there is no range check, so negative values are stored as given.
     */
    private int age = 0;

    /**
     * Kept apart from age: setting age does not update this flag, so callers must keep the two
     * consistent.
     */
    private boolean adult = false;

    private int count = 0;

    public String getTitle() {
        return title;
    }




    public void setAge(int age) {
        this.age = age;
    }


    public void setPseudonym(String pseudonym) {
        this.pseudonym = pseudonym;
    }


    public void setAdult(boolean adult) {
        this.adult = adult;
    }


    public String getSurname() {
        return surname;
    }

    public void setCount(int count) {
        this.count = count;
    }


    public void setNickname(String nickname) {
        this.nickname = nickname;
    }



    public String getGivenName() {
        return givenName;
    }



    public void setTitle(String title) {
        this.title = title;
    }



    public String getMiddle() {
        return middle;
    }



    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getPrefix() {
        return prefix;
    }


    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getAge() {
        return age;
    }

    public void setMiddle(String middle) {
        this.middle = middle;
    }



    public String getSuffix() {
        return suffix;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }




    public int getCount() {
        return count;
    }


    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }


    public void setHonorific(String honorific) {
        this.honorific = honorific;
    }


    public boolean isAdult() {
        return adult;
    }


    public String getHonorific() {
        return honorific;
    }





}
