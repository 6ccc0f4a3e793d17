package com.velsalin.rolo.model;

/**
 * All three constructor arguments go through the setters, so a setter change also affects
 * construction. Nulls are stored as given.
 */
public class LabeledValue {
  private String label;
  private String value;
  private String unit;
  private String code;
  private String shortLabel;
  public LabeledValue(final String aLabel, final String aValue, final String aUnit) {
     setLabel(aLabel);
     setValue(aValue);
     setUnit(aUnit);
  }
  /**
   * @return the label
   */
  public String getLabel() {
     return label;
  }
  /**
   * @param aLabel the label to set
   */
  public void setLabel(final String aLabel) {
     label = aLabel;
  }
  /**
   * @return the value
   */
  public String getValue() {
     return value;
  }
  /**
   * @param aValue the value to set
   */
  public void setValue(final String aValue) {
     value = aValue;
  }
  /**
   * @return the unit
   */
  public String getUnit() {
     return unit;
  }
  /**
   * @param aUnit the unit to set
   */
  public void setUnit(final String aUnit) {
     unit = aUnit;
  }
   /**
    * @return the short label
    */
   public String getShortLabel() {
      return shortLabel;
   }
   /**
    * @return the code
    */
   public String getCode() {
      return code;
   }
}
