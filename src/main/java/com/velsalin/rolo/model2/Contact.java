/*
 * Mutable record of a person: name, email, two integer counters, a selection flag and a tag set.
 * Every field is public, so direct writes and the setters have the same effect.
 */
package com.velsalin.rolo.model2;

import java.util.HashSet;

public class Contact {

    public String name;
    public String email;
    public int count;
    public int total;
    public boolean selected;
    /**
     * Null until setTags is called; getTags returns this same set, so changes made through it
     * alter the contact.
     */
    public HashSet<String> tags;

    public HashSet<String> getTags() {
        return tags;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTags(HashSet<String> tags) {
        this.tags = tags;
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public String getName() {
        return name;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }
}
