/*
 * A ContactItem that also groups content: it carries a header, keywords, linked Section entries
 * and an expanded flag. copyFrom takes the base fields from another item.
 */
package com.velsalin.rolo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupedContact extends ContactItem implements Serializable {

  private boolean expanded = false;
  private String header;
  private ArrayList<String> keywords = null;
  private ArrayList<Section> linkedEntries;

   public GroupedContact() {

   }

   /**
    * Copies key, title, category, note and selection. Description is filled from the source's
    * getThumbUrl and summary from getPhotoUrl, so their fallbacks apply: a source with no photoUrl
    * passes its own summary into summary. Fields not listed keep their values.
    */
   public void copyFrom(final ContactItem file) {
      setKey(file.getKey());
      setTitle(file.getTitle());
      setDescription(file.getThumbUrl());
      setSummary(file.getPhotoUrl());
      setCategory(file.getCategory());
      setNote(file.getNote());
      setSelected(file.isSelected());
   }

   public void setLinkedEntries(final ArrayList<Section> aList) {
     linkedEntries = aList;

   }

  public void setExpanded(final boolean flag) {
    expanded = flag;

   }
public void setHeader(final String key) {
  header = key;
   }


  public void addKeyword(final String aTag) {
   if (keywords == null) {
      keywords = new ArrayList<String>();
   }
   keywords.add(aTag);
  }


public String getHeader() {
   return header;
}


public ArrayList<String> getKeywords() {
   return keywords;
}


public boolean isExpanded() {
  return expanded;
}


public ArrayList<Section> getLinkedEntries() {
   return linkedEntries;
}


}
