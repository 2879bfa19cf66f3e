package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An object that represents the new values sent from the Server for an item.
 */
class PushEvent {

  /**
   * The item whose values have changed.
   */
  private Item item = null;
  
  /**
   * The key to signal the subscription that this update event is related to.
   */
  private SubscribedTableKey subscrKey;

  /**
   * The signal used for unchanged values.
   */
  private String unchangedSignal;

  /**
   * The list of string values of the new data received.
   */
  private ArrayList values;
  
  /**
   * The number of lost updates.
   */
  private int lostUpdates;

  /**
   * Constructor.
   *
   * @param    item the item the update refers to.
   */
  PushEvent(Item item) {
    // Leaves values null, and also lostUpdates zero in this constructor. getSize, getIterator,
    // getValue and isEmpty then throw NullPointerException.
    this.item = item;
  }

  /**
   * Constructor.
   *
   * @param    item the item the update refers to.
   * @param    lostUpdates the number of lost updates.
   */
  PushEvent(Item item, int lostUpdates) {
    // For lost-update events. The value list stays null, as with the item-only constructor.
    this.item = item;
    this.lostUpdates = lostUpdates;
  }
  
  /**
   * Constructor.
   *
   * @param    item the item the update refers to.
   * @param    fieldValues the list of string values for the new data received.
   */
  PushEvent(Item item, String[] fieldValues) {
    this.item = item;
    // The values are copied into a new list, so later changes to the array are not seen. Null
    // entries are kept.
    values = new ArrayList(fieldValues.length);

    // Set all the values.
    for (int i=0; i<fieldValues.length; i++) {
      values.add(fieldValues[i]);
    }
  }
  
  /**
   * Set the subscription key to signal the subscription that this update event is related to.
   *
   * @param    subscrKey the subscription key to signal the subscription that this update 
   *           event is related to.
   */
  void setSubscrKey(SubscribedTableKey subscrKey) {
    // The key stays null until set. ItemsManager compares it by identity against the key stored
    // for the item.
    this.subscrKey = subscrKey;
  }

  /**
   * Set the signal used for unchanged values.
   *
   * @param    unchangedSignal the signal used for unchanged values.
   */
  void setUnchangedSignal(String unchangedSignal) {
    this.unchangedSignal = unchangedSignal;
  }

  /**
   * Return the item whose values have changed.
   *
   * @return    the item whose values have changed.
   */
  Item getItem() {
    return item;
  }

  /**
   * Return the subscription key to signal the subscription that this update event is related to.
   *
   * @return    the subscription key to signal the subscription that this update 
   *            event is related to.
   */
  SubscribedTableKey getSubscrKey() {
    return subscrKey;
  }

  /**
   * Get the signal used for unchanged values.
   *
   * @return   the signal used for unchanged values.
   */
  String getUnchangedSignal() {
    return unchangedSignal;
  }

  /**
   * Get the number of lost updates.
   *
   * @return   the number of lost updates.
   */
  int getLostUpdates() {
    return lostUpdates;
  }
  
  /**
   * Return the size of the list of push values in this packet.
   *
   * @return   the size of the list of push values in this packet.
   */
  int getSize() {
    return values.size();
  }
  
  /**
   * Get an iterator on the list of values.
   *
   * @return   an iterator on the list of values.
   */
  Iterator getIterator() {
    return values.iterator();
  }

  /**
   * Get a value from the list of values.
   *
   * @return   a value from the list of values.
   */
  String getValue(int pos) {
    return (String) values.get(pos);
  }
  
  /**
   * Check if the object contains no values.
   *
   * @return   true if the list of values is empty.
   */
  boolean isEmpty() {
    return values.isEmpty();
  }

  /**
   * Provides a description of the event.
   *
   * @return   the description of the event.
   */
  public String toString() {
    // Prints "null" for events built without values.
    return "event for item " + item + " with values " + values;
  }
}
