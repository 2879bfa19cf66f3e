/*
 * Holds one event whose values are all new; add records each name and value through setChanged.
 */
package com.soldanor.ls_proxy;

/**
 * An event whose values are all new: a snapshot, or a whole row of a COMMAND item (added or
 * deleted).
 */
class SnapshotEvent extends ItemUpdateEvent {

  SnapshotEvent(Item item) {
    super(item);
  }

  void add(String name, String value) {
    setChanged(name, value);
  }
}
