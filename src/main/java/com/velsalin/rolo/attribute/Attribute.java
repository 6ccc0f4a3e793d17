/*
 * Mutable holder for one attribute's type, value, tag, extra text and status. Every field starts
 * null and is filled by its setter, and only the value and the extra text can be read back.
 */
package com.velsalin.rolo.attribute;

public class Attribute {
    private String type;
    private String value;
    private Tag tag;
    private String extra;
    private String status;

    public String getValue() {
        return value;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExtra() {
        return extra;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
