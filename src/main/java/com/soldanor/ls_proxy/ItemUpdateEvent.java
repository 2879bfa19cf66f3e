/*
 * Collects the field values of one update in insertion order and notes which fields the update
 * brings. A field can be set again, and its last setting wins for both value and changed state;
 * for example, setChanged followed by setUnchanged leaves the field unchanged. getUpdatedValue
 * returns null both for unchanged fields and for changed fields whose new value is null.
 */
package com.soldanor.ls_proxy;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * An update of an item: the values of its subscribed fields, the changed ones marked.
 */
class ItemUpdateEvent implements UpdateEvent {

  private final Item item;

  private final LinkedHashMap values = new LinkedHashMap();

  private final HashSet changed = new HashSet();

  ItemUpdateEvent(Item item) {
    this.item = item;
  }

  /**
   * Sets a value that this update brings; it replaces an earlier setting of the field.
   */
  void setChanged(String name, String value) {
    values.put(name, value);
    changed.add(name);
  }

  /**
   * Sets a value that this update leaves as it was.
   */
  void setUnchanged(String name, String value) {
    values.put(name, value);
    changed.remove(name);
  }

  public String[] getFieldNames() {
    return (String[]) values.keySet().toArray(new String[values.size()]);
  }

  public String getValue(String name) {
    return (String) values.get(name);
  }

  public Item getItem() {
    return item;
  }

  /**
   * The value of the field if this update changed it, else null.
   */
  public String getUpdatedValue(String name) {
    return changed.contains(name) ? getValue(name) : null;
  }
}
