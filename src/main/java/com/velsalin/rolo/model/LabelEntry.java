package com.velsalin.rolo.model;

import com.velsalin.rolo.ui.support.Connection;

public class LabelEntry {
   private String label;
   /**
    * -1 until an index is given.
    */
   private int index = -1;

   /**
    * 0 until a timestamp is given; the Connection constructor leaves it at 0.
    */
   private long timestamp = 0;

   private boolean flag = false;

   public LabelEntry() {

   }

   /**
    * @param aLabel The label
    * @param aTimestamp The associated timestamp
    */
   public LabelEntry(final String aLabel,final long aTimestamp) {
      // Index stays -1 with this constructor.
      label = aLabel;
      timestamp = aTimestamp;
   }

   /**
    * @param aDate The connection whose id becomes the label
    * @param index the index
    */
   public LabelEntry(final Connection aDate, final int index) {
     // The connection's id becomes the label; a null connection throws NullPointerException.
     label = aDate.getConnectionId();
     this.index = index;
   }
   /**
    * @return the index
    */
   public int getIndex() {
      return index;
   }
   /**
    * @param index the index to set
    */
   public void setIndex(final int index) {
      this.index = index;
   }
   /**
    * @param timestamp the timestamp to set
    */
   public void setTimestamp(final long timestamp) {
      this.timestamp = timestamp;
   }

   /**
    * @param label the label to set
    */
   public void setLabel(final String label) {
      this.label = label;
   }

   /**
    * @param flag the flag to set
    */
   public void setFlag(final boolean flag) {
      this.flag = flag;
   }
   /**
    * @return the label
    */
   public String getLabel() {
      return label;
   }

   /**
    * @return the flag
    */
   public boolean isFlag() {
      return flag;
   }
}
