package com.velsalin.rolo.model;

/**
 * Plain holder; values are stored unchecked, so a negative size or dimension passes through.
 */
public class MediaInfo {
  String title;
  /**
   * -1 until a size is set.
   */
  long size = -1;
  String path;
  private int width = 0;
private int height = 0;


   public String getPath() {
      return path;
   }


   /**
    * @param width the width to set
    */
   public void setWidth(final int width) {
      this.width = width;
   }


   /**
    * @param size the size to set
    */
   public void setSize(final long size) {
      this.size = size;
   }


   /**
    * @param path the path to set
    */
   public void setPath(final String path) {
      this.path = path;
   }


   /**
    * @return the size
    */
   public long getSize() {
      return size;
   }


   /**
    * @param height the height to set
    */
   public void setHeight(final int height) {
      this.height = height;
   }
   
   public void setTitle(final String alias) {
     title = alias;     
   }
   public String getTitle() {
      return title;
   }

}
