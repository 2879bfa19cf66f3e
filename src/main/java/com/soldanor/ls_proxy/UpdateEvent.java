package com.soldanor.ls_proxy;

/*
 * Allows to query the data related to a new update event.
 */

public interface UpdateEvent {
  
  /**
   * Gets the array of the Item field names.
   *        
   * @return the array of the Item field names.
   */
  String[] getFieldNames();
  
  /** 
   * Gets the value related to a field of the Item.
   * 
   * @param name the name of the field of interest.
   * @return the value related to the specified Item field.
   */
  String getValue(String name);

  /**
   * Gets the Item related to an update event.
   *        
   * @return the Item related to an update event.
   */
  Item getItem();
  
  /** 
   * Gets the new content of a field of the Item.
   *    
   * @param name the name of the field of interest.
   * @return the new value for the specified field.
   */
  String getUpdatedValue(String name);
  
}
