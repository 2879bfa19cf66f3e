/*
 * Builds one single-item manager per item of an ExtendedTableInfo, so that each item is requested
 * as its own table, all with the same settings taken from a clone of that info. Each ItemManager
 * checks an event as a one-item table and forwards it to the shared FastItemsListener. It passes
 * its 1-based position instead of the event's item code, so listener calls stay keyed to the order
 * of the original item list.
 */
package com.soldanor.ls_client;

/**
 * An items subscription: one table per item, all with the settings of one ExtendedTableInfo and
 * a FastItemsListener that knows the items by their 1-based position. The tables are requested
 * together; each has its own manager, which gets the updates of item code 1, its only item.
 */
class VirtualTableManager {

  private final ExtendedTableInfo table;

  private final FastItemsListener listener;

  private final TableManager[] managers;

  VirtualTableManager(ExtendedTableInfo table, FastItemsListener listener) {
    this.table = (ExtendedTableInfo) table.clone();
    this.listener = listener;
    this.managers = new TableManager[table.items.length];
    for (int i=0; i<managers.length; i++) {
      // Positions start at 1: the manager at index 0 gets position 1, matching the listener's
      // numbering.
      managers[i] = new ItemManager(i+1);
    }
  }

  int getNumItems() {
    return managers.length;
  }

  /**
   * The manager of the item at index i (0-based); its settings are those of the whole request.
   */
  TableManager getItemManager(int i) {
    // The index must be within 0 to getNumItems()-1; there is no other check than the array's own.
    return managers[i];
  }

  public String toString() {
    // Described by its first item manager; an info with no items yields no managers.
    return managers.length == 0 ? "empty items subscription" : "items subscription of "+managers[0];
  }

  private class ItemManager extends ExtendedTableManager {

    private final int itemPos;

    ItemManager(int itemPos) {
      super(table, null);
      this.itemPos = itemPos;
    }

    public void doUpdate(ServerUpdateEvent values) throws PushServerException {
      // The item code must be 1, as each table holds one item; the returned code is not used,
      // since itemPos identifies the item.
      SimpleTableManager.checkEvent(values, 1, table);
      // As in ExtendedTableManager, listener exceptions are swallowed.
      try {
        if (values.isEOS()) {
          listener.onSnapshotEnd(itemPos);
        } else if (values.getOverflow() > 0) {
          listener.onRawUpdatesLost(itemPos, values.getOverflow());
        } else {
          // The values go on as received; the UNCHANGED markers are not filled from earlier
          // updates here, as SimpleTableManager fills them.
          listener.onUpdate(itemPos, values.getArray());
        }
      } catch (Throwable e) {
      }
    }

    public void notifyUnsub() {
      try {
        listener.onUnsubscr(itemPos);
      } catch (Throwable e) {
      }
    }

  }

}
