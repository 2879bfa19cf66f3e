/*
 * Checks each event of a table against its item count and field count, then turns it into one
 * listener call: end of snapshot, lost updates, or a full row of values. Rows are kept per item in
 * lastValues, indexed by item code minus one, so that UNCHANGED markers can be replaced by the
 * previous value of the same field. checkEvent is static and also serves the per-item managers of
 * an items subscription.
 */
package com.soldanor.ls_client;

/**
 * Dispatches the updates of a table subscribed with a SimpleTableInfo. It keeps the last values
 * of each item, so the listener always gets all the current values: unchanged fields are filled
 * from the item's previous update (null before the first one).
 */
class SimpleTableManager extends ExtendedTableManager {

  private final ExtendedTableInfo table;

  private final SimpleTableListener listener;

  /**
   * One row per item, at index item-1; a row stays null until the item's first update, and
   * afterwards holds the filled array of its latest update.
   */
  private final String[][] lastValues;

  SimpleTableManager(ExtendedTableInfo table, SimpleTableListener listener) {
    super(table, null);
    this.table = table;
    this.listener = listener;
    this.lastValues = new String[table.items.length][];
  }

  public void doUpdate(ServerUpdateEvent values) throws PushServerException {
    int item = checkEvent(values, lastValues.length, table);
    // As in ExtendedTableManager, listener exceptions are swallowed.
    try {
      if (values.isEOS()) {
        listener.onSnapshotEnd(item);
      } else if (values.getOverflow() > 0) {
        listener.onRawUpdatesLost(item, values.getOverflow());
      } else {
        String[] curr = values.getArray();
        for (int i=0; i<curr.length; i++) {
          // Compared by reference, so only the marker itself counts, not an equal string. For
          // example, row {"a","b"} followed by update {UNCHANGED,"c"} gives {"a","c"}.
          if (curr[i] == ServerUpdateEvent.UNCHANGED) {
            curr[i] = lastValues[item-1] == null ? null : lastValues[item-1][i];
          }
        }
        // The filled array becomes the item's row, and the listener gets a clone, so changes the
        // listener makes cannot alter the values used to fill the next update.
        lastValues[item-1] = curr;
        listener.onUpdate(item, curr.clone());
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Checks an event against its table: the item code must be within 1..numItems, an update must
   * carry one value per field and lost updates are only notified for unfiltered tables.
   * @return the item code.
   */
  static int checkEvent(ServerUpdateEvent values, int numItems, ExtendedTableInfo table) throws PushServerException {
    int item = values.getItemCode().intValue();
    // Item codes are 1-based; 0, negatives and anything above numItems fail with code 2. For
    // example, numItems 3 accepts only 1 to 3.
    if (item <= 0 || item > numItems) {
      throw new PushServerException(2);
    }
    // Overflow and end-of-snapshot events skip the size check; overflow is accepted only when
    // hasUnfilteredData holds, else it fails with code 7.
    if (values.getOverflow() > 0) {
      if (!table.hasUnfilteredData()) {
        throw new PushServerException(7);
      }
    } else if (!values.isEOS() && values.getSize() != table.fields.length) {
      throw new PushServerException(3);
    }
    return item;
  }

  public void notifyUnsub() {
    try {
      listener.onUnsubscrAll();
    } catch (Throwable e) {
    }
  }

}
