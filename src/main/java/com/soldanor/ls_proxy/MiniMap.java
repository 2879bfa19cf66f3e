package com.soldanor.ls_proxy;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A map based on linked lists, for affordable small sizes.
 */
class MiniMap {

  private LinkedList keys = new LinkedList();
  private LinkedList values = new LinkedList();

  /**
   * Map method.
   */
  void put(Object key, Object value) {
    // Appends without checking for an existing key, so get and remove only ever see the first
    // entry for a duplicate key.
    keys.add(key);
    values.add(value);
  }

  /**
   * Map method.
   */
  Object get(Object key) {
    int n = keys.indexOf(key);
    return n == -1 ? null : values.get(n);
  }

  /**
   * Map method.
   */
  Object remove(Object key) {
    int n = keys.indexOf(key);

    if (n == -1) {
      return null;
    }

    keys.remove(n);
    return values.remove(n);
  }

  /**
   * Map method.
   */
  Collection values() {
    // Returns the live list, so changes made through it affect the map.
    return values;
  }
}
