/*
 * Pairs a text and a hint with an integer priority that starts at 0; the class only stores them
 * and does no ordering itself.
 */
package com.velsalin.rolo.model;

public class PrioritizedText {
 private int priority;
 private String text;
 private String hint;
  public int getPriority() {
     return priority;
  }
  public void setText(final String value) {
    text = value;

  }
  public void setPriority(final int i) {
     priority = i;


  }
  public String getText() {
     return text;
  }
  public void setHint(final String hint2) {
   hint = hint2;

  }
  public String getHint() {
     return hint;
  }
}
