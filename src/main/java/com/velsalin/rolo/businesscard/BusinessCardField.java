/*
 * Plain mutable pair of a field type name and its text value; neither is checked, trimmed or
 * required to be non-null.
 */
package com.velsalin.rolo.businesscard;

public class BusinessCardField {
    private String name;
    private String value;

    public BusinessCardField(String name, String value) {
        setName(name);
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
