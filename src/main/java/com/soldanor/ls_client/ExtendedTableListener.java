/*
 * Receives per-item callbacks for a table: updates as value maps, snapshot end, unsubscription and
 * counts of lost updates.
 */
package com.soldanor.ls_client;

import java.util.Map;

public interface ExtendedTableListener {

  public void onUpdate(String item, Map values);
  
  public void onSnapshotEnd(String item);

  public void onUnsubscr(String item);

  public void onUnsubscrAll();

  public void onRawUpdatesLost(String item, int lostUpdates);

}
