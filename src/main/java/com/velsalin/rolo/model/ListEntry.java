/*
 * A ContactItem used as a generic list row, adding a position, an untyped payload, label, heading,
 * caption, timestamp, item count, level, duration and flags. The constructors set the position and
 * optionally the payload. The typed getters cast the payload back, so a caller must read it with
 * the getter that matches what was stored.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.ui.support.Connection;

import java.util.ArrayList;

public class ListEntry extends ContactItem {

   private Object payload;
   private String label;
   private String heading;
   private String caption;
   private long timestamp;
   private int itemCount;
   private int level;
   private long duration;
   int flags = 0;
   private int position;

   public ListEntry() {

   }
   public ListEntry(final int index) {
      position = index;
   }

   /**
    * Keeps the connection as payload and also copies its update time into timestamp.
    */
   public ListEntry(final int index, final Connection aCallLog) {
      position = index;
      payload = aCallLog;
      timestamp = aCallLog.getUpdateTime();
   }

   public ListEntry(final int index, final Object anObject) {
      position = index;
      payload = anObject;
   }

   public ListEntry(final int index, final String aDate, final long value) {
      position = index;
      payload = aDate;
      timestamp = value;
   }


   public int getIndex() {
      return getPosition();
   }

   public Long getTimestampValue() {

      return getTimestamp();
   }
   /**
    * Casts directly: a payload of another type throws ClassCastException, and a null payload gives
    * null.
    */
   public String getPayloadAsString() {
      return (String)getPayload();
   }


   public String getPayloadAsText() {
      return (String)getPayload();
   }

   public Connection getPayloadAsRecord() {
      return (Connection)getPayload();
   }

   /**
    * Returns null unless the payload is an ArrayList. Its elements are not checked, so a list of
    * another type fails only later, when an element is read as a ContactItem.
    */
   public ArrayList<ContactItem> getPayloadItems() {
      if (payload != null && payload instanceof ArrayList<?>) {
         return (ArrayList<ContactItem>) payload;
      }
      return null;
   }

   public String getLabelText() {
      return getLabel();
   }

   public void setTimestamp(final long timestamp) {
      this.timestamp = timestamp;
   }
   public void setPayload(final Object aPayload) {
      payload = aPayload;
   }

   /**
    * Appends aList[1] to aList[0] in place and makes aList[0] the payload. The array needs at
    * least two non-null lists, and the change to the first list is seen by anything else holding
    * it.
    */
   public void mergeLists(final ArrayList<ContactItem>[] aList) {
      if (aList == null) {
         return;
      }

      for (final ContactItem item : aList[0]) {


      }
      aList[0].addAll(aList[1]);
      payload = aList[0];

   }
   public void setDuration(final long aDuration) {
      duration = aDuration;

   }
   public void setFlags(final int aFlags) {
      flags=aFlags;
   }
   public void setItemCount(final int aCount) {
      itemCount = aCount;
   }

   public void setPosition(final int aPosition) {
      position = aPosition;
   }
   public void setLevel(final int aLevel) {
      level = aLevel;
   }
   public void setLabel(final String aLabel) {
      label = aLabel;
   }
   public void setCaption(final String aCaption) {
      caption = aCaption;
   }


   public void setHeading(final String anHeading) {
      heading = anHeading;
   }



   public void setLabelText(final String valueOf) {
      setLabel(valueOf);
   }

   public int getFlags() {
      return flags;
   }

   public long getTimestamp() {
      return timestamp;
   }


   public String getLabel() {
      return label;
   }


   public String getCaption() {
      return caption;
   }


   public int getItemCount() {
      return itemCount;
   }


   public Object getPayload() {
      return payload;
   }

   public String getHeading() {
      return heading;
   }
   public int getPosition() {
      return position;
   }
   public int getLevel() {
      return level;
   }
   public long getDuration() {
      return duration;
   }

}
