package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.FastItemsListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;
import com.soldanor.ls_client.SubscrException;
import com.soldanor.ls_client.SubscribedTableKey;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Performs subscription, unsubscription and constraints requests towards the
 * PushServer asynchronously, each on its own thread, possibly enclosed into a
 * batch operation.
 * 
 * Each SubscrHandler instance is bound to the phase given to the constructor,
 * which is passed along with every event forwarded to the PushListener.
 * When no LSClient is available, subscriptions and deletions are only notified
 * to the PushListener.
 */

class SubscrHandler {
    static private Logger subscrLogger= Logger.getLogger("com.soldanor.ls_proxy.subscriptions");

    /**
     * Pending constraints in request order, guarded by the list's own lock. Each doConstrain call
     * adds exactly one entry and starts exactly one thread that removes one entry, so a worker
     * never finds the list empty.
     */
    private final LinkedList constrainRequests= new LinkedList();
    /**
     * Lets only one worker apply constraints at a time. Workers may start in any order, so each
     * one applies the earliest queued entry rather than its own, and constraints reach the server
     * in the order they were requested.
     */
    private final Object   constrainMutex= new Object();

    private final int           phase;
    private final LSClient pushServerClient;
    private final PushListener eventsListener;

    /**
     * Constructor
     * 
     * @param phase the phase reported with the notification events.
     * @param pushServerClient an LSClient instance, or null if not connected.
     * @param listener an object to receive the notification events.
     */
    SubscrHandler(int phase, LSClient pushServerClient, PushListener listener) {
      this.phase=phase;
      this.pushServerClient= pushServerClient;
      this.eventsListener= listener;
    }

    /**
     * Verifies whether a client for the PushService Server is available.
     * 
     * @return true if a client for the PushService Server is available; false otherwise.
     */
    private boolean isConnected() {
      return pushServerClient != null;
    }
    
    /**
     * Declares a subscription batch operation.
     */
    void prepareBatch() {
      if (isConnected()) {
        subscrLogger.finer("Preparing for a requests batch");
        // Reserves one batch slot, which completeBatch releases with unbatchRequest.
        declareBatch();
      }
    }
    
    /**
     * Completes any subscription batch operation.
     */
    void completeBatch() {
      if (isConnected()) {
        subscrLogger.finer("Completing a requests batch");
        pushServerClient.unbatchRequest();
      }
    }

    /**
     * Declares a batch for one more request.
     */
    private void declareBatch( ) {
      try {
        // Runs on the caller's thread, before the worker starts, so the slot is counted in the
        // current batch whatever order the worker threads run in.
        pushServerClient.batchRequests(1);
      } catch (SubscrException e) {
        // A closed connection is only logged; the request itself still goes ahead on its worker
        // thread.
        subscrLogger.finer("Connection closed while batching a request");
      }
    }
        
    /**
     * Sends an asynchronous subscription request to the PushService Server.
     * If no client is available, the subscription is only notified to the
     * listener, without any table key.
     *   
     * @param items the list of Items to use. 
     * @param fields the list of field names to issue the subscription on. 
     */
    void doSubscr(final Item[] items, final String[] fields) {
      // Note: accessing 'pushServerClient' without synchronization,
      //       because once non-null it shouldn't change anymore. We are sure
      //       that we read a previously written value in this and following
      //       code by reading 'pushServerClient' in the following expression.
      //       If this will change, a synchronization block will be needed here.
      final SubscriptionInfo info= new SubscriptionInfo(items,fields);
      if (isConnected()) {
        declareBatch();
        ServerThread tmpThread= new ServerThread() {
          public void run() {
            if (subscrLogger.isLoggable(Level.FINE))
              subscrLogger.fine("subscribing " + info.toFullString());
            subscr(info);
          }
        };
        tmpThread.start();
      } else {
        // With no client, the listener still gets onSubscr on a separate thread, as in the
        // connected case, but with null table keys.
        ServerThread tmpThread= new ServerThread() {
          public void run() {
            ask(info);              
          }
        };
        tmpThread.start();
      }
    }

    /*
     * Asynchronously replaces the subscription of the given items: a new subscription
     * is issued and then the old tables are unsubscribed.
     * 
     * @param items The array of items whose subscription should be changed. These items
     *        will be used for notifications. 
     * @param oldTableKeys The SubscribedTableKey references of the current subscription
     *        of the above items; null entries stand for failed subscriptions.
     * @param fields The names of the fields to issue the subscription for.
     *
     * @throws TableKeyException if no client is available and some key is not null.
     */
    void doResubscr(final Item[] items, final SubscribedTableKey[] oldTableKeys, final String[] fields) throws TableKeyException {
      // Note: accessing 'pushServerClient' without synchronization,
      //       because once non-null it shouldn't change anymore. We are sure
      //       that we read a previously written value in this and following
      //       code by reading 'pushServerClient' in the following expression.
      //       If this will change, a synchronization block will be needed here.
      final SubscriptionInfo info= new SubscriptionInfo(items,fields);
      if (isConnected()) {
        declareBatch();
        ServerThread tmpThread= new ServerThread() {
          public void run() {
            // subscribe with the new settings first, then remove the old subscription
            if (subscrLogger.isLoggable(Level.FINE))
                subscrLogger.fine("changing subscription for " + info.toFullString());
            // The old tables are removed even when the new subscription failed, so the items can
            // end up with no subscription at all.
            subscr(info);
            SubscribedTableKey[] subscribedKeys = filterTableKeys(oldTableKeys);
            if (subscrLogger.isLoggable(Level.FINE)) {
              subscrLogger.fine("removing old subscription for " + info);
              // filterTableKeys returns the same array only when no key is null, so any other
              // result means some earlier subscription failed.
              if (subscribedKeys != oldTableKeys) {
                subscrLogger.fine("found items with failed subscription");
              }
            }
            // No onDelete here, because the items stay subscribed under the new tables.
            delete(items, subscribedKeys, false);
          }
        };
        tmpThread.start();
      } else {
        // Throws on the caller's thread before any worker starts. Without a client, no table can
        // have been subscribed, so only null keys are accepted.
        checkTableKeys(oldTableKeys);
        ServerThread tmpThread= new ServerThread() {
          public void run() {
            ask(info);
          }
        };
        tmpThread.start();
      }
    }
    
    /**
     * Unsubscription
     * 
     * @param items the Items to unsubscribe.
     * @param tableKeys the SubscribedTableKey references of the Items subscription.
     */
    void doDelete(final Item[] items, final SubscribedTableKey[] tableKeys) throws TableKeyException {
        /*
         * Request/Notify complete asyncronous unsubscription.
         */
        // Note: accessing 'pushServerClient' without synchronization,
        //       because once non-null it shouldn't change anymore. We are sure
        //       that we read a previously written value in this and following
        //       code by reading 'pushServerClient' in the following expression.
        //       If this will change, a synchronization block in needed here.
        if (isConnected()) { // delete client subscription
          declareBatch();
          ServerThread tmpThread= new ServerThread() {
            public void run() {
              SubscribedTableKey[] subscribedKeys = filterTableKeys(tableKeys);
              if (subscrLogger.isLoggable(Level.FINE)) {
                subscrLogger.fine("removing subscription for " + new SubscriptionInfo(items,null));
                if (subscribedKeys != tableKeys) {
                  subscrLogger.fine("found items with failed subscription");
                }
              }
              if (subscribedKeys == null) {
                // No unsubscription is made, so the batch slot declared for it is released.
                pushServerClient.unbatchRequest();
              }
              delete(items, subscribedKeys, true);
            }
          };
          tmpThread.start();
        } else { // send minimal notification of client unsubscription
          checkTableKeys(tableKeys);
          ServerThread tmpThread= new ServerThread() {
            public void run() {
              // With no client there is nothing to unsubscribe; only the onDelete notification is
              // sent.
              delete(items, null, true);                  
            }
            };
            tmpThread.start();
        }
    }
    
    /**
     * Adds an asynchronous constraints request to the PushService Server.
     * 
     * @param constraints the constraints for which the LS Client connection will be required.
     */
    void doConstrain(final ConnectionConstraints constraints) {
       // Note: accessing 'pushServerClient' without synchronization,
       //       because once non-null it shouldn't change anymore.
       if (isConnected()) {
        synchronized (constrainRequests) {
          // The entry is queued before the thread starts, so it is already present when some
          // worker removes it.
          constrainRequests.addLast(constraints);
        }
        ServerThread tmpThread= new ServerThread() {
          public void run() {
            synchronized (constrainMutex) {
              // retrieve the earliest ConnectionConstraints
              ConnectionConstraints nextConstraints = null;
              synchronized (constrainRequests) {
                nextConstraints = (ConnectionConstraints) constrainRequests.removeFirst();
              }
              if (subscrLogger.isLoggable(Level.FINE))
                subscrLogger.fine("applying constraints " + nextConstraints);
              constrain(nextConstraints);
            }              
          }
        };
        tmpThread.start();
      }
    }
    
    /**
     * Removes the null entries, which stand for failed subscriptions.
     * 
     * @param keys the keys to filter.
     * @return The effectively subscribed keys; the same array if none failed,
     *         null if all failed.
     */
    private SubscribedTableKey[] filterTableKeys(SubscribedTableKey[] keys) {
        // A null array passes through unchanged, and delete then skips the server call.
        if (keys == null) {
            return keys;
        }
        int failed = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null) {
                failed++;
            }
        }
        // An empty array also lands here and is returned as is.
        if (failed == 0) {
            return keys;
        } else if (failed == keys.length) {
            // When every key failed, null is returned, so delete sends no unsubscription request.
            // For example, [null, null] gives null.
            return null;
        } else {
            // subscribed items still exist
            SubscribedTableKey[] subscribedKeys =
                new SubscribedTableKey[keys.length - failed];
            int subscribed = 0;
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null) {
                    subscribedKeys[subscribed] = keys[i];
                    subscribed++;
                }
            }
            return subscribedKeys;
        }
    }
    
    /**
     * A null array, or an array of only null keys, passes; any non-null key is rejected.
     */
    private void checkTableKeys(SubscribedTableKey[] keys)
        throws TableKeyException {
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null) {
                    throw new TableKeyException("key not allowed");
                }
            }
        }
    }

    static class TableKeyException extends Exception {
        public TableKeyException(String msg) {
            super(msg);
        }
    }
    
    
    /**
     * Thread class used to perform the subscription, unsubscription and
     * constraints requests of this class asynchronously.
     */
    private abstract class ServerThread extends Thread {
    
      public ServerThread() {
        super("ServerThread");
      }
      
      protected void ask(SubscriptionInfo items) {
        // A null key array tells the listener that no table was subscribed.
        eventsListener.onSubscr(phase, items.getItems(), null);
      }
  
      protected void subscr(final SubscriptionInfo items) {
        int num= items.getItems().length;
        // Stays all null if subscribeItems throws. The listener callbacks read this array, so it
        // must be filled before any event is handled.
        final SubscribedTableKey[] tableKeys= new SubscribedTableKey[num];
  
        FastItemsListener listener= new FastItemsListener() {
          public synchronized void onUpdate(int itemPos, String[] values) {
            // itemPos is 1-based: position 1 is items[0].
            Item item= items.getItem(itemPos-1);
  
            PushEvent event=
              new PushEvent(item, values);
            event.setSubscrKey(tableKeys[itemPos-1]);
            event.setUnchangedSignal(UNCHANGED);
              
            if (subscrLogger.isLoggable(Level.FINEST))
              subscrLogger.finest("Received " + event);
            eventsListener.onValues(phase, event);
          }
          public synchronized void onSnapshotEnd(int itemPos) {
            Item item= items.getItem(itemPos-1);
  
            PushEvent event=
              new PushEvent(item);
            event.setSubscrKey(tableKeys[itemPos-1]);
  
            if (subscrLogger.isLoggable(Level.FINEST))
              subscrLogger.finest("Received end of snapshot marker for " + item);
            eventsListener.onSnapshotEnd(phase, event);
          }
          public synchronized void onRawUpdatesLost(int itemPos, int lostUpdates) {
            Item item= items.getItem(itemPos-1);

            PushEvent lostUpdatesEvent=
              new PushEvent(item, lostUpdates);
            lostUpdatesEvent.setSubscrKey(tableKeys[itemPos-1]);

            if (subscrLogger.isLoggable(Level.FINEST))
              subscrLogger.finest("Received lost update warning for " + item.toFullString());
            eventsListener.onUpdatesLost(phase, lostUpdatesEvent);
          }
          // This method is not synchronized; it takes the lock only while logging, to read the
          // items.
          public void onUnsubscr(int itemPos) {
            if (subscrLogger.isLoggable(Level.FINEST)) {
              synchronized (this) {
                subscrLogger.finest("Received unsubscription notify for " + items.getItem(itemPos-1).toFullString());
              }
            }
          }
        };
  
        // holding the listener lock keeps events from being handled before tableKeys is filled
        synchronized (listener) {
          PushException pushError= null;
          try {
              System.arraycopy(pushServerClient.subscribeItems(items.getInfo(), listener),
                  0, tableKeys, 0, num);
          } catch (SubscrException e) {
              subscrLogger.fine("Connection closed while trying a subscription");
          } catch (PushServerException e) {
            pushError= new PushException(e);
          } catch (PushUserException e) {
            pushError= new PushException(e);
          } catch (PushConnException e) {
            pushError= new PushException(e);
          }
          if (pushError == null) {
            subscrLogger.fine("Subscription request successful");
            // Still inside the listener lock, so updates for these items reach the listener only
            // after it has the table keys.
            eventsListener.onSubscr(phase, items.getItems(), tableKeys);
          } else {
            subscrLogger.log(Level.FINER, "Subscription request unsuccessful", pushError);
            eventsListener.onSubscrError(phase, items.getItems(), pushError);
          }
        }
      }
      
      /**
       * Unsubscription
       * 
       * @param items the Items to notify as deleted.
       * @param tableKeys the tables to unsubscribe, or null for none.
       * @param notify whether to notify the deletion to the listener.
       */
      protected void delete(Item[] items, SubscribedTableKey[] tableKeys, boolean notify) {
          if (tableKeys != null) {
              try {
                  pushServerClient.unsubscribeTables(tableKeys);
              } catch (SubscrException e) {
                  subscrLogger.fine("Connection closed while trying an unsubscription");
              } catch (PushServerException e) {
                  // If the batch unsubscription is rejected, each table is forced out separately.
                  // Each single failure is only logged and does not stop the loop.
                  subscrLogger.log(Level.FINER, "Unsubscription request unsuccessful; trying recovery", e);
                  // unsubscribe the tables one by one
                  for (int i = 0; i < tableKeys.length; i++) {
                      try {
                          pushServerClient.forceUnsubscribeTable(tableKeys[i]);
                      } catch (Exception ie) {
                          // give up
                          subscrLogger.log(Level.FINER, "Recovery attemp failed", ie);
                      }
                  }
              } catch (PushConnException e) {
                  // A connection error gets no retry; tables may stay subscribed on the server.
                  subscrLogger.log(Level.FINER, "Unsubscription request unsuccessful; possible garbage subscriptions left if the Server is still alive", e);
              }
          }
          // The deletion is notified whatever happened with the unsubscription.
          if (notify) {
              eventsListener.onDelete(phase, items);
          }
      }
      
      /**
       * Applies the specified constraints.
       * 
       * @param constraints the constraints for which an LS Client connection will be required.
       */
      void constrain(ConnectionConstraints constraints) {
        PushException pushError= null;
        try {
          // Failures are only logged and never forwarded to the listener.
          pushServerClient.changeConstraints(constraints);
        } catch (PushServerException e) {
          pushError= new PushException(e);
        } catch (PushConnException e) {
          pushError= new PushException(e);
        }
        if (pushError == null) {
          subscrLogger.fine("Constraints request successful");
        } else {
          subscrLogger.log(Level.FINER, "Constraints request unsuccessful", pushError);
        }
      }
    }
}
