/*
 * Pairs a string key with a MessageRecord; both are fixed at construction and can only be read
 * afterward.
 */
package com.velsalin.rolo.model;

public class KeyedValue {
   private String key;
   private MessageRecord value;
   public KeyedValue(final String key2, final MessageRecord value2) {
     key = key2;
     value = value2;
  }
   public String getKey() {
      return key;
   }
   public MessageRecord getValue() {
      return value;
   }
}
