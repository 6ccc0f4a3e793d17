package com.velsalin.rolo.model;

public class PersonName2 {
  private String firstName = null;
  private String lastName = null;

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
}
