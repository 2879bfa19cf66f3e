/*
 * Tracks one field of an item: its last value, kept until update replaces it, and a list of
 * listeners with one entry per request. A listener that asked twice must remove itself twice
 * before isUsed turns false, since LinkedList.remove drops only the first match.
 */
package com.soldanor.ls_proxy;

import java.util.LinkedList;

/**
 * A field of an item: the listeners wanting it and its last value.
 */
class FieldData {

  private final String name;

  private String value = null;

  /**
   * The listeners wanting the field, once for each time they asked for it.
   */
  private final LinkedList listeners = new LinkedList();

  FieldData(String fieldName) {
    this.name = fieldName;
  }

  String getName() {
    return name;
  }

  String getValue() {
    return value;
  }

  void update(String newValue) {
    value = newValue;
  }

  /**
   * Whether some listener wants the field.
   */
  boolean isUsed() {
    return !listeners.isEmpty();
  }

  void addListener(UpdateListener listener) {
    listeners.add(listener);
  }

  boolean hasListener(UpdateListener listener) {
    return listeners.contains(listener);
  }

  void removeListener(UpdateListener listener) {
    listeners.remove(listener);
  }
}
