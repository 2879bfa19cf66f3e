package com.soldanor.ls_proxy;

/**
 * Map data storing information on requested fields for an item.
 * Note that one object of this class is created for each
 * subscribed listener.
 */
class ListenerData {

  /**
   * Current number of fields subscribed for the listener.
   */
  private int fieldsCount;

  /**
   * The listener.
   */
  private UpdateListener listener;

  /**
   * Constructor.
   */
  ListenerData(UpdateListener listener) {
    this.listener = listener;
  }
  
  /**
   * Increments the field count by a certain number.
   */
  void addSchema(String[] schema) {
    // Only a count is kept, so the same field name added twice counts twice.
    fieldsCount += schema.length;
  }

  /**
   * Decrement the field count by a certain number.
   */
  void removeSchema(String[] schema) throws RequestException {
    // Removing more fields than counted raises RequestException(SCHEMA_ERROR) and leaves the count
    // unchanged. For example, a count of 3 with 4 names throws.
    if (fieldsCount < schema.length) {
      throw new RequestException(RequestException.SCHEMA_ERROR);
    }
    fieldsCount -= schema.length;
  }

  /**
   * Checks whether the listener is still of use.
   * The listener is no more of use if none of the related fields is
   * requested any more.
   */
  boolean isActive() {
    // Zero means no fields remain for this listener.
    return fieldsCount > 0;
  }

  /**
   * Returns the listener.
   */
  UpdateListener getListener() {
    return listener;
  }
}
