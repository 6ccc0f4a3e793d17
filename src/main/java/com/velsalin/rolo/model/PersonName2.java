package com.velsalin.rolo.model;

/**
 * All four fields start null and are stored as given; nothing here joins first and last name.
 */
public class PersonName2 {
  private String firstName = null;
  private String lastName = null;
  /** The dialer's new-contact row: the text that was searched for and the name typed in for it. */
  private String searchText = null;
  private String enteredName = null;

  public PersonName2() {
  }
  public String getLastName() {
     return lastName;
  }
  public void setLastName(final String aLastName) {
     lastName = aLastName;
  }
  public String getFirstName() {
     return firstName;
  }
  public void setFirstName(final String aFirstName) {
    firstName = aFirstName;
  }
  public String getSearchText() {
     return searchText;
  }
  public void setSearchText(final String aSearchText) {
     searchText = aSearchText;
  }
  public String getEnteredName() {
     return enteredName;
  }
  public void setEnteredName(final String aName) {
     enteredName = aName;
  }
}
