package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that provides a methods to listen for updates on items.
 * It keeps the items information in order to reduce the subscriptions
 * sent on the connection.
 */
class ItemsManager {

  /**
   * One logger for all item state changes; most messages are guarded by level checks so their
   * strings are only built when enabled.
   */
  private static Logger stateLogger = Logger.getLogger("com.soldanor.ls_proxy.state");

  /**
   * Manages the items to be subscribed.
   */
  private final ResubscrManager resubscrManager;

  /**
   * The transactions balance.
   */
  private int tranLevel = 0;

  /**
   * A cache containing informations on the items.
   */
  private final HashMap cache = new HashMap();

  /**
   * Builds an Object.
   *
   * @param   subscrHandler  the connection where to send subscriptions.
   */
  ItemsManager(ConnectionHandler subscrHandler) {
    // Subscription work is registered with resubscrManager per item and only sent to the
    // connection handler by doSubscr.
    resubscrManager = new ResubscrManager(subscrHandler);
  }

  /**
   * Adds a listener for a set of fields of an item.
   *
   * @param   itemListener      the listener that will receive the events from this subscription.
   * @param   item              the item to be subscribed.
   * @param   schema            the names of the fields to be included in every update 
   *                            received on the item.
   */
  void addListener(UpdateListener itemListener, Item item, String[] schema) {
    // Get current subscribe infos on the item.
    ItemData itemData = (ItemData) cache.get(item);

    if (itemData == null) {
      if (stateLogger.isLoggable(Level.FINE)) {
        stateLogger.fine("Adding " + item.toFullString() + " with fields " + Arrays.asList(schema));
      }

      itemData = new ItemData(item);

      // Cache the subscribe infos of the item.
      cache.put(item, itemData);
    }
    else {
      if (stateLogger.isLoggable(Level.FINE)) {
        stateLogger.fine("Adding to " + item.toFullString() + "; new fields " + Arrays.asList(schema));
      }
    }

    // Now, check whether the fields are to be subscribe or are already available.
    int inters = itemData.checkAddListener(schema);

    // Codes 3 and 4 both reject the requested fields. The error goes to this listener only, and
    // the method returns before the listener is registered or any subscription work is scheduled.
    if (inters == 4) {
      stateLogger.severe("Fields " + Arrays.asList(schema) + " could not be added to " + item.toFullString() + " - A different item should be used.");

      // Notify the invalid subscription.
      RequestException error = new RequestException(RequestException.EXTENSION_NOT_ALLOWED);
      // Listener exceptions are swallowed so one listener cannot break the caller's loop over
      // items while a transaction is open.
      try {
        itemListener.onException(item, error);
      } catch (Throwable cause) {
        // covered the case that the listener methods throws an exception
      }
      return;
    }

    if (inters == 3) {
      stateLogger.severe("Fields " + Arrays.asList(schema) + " could not be added to " + item.toFullString() + " - A different item should be used.");

      // Notify the invalid subscription.
      RequestException error = new RequestException(RequestException.EXTENSION_NOT_ALLOWED);
      try {
        itemListener.onException(item, error);
      } catch (Throwable cause) {
        // covered the case that the listener methods throws an exception
      }
      return;
    }

    // A failure here is reported to the listener, but checkItem below still runs, so the item's
    // pending work is registered anyway.
    try {
      // Add the new fields to the subscription.
      itemData.addListener(itemListener, schema);
    }
    catch (RequestException e) {
      stateLogger.severe("Unexpected error while adding fields for " + item.toFullString() + "; Item state may be inconsistent");
      try {
        itemListener.onException(item, e);
      } catch (Throwable cause) {
        // covered the case that the listener methods throws an exception
      }
    }

    // Signal a need for subscription work.
    resubscrManager.checkItem(itemData);

    // Check whether one or more fields were already available.
    if (inters == 1) {
      // Reached only when checkAddListener returned 1, meaning some fields are already available.
      // The cached values go straight to the new listener, after the subscription work has been
      // registered.
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Sending internal snapshot data for " + item.toFullString());
      }

      // Immediately send the available data.
      itemData.sendSnapshot(itemListener);
    }
  }

  /**
   * Removes a listener from a set of fields of an item.
   *
   * @param   itemListener      the listener that will no more receive the events from this subscription.
   * @param   item              the item to be unsubscribed.
   * @param   schema            the names of the fields to be excluded from updates 
   *                            received on the item.
   */
  void removeListener(UpdateListener itemListener, Item item, String[] schema) {
    // Get current subscribe infos on the item.
    ItemData itemData = (ItemData) cache.get(item);

    // Removing from an item that is not cached is reported as RequestException(ITEM_NOT_FOUND),
    // and no subscription work is scheduled.
    if (itemData == null) {
      // Notify the invalid unsubscription.
      RequestException e = new RequestException(RequestException.ITEM_NOT_FOUND);
      try {
        itemListener.onException(item, e);
      } catch (Throwable cause) {
        // covered the case that the listener methods throws an exception
      }

      return;
    }

    // As in addListener, a failure is reported but checkItem still runs afterwards.
    try {
      // Filter out removed fields from the subscription.
      if (stateLogger.isLoggable(Level.FINE)) {
        stateLogger.fine("Removing fields " + Arrays.asList(schema) + " from " + item.toFullString());
      }

      itemData.removeListener(itemListener, schema);
    }
    catch (RequestException e) {
      stateLogger.severe("Unexpected error while removing fields for " + item.toFullString() + "; Item state may be inconsistent");
      try {
        itemListener.onException(item, e);
      } catch (Throwable cause) {
        // covered the case that the listener methods throws an exception
      }
    }

    // Signal a need for subscription work.
    resubscrManager.checkItem(itemData);

    // The new subscribe commands are sent in the endTran() method.
  }

  /**
   * Starts a transaction; subscription work is deferred until
   * the last active transaction is completed.
   */
  void startTran() {
    if (tranLevel == 0) {
      // no preprocessing before inserting the first request
    }

    // Transaction are numbered.
    tranLevel++;

    stateLogger.finer("Starting transaction; " + tranLevel + " active transactions");
  }

  /**
   * Completes a transaction; when the last active transaction is
   * completed, the pending subscriptions are executed.
   */
  void endTran() {
    // An endTran without a matching startTran is ignored, so the level never goes below zero.
    if (tranLevel == 0) {
      // Avoid this!
      return;
    }

    tranLevel--;

    // Only the outermost transaction sends requests. For example, after two startTran calls the
    // first endTran only logs, and the second calls doSubscr once for all the queued work.
    if (tranLevel == 0) {
      stateLogger.finer("Completing last active transaction");

      // Make a single subscribe request.
      resubscrManager.doSubscr();
    }
    else {
      stateLogger.finer("Completing transaction; " + tranLevel + " active transactions");
    }
  }

  /**
   * Restores a set of transactions at once
   * (needed when the tran level is known in advance).
   */
  void startTrans(int trans) {
    if (tranLevel == 0) {
      // no preprocessing before inserting the transactions
    }

    // Transaction are numbered.
    tranLevel += trans;

    // Restoring sends nothing. The queued work runs when endTran brings the level back to zero.
    stateLogger.finer("Restoring " + trans + " transactions; " + tranLevel + " active transactions");
  }

  /**
   * Completes all active transactions, and returns the number of
   * transactions that were active (needed when the tran level is passed to another object).
   */
  int endTrans() {
    int trans;

    // Returns the open level and zeroes it. For example, with 2 open it returns 2 and calls
    // doSubscr once, and startTrans(2) can later restore them. With none open, nothing is sent.
    if (tranLevel == 0) {
      trans = 0;
    }
    else {
      trans = tranLevel;
      tranLevel = 0;

      stateLogger.finer("Completing all active transactions");

      // Now perform pending requests.
      resubscrManager.doSubscr();
    }
    return trans;
  }

  /**
   * Provides notification of a subscription confirmation.
   * The request confirmation is forwarded to the suitable item.
   *
   * @param   item          the name of the item.
   * @param   subscrKey     the key of the subscription; may be null.
   */
  void onSnapshot(Item item, SubscribedTableKey subscrKey) {
    // Get current subscribe infos on the item.
    ItemData itemData = (ItemData) cache.get(item);

    // Confirmations for items no longer cached are dropped, for instance after onConfirm or
    // clearSubscriptions removed them.
    if (itemData == null) {
      // Outdated confirmation (ingnored).
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got out of date subscription confirmation for " + item.toFullString());
      }
      return;
    }

    // So this message is an adding confirmation.
    if (stateLogger.isLoggable(Level.FINEST)) {
      stateLogger.finest("Got subscription confirmation for " + item.toFullString());
    }

    // Save the subscription key.
    itemData.setSubscrKey(subscrKey);

    // Tell the item that the request was accepted.
    itemData.confirmFields();
  }

  /**
   * Provides notification of transaction completion.
   * Pending changes on the item are checked and the item is removed
   * if no more fields are requested.
   *
   * @param   item          the name of the item.
   */
  void onConfirm(Item item) {
    // Get current subscribe infos on the item.
    ItemData itemData = (ItemData) cache.get(item);

    if (itemData == null) {
      // Outdated confirmation (ingnored).
      return;
    }

    if (stateLogger.isLoggable(Level.FINEST)) {
      stateLogger.finest("Checking pending changes for " + item.toFullString());
    }

    // Pending changes are applied before the emptiness test, so an item whose last fields were
    // just removed is dropped here.
    itemData.confirmSubscr();

    // Empty items leave both resubscrManager and the cache. Any later event for them is treated as
    // out of date.
    if (itemData.isEmpty()) {
      // There are no more fields to listen to for this item; so
      // clear the item out of the subscription map.
      resubscrManager.removeItem(itemData);
      cache.remove(item);
    }
    else {
      // Restore pending fields.
      resubscrManager.checkItem(itemData);
    }
  }

  /**
   * Provides notification of a group of new updates on an item.
   * The updates are forwarded to the item listeners.
   *
   * @param   itemEvent       the event carrying the new values.
   */
  void onValues(PushEvent itemEvent) {
    ItemData itemData = (ItemData) cache.get(itemEvent.getItem());

    boolean outofdate = true;
    if (itemData != null) {
      SubscribedTableKey eventKey = itemEvent.getSubscrKey();
      // Keys are compared by identity, so events from an earlier subscription of the same item are
      // discarded. A null event key matches only an item whose key is also null.
      if (eventKey == itemData.getSubscrKey()) {
        outofdate = false;

        if (stateLogger.isLoggable(Level.FINEST)) {
          stateLogger.finest("Got a new update for " + itemEvent.getItem().toFullString());
        }

        // Forward the update to the listeners.
        UpdateEvent[] newEvents = itemData.update(itemEvent);

        // All events are built from the update first, then delivered in order.
        for (int i=0; i<newEvents.length; i++) {
          itemData.sendEvent(newEvents[i]);
        }
      }
    }

    if (outofdate) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date update for " + itemEvent.getItem().toFullString());
      }
    }
  }

  /**
   * Provides notification of the start of a realtime update
   * after a snapshot.
   *
   * @param   eosEvent        the end of snapshot event.
   */
  void onSnapshotEnd(PushEvent eosEvent) {
    ItemData itemData = (ItemData) cache.get(eosEvent.getItem());

    boolean outofdate = true;
    if (itemData != null) {
      SubscribedTableKey eventKey = eosEvent.getSubscrKey();
      if (eventKey == itemData.getSubscrKey()) {
        outofdate = false;

        if (stateLogger.isLoggable(Level.FINEST)) {
          stateLogger.finest("Got an end of snapshot marker for " + eosEvent.getItem().toFullString());
        }

        // Forward the resulting events to the listeners.
        UpdateEvent[] newEvents = itemData.endOfSnapshot();

        for (int i=0; i<newEvents.length; i++) {
          itemData.sendEvent(newEvents[i]);
        }
      }
    }

    if (outofdate) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date end of snapshot marker for " + eosEvent.getItem().toFullString());
      }
    }
  }

  /**
   * Notification for the overflow of updates buffer. This signal means
   * that some updates have been missed.
   *
   * @param    lostUpdatesEvent is the event containing all the necessary
   *           informations.
   */
  void onUpdatesLost(PushEvent lostUpdatesEvent) {
    ItemData itemData = (ItemData) cache.get(lostUpdatesEvent.getItem());

    boolean outofdate = true;
    if (itemData != null) {
      SubscribedTableKey eventKey = lostUpdatesEvent.getSubscrKey();
      if (eventKey == itemData.getSubscrKey()) {
        outofdate = false;

        // Lost updates are always logged as severe, unlike the per-update messages.
        stateLogger.severe("Got an update lost alert for " + lostUpdatesEvent.getItem().toFullString());

        itemData.sendLostUpdatesError(lostUpdatesEvent.getLostUpdates());
      }
    }

    if (outofdate) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date update lost alert for " + lostUpdatesEvent.getItem().toFullString());
      }
    }
  }

  /**
   * Provides notification of the failure of a subscription request.
   *
   * @param   item          the name of the item whose subscription failed.
   * @param   e             a PushException exception that occurred on
   *                        the push connection.
   */
  void onSubscrError(Item item, PushException e) {
    // Get current subscribe infos on the item.
    ItemData itemData = (ItemData) cache.get(item);

    if (itemData == null) {
      // Outdated messafe (ingnored).
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date subscription error alert for " + item.toFullString());
      }
      return;
    }

    // The key is cleared below, so later events carrying the old key fail the identity checks in
    // onValues, onSnapshotEnd, onUpdatesLost and onPushError.
    stateLogger.severe("Subscription error for " + item.toFullString());
    // The full stack trace is logged only at FINER.
    stateLogger.log(Level.FINER, "Subscription error for " + item.toFullString(), e);

    // Remove the subscription key.
    itemData.setSubscrKey(null);

    // Send the error to the item subscriptions.
    itemData.sendError(e);
  }

  /**
   * Method called when an exception has been received for a subscribed item.
   * The exception applies to the defined item and no others.
   *
   * @param   item            the name of the item.
   * @param   subscrKey       the key of the subscription the error refers to.
   * @param   e               the exception received.
   */
  void onPushError(Item item, Object subscrKey, PushException e) {
    ItemData itemData = (ItemData) cache.get(item);
    boolean outofdate = true;

    // The key is taken as Object here, but the same identity rule as onValues applies.
    if (itemData != null && subscrKey == itemData.getSubscrKey()) {
      outofdate = false;

      stateLogger.severe("Push error for " + item.toFullString());
      stateLogger.log(Level.FINER, "Push error for " + item.toFullString(), e);

      itemData.sendError(e);
    }

    if (outofdate) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date push error alert for " + item.toFullString());
      }
    }
  }

  /**
   * Forces a reset of all current subscription commands, in order to
   * prepare new ones.
   */
  void redoSubscriptions() {
    stateLogger.fine("Reviewing all subscriptions");

    // Every cached item is reset and rescheduled. Callers wrap this in a transaction so all items
    // go out in one doSubscr.
    Iterator items = cache.values().iterator();

    while (items.hasNext()) {
      ItemData itemData = (ItemData) items.next();

      // Remove all previous subscription.
      itemData.clearSubscr();

      // Signal a need for subscription work.
      resubscrManager.checkItem(itemData);
    }
  }

  /**
   * Removes all the items.
   */
  void clearSubscriptions() {
    stateLogger.fine("Removing all subscriptions");
    // Only the cache is emptied. Later confirmations and events for these items are then ignored
    // as out of date.
    cache.clear();
  }
}
