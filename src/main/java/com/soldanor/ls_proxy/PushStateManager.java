package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

/**
 * The class takes part in the push phase, forwarding the events
 * of the current connection phase to the items manager.
 * <BR>
 * This class features a nested object for management of transactions.
 */
class PushStateManager {

  private final ConnectionStateManager   connState;
  private final ItemsManager             itemsManager;

  /**
   * Builds an Object.
   *
   * @param  connState     the connection state, also used as lock.
   * @param  itemsManager  the manager of the items.
   */
  PushStateManager(ConnectionStateManager connState, ItemsManager itemsManager) {
    this.connState = connState;
    this.itemsManager = itemsManager;
  }

  /**
   * Starts a transaction.
   */
  void startTran() {
    // Every ItemsManager call is made under the connState lock, which is the only synchronization
    // the items state gets.
    synchronized (connState) {
      itemsManager.startTran();    
    }
  }

  /**
   * Completes a transaction.
   */
  void endTran() {
    synchronized (connState) {
      itemsManager.endTran();
    }
  }

  /**
   * Defines a class used to transfer a transaction status from one object
   * to another.
   */
  class TransStatus {
    private int trans;

    public TransStatus(int trans) {
      this.trans = trans;
    }

    public void resumeTrans() {
      // A count of zero restores nothing.
      if (trans != 0) {
        synchronized (connState) {
          itemsManager.startTrans(trans);
        }
      }
    }

    public void leaveTrans() {
      if (trans != 0) {
        // no postprocessing on suspended transaction
      }
    }
  }

  /**
   * Suspends transactions for later resuming.
   */
  TransStatus suspendTrans() {
    synchronized (connState) {
      // endTrans flushes any queued work before the count is handed back.
      int trans = itemsManager.endTrans();

      return new TransStatus(trans);
    }
  }

  /**
   * New connection specific actions.
   */
  void notifyNewConnection() {
    // The redo runs inside its own transaction, so all items are requested together when the level
    // returns to zero.
    synchronized (connState) {
      itemsManager.startTran();

      try {
        // Set the subscription for a first-time subscription.
        itemsManager.redoSubscriptions();
      }
      finally {
        itemsManager.endTran();
      }
    }
  }

  /**
   * New disconnection specific actions.
   */
  void notifyNewDisconnection() {
    synchronized (connState) {
      itemsManager.startTran();

      try {
        // Invalidate the subscriptions.
        itemsManager.redoSubscriptions();
      }
      finally {
        itemsManager.endTran();
      }
    }
  }

  /**
   * Add a group of items.
   */
  void addItems(UpdateListener itemListener, Item[] items, String[] schema) {
    synchronized (connState) {
      // The finally block keeps the transaction balanced even if an item call throws.
      itemsManager.startTran();

      try {
        for (int i=0; i<items.length; i++) {
          // Perform a single item add.
          itemsManager.addListener(itemListener, items[i], schema);
        }
      } finally {
        itemsManager.endTran();
      }
    }
  }

  /**
   * Remove a group of items.
   */
  void removeItems(UpdateListener itemListener, Item[] items, String[] schema) {
    synchronized (connState) {
      itemsManager.startTran();

      try {
        for (int i=0; i<items.length; i++) {
          // Perform a single item remove.
          itemsManager.removeListener(itemListener, items[i], schema);
        }
      } finally {
        itemsManager.endTran();
      }
    }
  }

  /**
   * Remove all the items.
   */
  void clearItems() {
    synchronized (connState) {
      itemsManager.startTran();

      try {
        itemsManager.clearSubscriptions();
      } finally {
        itemsManager.endTran();
      }
    }
  }

  /**
   * Forwards a successful subscription confirm to the items manager.
   */
  void notifySubscr(int phase, Item[] items, SubscribedTableKey[] subscrKeys) {
    synchronized (connState) {
      if (! connState.checkPhase(phase)) {
        return;
      }

      // When subscrKeys is given, it must run parallel to items. When it is null, every item is
      // confirmed with a null key.
      for (int i=0; i<items.length; i++) {
        if (subscrKeys == null) {
          itemsManager.onSnapshot(items[i], null);
        }
        else {
          itemsManager.onSnapshot(items[i], subscrKeys[i]);
        }
      }

      // Confirmations are grouped so removals and resubscriptions of all items go out as one
      // request.
      itemsManager.startTran();

      try {
        for (int i=0; i<items.length; i++) {
          itemsManager.onConfirm(items[i]);
        }
      } finally {
        itemsManager.endTran();
      }
    }
  }

  /**
   * Forwards an error for a subscription attempt to the items manager.
   */
  void notifySubscrError(int phase, Item[] items, PushException e) {
    synchronized (connState) {
      if (! connState.checkPhase(phase)) {
        return;
      }
      // Confirm the items with no subscription key before signalling the error.
      notifySubscr(phase, items, null);

      // The items were first confirmed with null keys through notifySubscr, which rechecks the
      // phase under the same reentrant lock. The error is delivered only after that.
      for (int i=0; i<items.length; i++) {
        itemsManager.onSubscrError(items[i], e);
      }
    }
  }

  /**
   * Forwards the arrival of new values to the items manager.
   */
  void sendValues(int phase, PushEvent itemEvent) {
    synchronized (connState) {
      if (! connState.checkPhase(phase)) {
        return;
      }

      itemsManager.onValues(itemEvent);
    }
  }

  /**
   * Forwards an end of snapshot to the items manager.
   */
  void notifySnapshotEnd(int phase, PushEvent eosEvent) {
    synchronized (connState) {
      if (! connState.checkPhase(phase)) {
        return;
      }

      itemsManager.onSnapshotEnd(eosEvent);
    }
  }

  /**
   * Forwards a lost updates alert to the items manager.
   */
  void notifyUpdatesLost(int phase, PushEvent lostUpdatesEvent) {
    synchronized (connState) {
      if (! connState.checkPhase(phase)) {
        return;
      }

      itemsManager.onUpdatesLost(lostUpdatesEvent);
    }
  }

  /**
   * Delete indication.
   */
  void notifyDelete(int phase, Item[] items) {
    synchronized (connState) {
      if (! connState.checkPhase(phase)) {
        return;
      }

      itemsManager.startTran();

      try {
        for (int i=0; i<items.length; i++) {
          // A delete is handled as a keyless confirmation, so items with no fields left are
          // dropped and the others are rescheduled.
          itemsManager.onSnapshot(items[i], null);
          itemsManager.onConfirm(items[i]);
        }
      } finally {
        itemsManager.endTran();
      }
    }
  }
}
