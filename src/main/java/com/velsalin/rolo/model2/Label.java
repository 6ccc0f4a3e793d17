/*
 * Stores a single text string, written only through its setter.
 */
package com.velsalin.rolo.model2;

public class Label {

    private String text;

    public void setText(String text) {
        this.text = text;
    }
}
