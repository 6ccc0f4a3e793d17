package com.velsalin.rolo.model;

/**
 * Plain holder; values are stored unchecked, so negative counts or durations pass through.
 * duration is set separately, not derived from startTime.
 */
public class SessionStats {
   private String label;
   private int eventCount;
   private long startTime;
   private long duration;
   private String detail;
   private int retryCount = 0;

   public String getLabel() {
      return label;
   }
   /**
    * @param count the eventCount to set
    */
   public void setEventCount(final int count) {
      eventCount = count;

   }
   /**
    * @param startTime the startTime to set
    */
   public void setStartTime(final long startTime) {
      this.startTime = startTime;
   }
   /**
    * @param aLabel the label to set
    */
   public void setLabel(final String aLabel) {
      label = aLabel;
   }


   public String getDetail() {
      return detail;
   }


   /**
    * @param duration the duration to set
    */
   public void setDuration(final long duration) {
      this.duration = duration;
   }
   /**
    * @param detail the detail to set
    */
   public void setDetail(final String detail) {
      this.detail = detail;
   }


   public long getStartTime() {
      return startTime;
   }
   public long getDuration() {
      return duration;
   }
   public int getEventCount() {
      return eventCount;
   }

}
