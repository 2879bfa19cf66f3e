package com.soldanor.ls_client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Carrier of information about an update event from Server.<BR>
 * It also holds low level information about the update.<BR>
 */
class ServerUpdateEvent {
  
  /**
   * Marker for unchanged values; compared by identity.
   */
  static final String UNCHANGED = new String("UNCHANGED");
  
  /**
   * The identifier of the Table in the session the event is generated for.
   */
  private String tableCode = null;
  /**
   * The code associated to the modified item by the Server
   */
  private String itemCode = null;

  /**
   * The basic collection of received field values.
   */
  private ArrayList values = null;

  /**
   * End of snapshot indicator.
   */
  private boolean eos = false;

  /**
   * Stays 0 except for overflow events.
   */
  private int overflow = 0;
  
	/**
	 * Record Update constructor.
	 * @param tableCode The table identifier.
	 * @param itemCode The item number.
	 */
  ServerUpdateEvent(String tableCode, String itemCode) {
    this.tableCode = tableCode;
    this.itemCode = itemCode;
    this.values = new ArrayList();
  }
  
  /**
   * Overflow constructor.
   * @param tableCode The table identifier.
   * @param itemCode The item number.
   * @param overflow The amount of dropped updates.
   */
  ServerUpdateEvent(String tableCode, String itemCode, int overflow) {
    this.tableCode = tableCode;
    this.itemCode = itemCode;
    // values stays null here, so addValue, getSize, getValue, getMap and getArray must not be
    // called on an overflow event.
    this.overflow = overflow;
  }

	/**
	 * End of snapshot constructor.
	 * @param tableCode The table identifier.
	 * @param itemCode The item number.
	 * @param eos Indicates end of snapshot.
	 */
  ServerUpdateEvent(String tableCode, String itemCode, boolean eos) {
    this.tableCode = tableCode;
    this.itemCode = itemCode;
    this.eos = eos;

    // An end-of-snapshot event carries no values; values stays null.
    if (!eos) {
      this.values = new ArrayList();
    }
  }
  
  Integer getTableCode() {
    // Returns a new Integer on each call, so lookups in the tables map rely on equals. A
    // non-numeric code throws NumberFormatException.
    return tableCode == null ? null : new Integer(tableCode);
  }

  Integer getItemCode() {
    return itemCode == null ? null : new Integer(itemCode);
  }
  
  int getOverflow() {
    return overflow;
  }

  boolean isEOS() {
    return eos;
  }
  
  /**
   * Adds a value to the collection.
   * @param value The item to add.
   */
  void addValue(String value) {
    values.add(value);
  } 

  /**
   * Returns the number of values held
   */
  int getSize() {
    return values.size();
  }

  /**
   * Returns the value at given position.
   */
  String getValue(int pos) {
    return (String) values.get(pos);
  }

  /**
   * Return a map that has as keys the field names and as values the received
   * field values. Unchanged values are not included.
   */  
  Map getMap(String[] fieldNames) {
    Map map = new HashMap();
    // fieldNames must not be longer than values, or get throws IndexOutOfBoundsException; extra
    // values are ignored.
    for (int i=0; i<fieldNames.length; i++) {
      String value = (String) values.get(i);
      if (value != UNCHANGED) {
        map.put(fieldNames[i], value);
      }
    }
    return map;
  }

  /**
   * Return an Array of String with the current item values.
   */  
  String[] getArray() {
    String[] array = new String[values.size()];
    for (int i=0; i<array.length; i++) {
      // Unlike getMap, unchanged positions are kept here as the UNCHANGED marker.
      array[i] = (String) values.get(i);
    }
    return array;
  }
  
  public String toString() {
    return "event for item n\u00b0"+itemCode+" in table n\u00b0"+tableCode+" with values "+values;
  }
}
