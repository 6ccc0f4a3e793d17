/*
 * Holds a text and a boolean flag, each stored and returned unchanged; the flag starts false.
 */
package com.velsalin.rolo.model;

public class TextFlag {

    String text;
    boolean flagged;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
