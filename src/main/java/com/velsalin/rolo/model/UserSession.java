/*
 * Bundles a user's session data: a Connection state, a list of NamedItem records, a ProfileBundle
 * and a ParsedProfileInfo. Each is replaced whole through its setter and returned as stored, and
 * all four are null until set. The class is Serializable, so each field's type must also be
 * serializable for the object to be written out.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.model.entity.NamedItem;
import com.velsalin.rolo.ui.support.Connection;

import java.io.Serializable;
import java.util.ArrayList;

public class UserSession implements Serializable{
   private Connection state;
   private ArrayList<NamedItem> records;
   private ProfileBundle bundle;
   private ParsedProfileInfo info;

  public UserSession() {

  }

  public ArrayList<NamedItem> getRecords() {
     return records;
  }

  public void setInfo(final ParsedProfileInfo aProfileInfo) {
     info = aProfileInfo;
  }


   public void setBundle(final ProfileBundle aBundle) {
     bundle = aBundle;
   }

   public void setState(final Connection aConnnection) {
      state = aConnnection;
   }


   public void setRecords(final ArrayList<NamedItem> aRecords) {
      records = aRecords;
   }

   public ProfileBundle getBundle() {
      return bundle;
   }



   /**
    * @return the state
    */
   public Connection getState() {
      return state;
   }

   /**
    * @return the info
    */
   public ParsedProfileInfo getInfo() {
      return info;
   }
}
