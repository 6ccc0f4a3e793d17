/*
 * Holds a message's title, sender, recipient, timestamp and read flag as plain fields, set and
 * read through accessors with no checks or derived values. An unset timestamp stays 0 and an unset
 * read flag stays false.
 */
package com.velsalin.rolo.model;

public class MessageHeader {

   private String title;
   private String sender;
   private String recipient;
   private long timestamp;
   private boolean read;


   public String getTitle() {
      return title;
   }



   public void setTimestamp(final long timestamp) {
      this.timestamp = timestamp;
   }



   /**
    * @param aTitle the title to set
    */
   public void setTitle(final String aTitle) {
      title = aTitle;
   }



   /**
    * @param read the read to set
    */
   public void setRead(final boolean read) {
      this.read = read;
   }



   public String getSender() {
      return sender;
   }



   public void setSender(final String sender) {
      this.sender = sender;
   }



   public String getRecipient() {
      return recipient;
   }



   public void setRecipient(final String recipient) {
      this.recipient = recipient;
   }



   public boolean isRead() {
      return read;
   }



   public long getTimestamp() {
      return timestamp;
   }


}
