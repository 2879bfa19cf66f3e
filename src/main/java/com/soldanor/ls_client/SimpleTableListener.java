/*
 * Callback contract for one table: one call per update, one per end of an item's snapshot, one per
 * count of lost updates, and one when the whole subscription ends.
 */
package com.soldanor.ls_client;

/**
 * Receives the updates of a table subscribed with a SimpleTableInfo. Items are numbered from 1
 * in the order of the table's item list; onUpdate gets the current values of all the fields,
 * those unchanged in the update being taken from the previous update of the item.
 */
public interface SimpleTableListener {

  public void onUpdate(int item, String[] values);

  public void onSnapshotEnd(int item);

  public void onRawUpdatesLost(int item, int lostUpdates);

  public void onUnsubscrAll();

}
