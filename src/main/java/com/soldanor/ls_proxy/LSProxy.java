package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.SubscribedTableKey;

/**
 * A class that provides methods to listen for realtime updates on items.
 * It stands between the physical layer and the API listeners.
 */
public final class LSProxy {

  private final PushStateManager         pushManager;
  private final ConnectionStateManager   connManager;
  private final BWMonitor                bwMonitor;
  private final ConnectionStrategyManager strategyManager;

  /**
   * Builds an empty Object, with no subscriptions.
   *
   * @param    info informations related to the server to use to handle the
   *           push.
   * @param    errorListener will manage any alert or error in relation to
   *           physical connections.
   * @param    statusListener will receive the connection status changes.
   */
  public LSProxy(ProxyInfo             info,
                 PushErrorListener     errorListener,
                 PushStatusListener    statusListener) {
    // Define a bridge from low level to high level events.
    PushListener pushListener =

      // An anonimous PushListener object implementation.
      new PushListener(){
        // Every callback carries the connection phase, and PushStateManager drops events whose
        // phase is no longer current.
        public void onSubscr(int phase, Item[] items, SubscribedTableKey[] subscrKeys) {
          pushManager.notifySubscr(phase, items, subscrKeys);
        }

        public void onSubscrError(int phase, Item[] items, PushException e) {
          pushManager.notifySubscrError(phase, items, e);
        }

        public void onValues(int phase, PushEvent itemEvent) {
          pushManager.sendValues(phase, itemEvent);
        }

        public void onSnapshotEnd(int phase, PushEvent eosEvent) {
          pushManager.notifySnapshotEnd(phase, eosEvent);
        }

        public void onUpdatesLost(int phase, PushEvent lostUpdatesEvent) {
          pushManager.notifyUpdatesLost(phase, lostUpdatesEvent);
        }

        public void onDelete(int phase, Item[] items) {
          pushManager.notifyDelete(phase, items);
        }

        // Byte counts bypass the phase check and the connManager lock.
        public void onNewBytes(long newBytes) {
          bwMonitor.addBytes(newBytes);
        }

        public void onActivityWarning(int phase, boolean warningOn) {
          // Holds the same lock PushStateManager uses, so status callbacks never interleave with
          // subscription work. Warnings from a stale phase are ignored.
          synchronized (connManager) {
            if (connManager.checkPhase(phase)) {
              try {
                // When the warning is withdrawn, the status reported is the current mode, polling
                // or streaming.
                if (warningOn) {
                  statusListener.onStalled();
                } else {
                  if (connManager.isPolling()) {
                    statusListener.onPolling();
                  } else {
                    statusListener.onStreaming();
                  }
                }
              } catch (Throwable cause) {
                // covered the case that the listener methods throws an exception
              }
            }
          }
        }

        // End and failure notices go to the strategy manager with their phase, without a check
        // here.
        public void onPushEnd(int phase, int cause) {
          strategyManager.onPushEnd(phase, cause);
        }

        public void onPushFailure(int phase, PushException exc) {
          strategyManager.onPushFailure(phase, exc);
        }
      };

    // The handler is built first because the managers and the bandwidth monitor all take it. The
    // listener above reads the fields only when its methods run.
    ConnectionHandler connHand = new ConnectionHandler(pushListener, info.connectionTimeoutMillis);
    connManager = new ConnectionStateManager(connHand, statusListener);
    ItemsManager itemsManager = new ItemsManager(connHand);
    pushManager = new PushStateManager(connManager, itemsManager);
    bwMonitor = new BWMonitor(info.bwMonitorTimeoutMillis, connHand);

    strategyManager = new ConnectionStrategyManager(this, info, errorListener, connManager);
  }

  /**
   * Opens a physical push connection toward an Soldanor Server.
   * If the call succeeds, the operation can be then retrieved through
   * the isPushing() method.
   *
   * @param    info informations related to the server to use to handle the
   *           push.
   */
  public void startPushConnection(ConnectionInfo info) throws PushException {
    // The monitor is ensured on every attempt, including attempts that then fail.
    bwMonitor.ensureRunning();

    try{
      internalStartPushConnection(info);
    } catch (ConnectException e) {
      // Let the strategy manager handle the failure.
      strategyManager.onConnectionFailure(e, info);     
    }
  }
  
  void internalStartPushConnection(ConnectionInfo info) throws ConnectException {
    // Records whether a new connection was opened and suspends the transactions meanwhile.
    class MyConnectionListener implements ConnectionStateManager.ConnectionListener {
      public boolean newConnection = false;
      public PushStateManager.TransStatus transPending = null;
      public void onNewConnection() {
        newConnection = true;
        // Open transactions are taken out only when a new connection is actually opened during
        // connect.
        transPending = pushManager.suspendTrans();
      }
    };
    MyConnectionListener listener = new MyConnectionListener();

    synchronized (connManager) {
      // When the new info cannot reuse the current connection, the connection is stopped first.
      // The lock is reentrant, so the nested synchronized block in stopPushConnection is allowed.
      if (! connManager.allowsConnection(info)) {
        stopPushConnection();
      }
      connManager.connect(info, listener);

      // Order matters here. Subscriptions are redone while the level is zero, so the redo is
      // flushed by its own transaction. Only then are the caller's open transactions restored.
      if (listener.newConnection) {
        // Redo the subscriptions on the new connection.
        pushManager.notifyNewConnection();
        // Now, restore the suspended transactions.
        listener.transPending.resumeTrans();
      }
    }
  }

  /**
   * Interrupts any physical push connection toward an Soldanor Server.
   */
  public void stopPushConnection() {
    synchronized (connManager) {
      // Suspending before disconnecting flushes queued work and zeroes the level. Since leaveTrans
      // restores nothing, the caller's later endTran calls find level zero and are ignored.
      PushStateManager.TransStatus transStatus = pushManager.suspendTrans();
      connManager.disconnect();
      pushManager.notifyNewDisconnection();
      transStatus.leaveTrans();
    }
  }

  /**
   * Closes any push connection toward an Soldanor Server
   * and removes all the subscriptions.
   */
  public void clearConnection() {
    synchronized (connManager) {
      // Same suspend, disconnect and leave sequence as stopPushConnection, but the items are
      // removed instead of being reset.
      PushStateManager.TransStatus transStatus = pushManager.suspendTrans();
      connManager.disconnect();
      pushManager.clearItems();
      transStatus.leaveTrans();
    }
  }

  /**
   * Checks whether the Push connection is open or not.
   */
  public boolean isPushing() {
    synchronized (connManager) {
      return connManager.isConnected();
    }
  }

  /**
   * Request of new constraints to be used for the physical connection.
   *
   * @param    constraints constraints to be used for the physical
   *           connection toward the server.
   */
  public void setConnectionConstraints(ConnectionConstraints constraints) {
    connManager.changeConnectionConstraints(constraints);
  }

  /**
   * Returns a copy of the current constraints set for the physical connection.
   * If there is no current connection information, null is returned.
   *
   * @return   the current constraints.
   */
  public ConnectionConstraints getConnectionConstraints() {
    ConnectionInfo currConnInfo = connManager.getCurrConnInfo();
    // A clone is returned so callers cannot change the stored constraints. The cast is needed
    // because clone returns Object.
    return currConnInfo != null ? (ConnectionConstraints) currConnInfo.constraints.clone() : null;
  }

  /**
   * Subscribes to bandwidth change events.
   */
  public void subscribeBandwidth(BandwidthListener bwListener) {
    bwMonitor.addListener(bwListener);
  }

  /**
   * Unsubscribes to the bandwidth events.
   */
  public void unsubscribeBandwidth(BandwidthListener bwListener) {
    bwMonitor.removeListener(bwListener);
  }

  /**
   * Starts a transaction for subscribing to and for managing a set
   * of items. Transactions help in writing a group of remote calls
   * as a single request. Transactions can be nested; the subscription
   * work is done when the last open transaction is closed through endTran().
   */
  public void startTran() {
    pushManager.startTran();
  }

  /**
   * Closes a transaction previously opened through startTran().
   * When the last open transaction is closed, all the operations
   * registered so far are elaborated.
   */
  public void endTran() {
    pushManager.endTran();
  }

  /**
   * Subscribes to update events for an item on an Soldanor Server.
   *
   * @param   itemListener       the listener that will receive the events from the item.
   * @param   item               the item to be subscribed.
   * @param   schema             the names of the fields to receive updates from.
   */
  public void subscribeItem(UpdateListener itemListener, Item item, String[] schema) {
    // A single item is wrapped in an array and goes through the same batched path as
    // subscribeItems.
    pushManager.addItems(itemListener, new Item[] {item}, schema);
  }

  /**
   * Unsubscribes the listener from updates of an item from an Soldanor Server.
   *
   * @param   itemListener       the listener that will no more receive the events from the item.
   * @param   item               the item to be unsubscribed.
   * @param   schema             the names of the fields to be excluded from updates
   *                             received on the item.
   */
  public void unsubscribeItem(UpdateListener itemListener, Item item, String[] schema) {
    pushManager.removeItems(itemListener, new Item[] {item}, schema);
  }

  /**
   * Subscribes to update events for selected items on an Soldanor Server.
   *
   * @param   itemListener       the listener that will receive the events from the items.
   * @param   items              the items to be subscribed.
   * @param   schema             the names of the fields to receive updates from.
   */
  public void subscribeItems(UpdateListener itemListener, Item[] items, String[] schema) {
    pushManager.addItems(itemListener, items, schema);
  }

  /**
   * Unsubscribes the listener from updates of a group of items from an Soldanor Server.
   *
   * @param   itemListener       the listener that will no more receive the events from the items.
   * @param   items              the items to be unsubscribed.
   * @param   schema             the names of the fields to be excluded from updates
   *                             received on the items.
   */
  public void unsubscribeItems(UpdateListener itemListener, Item[] items, String[] schema) {
    pushManager.removeItems(itemListener, items, schema);
  }
}
