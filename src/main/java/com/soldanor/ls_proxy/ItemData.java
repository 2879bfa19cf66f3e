/*
 * Keeps, for one item, the listeners and their fields, the schema that turns Server events into
 * listener events, and the flags that track its subscription. The session calls prepareForSubscr,
 * doneSubscr, confirmFields and confirmSubscr in that order around each request, and clearSubscr
 * when the connection is lost. Events come in through update and endOfSnapshot and go out through
 * the send methods. Each send method calls the listeners from a copied array and ignores whatever
 * a listener throws, so one listener cannot stop the others.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

/**
 * The state of one item: its listeners with their fields, its schema (wanted and subscribed
 * fields and their values), the state and key of its subscription, and how far its listeners
 * are in the snapshot. A subscription change goes through prepareForSubscr, doneSubscr (sent),
 * confirmFields (answered) and confirmSubscr. All calls come under the connection state lock.
 */
class ItemData {

  private final Item item;

  private final SchemaData schema;

  /**
   * UpdateListener -> ListenerData.
   */
  private final MiniMap listeners = new MiniMap();

  /**
   * Reset to null by clearSubscr; confirmFields uses a non-null key together with gotData to spot
   * a new subscription over an item whose events already flow.
   */
  private SubscribedTableKey subscrKey = null;

  /**
   * A subscription, with a key or not (failed, or without a connection), is in place.
   */
  private boolean active = false;

  /**
   * A request for the item has been sent and not yet answered.
   */
  private boolean changing = false;

  /**
   * Events of the item have reached its listeners.
   */
  private boolean gotData = false;

  /**
   * The listeners have been told the end of the snapshot.
   */
  private boolean snapshotEnded = false;

  /**
   * The item was subscribed anew while its events flowed; the next end of snapshot ends the
   * new snapshot only.
   */
  private boolean restarting = false;

  ItemData(Item item) {
    this.item = item;
    // Filtered COMMAND items keep their rows by key; unfiltered ones get no snapshot and pass
    // their updates on as they come.
    if (item.getMode() == "COMMAND" && !item.isUnfiltered()) {
      schema = new SchemaCommandMatchData();
    } else {
      schema = new SchemaData();
    }
  }

  Item getItem() {
    return item;
  }

  SchemaData getSchema() {
    return schema;
  }

  SubscribedTableKey getSubscrKey() {
    return subscrKey;
  }

  void setSubscrKey(SubscribedTableKey subscrKey) {
    this.subscrKey = subscrKey;
  }

  boolean isActive() {
    return active;
  }

  boolean isChanging() {
    return changing;
  }

  /**
   * Whether the subscription can be redone while events flow: a MERGE snapshot only refreshes
   * the values, a restartable schema reconciles it with its state; other items would repeat or
   * lose events.
   */
  private boolean canChange() {
    // The mode is tested with == against the literal that Item keeps.
    return item.getMode() == "MERGE" || schema.canRestart();
  }

  /**
   * Tells whether a listener can join for the fields: 0, yes; 1, yes, and the data so far is to
   * be sent to it; 3 or 4, no, because they extend a subscription that cannot be redone, being
   * requested (3) or in place (4).
   */
  int checkAddListener(String[] fields) {
    // Refusal needs both an item that cannot be redone and fields outside the requested ones;
    // while nothing is requested, lacks is false and any fields are accepted. For example, a
    // DISTINCT item requested with {a,b} and asked for {c} gives 4 if active and 3 while only
    // requested.
    if (!canChange() && schema.lacks(fields)) {
      return active ? 4 : 3;
    }
    // Gives 1 once any event has reached listeners, so a late listener is sent the data so far
    // through sendSnapshot.
    return gotData ? 1 : 0;
  }

  void addListener(UpdateListener listener, String[] fields) throws RequestException {
    // A listener asking again reuses its entry, and the new fields are added to it.
    ListenerData data = (ListenerData) listeners.get(listener);
    if (data == null) {
      data = new ListenerData(listener);
      listeners.put(listener, data);
    }
    // Counted first, as the schema may refuse the fields after taking them.
    data.addSchema(fields);
    schema.addListenerToFields(listener, fields);
  }

  void removeListener(UpdateListener listener, String[] fields) throws RequestException {
    ListenerData data = (ListenerData) listeners.get(listener);
    if (data == null) {
      // A listener that was never added cannot be removed; nothing changes.
      throw new RequestException(RequestException.LISTENER_NOT_FOUND);
    }
    RequestException error = null;
    try {
      schema.removeListenerFromFields(listener, fields);
    } catch (RequestException e) {
      // Only a missing required field is found after the fields were removed.
      if (e.getErrorCode() != RequestException.REQUIRED_FIELD_MISSING) {
        throw e;
      }
      error = e;
    }
    // Reached even after a missing required field, so the listener's record matches the fields
    // already taken out of the schema; the error is thrown only afterwards.
    data.removeSchema(fields);
    if (!data.isActive()) {
      // Dropping the entry once the listener wants nothing lets isEmpty become true.
      listeners.remove(listener);
    }
    if (error != null) {
      throw error;
    }
  }

  /**
   * Whether the item has neither listeners nor a subscription.
   */
  boolean isEmpty() {
    // Both must hold: an active subscription keeps the item even with no listeners, until a
    // request removes it.
    return !active && listeners.values().isEmpty();
  }

  /**
   * Whether the subscription in place, if any, is the one the wanted fields need.
   */
  boolean isSynched() {
    // With no wanted fields, the item is synched only when no subscription is in place.
    if (!schema.needsSubscr()) {
      return !active;
    }
    // An exact match is needed only if the subscription can be redone and fields can be dropped;
    // otherwise extra pushing fields are accepted. For example, with pushing {a,b} and wanted {a},
    // a DISTINCT item is synched and a MERGE item is not.
    return active && schema.isPushing(canChange() && schema.canExtract());
  }

  void prepareForSubscr() {
    schema.prepare();
  }

  void doneSubscr() {
    changing = true;
  }

  /**
   * The request is answered (the key is already set): a subscription or, with no fields, a
   * deletion.
   */
  void confirmFields() {
    // An answer with no fields confirms a deletion and leaves active false.
    active = schema.confirm();
    // A key plus data already delivered means this answer starts a new subscription over a flowing
    // item, so the next end of snapshot is treated as a restart.
    if (active && subscrKey != null && gotData) {
      restarting = true;
      // A restartable schema reconciles its own state; MERGE needs nothing, as its snapshot only
      // refreshes values; every other item warns its listeners that the flow restarted.
      if (schema.canRestart()) {
        try {
          schema.onRestart(item);
        } catch (PushException e) {
          sendError(e);
        }
      } else if (!canChange()) {
        sendError(new PushException(new PushUpdateException(PushUpdateException.EVENTS_FLOW_RESTARTED)));
      }
    }
  }

  void confirmSubscr() {
    changing = false;
  }

  /**
   * The subscription is gone, with its connection; the values stay for the next one.
   */
  void clearSubscr() {
    // Flags and key are reset so the next connection subscribes from scratch; gotData and
    // snapshotEnded stay, so late listeners still get the kept values.
    active = false;
    changing = false;
    subscrKey = null;
    schema.clear();
  }

  UpdateEvent[] update(PushEvent event) {
    // Set before the schema runs, so even an event that fails counts as data for listeners joining
    // later.
    gotData = true;
    try {
      return schema.update(item, event);
    } catch (PushException e) {
      sendError(e);
      // A schema failure reaches the listeners as an exception, and the event yields nothing.
      return SchemaData.noEvents;
    }
  }

  /**
   * Tells the listeners the end of the snapshot, unless it ends a new snapshot after they had
   * theirs.
   *
   * @return the events the end brings.
   */
  UpdateEvent[] endOfSnapshot() {
    gotData = true;
    UpdateEvent[] events;
    try {
      events = schema.endOfSnapshot(item);
    } catch (PushException e) {
      sendError(e);
      events = SchemaData.noEvents;
    }
    // The listeners hear of the first end of snapshot always, and after a restart only if they had
    // not heard of one before. For example, when restarting with snapshotEnded true, no call is
    // made.
    if (!restarting || !snapshotEnded) {
      snapshotEnded = true;
      UpdateListener[] targets = getListeners();
      for (int i = 0; i < targets.length; i++) {
        try {
          targets[i].onSnapshotEnd(item);
        } catch (Throwable cause) {
          // covered the case that the listener methods throws an exception
        }
      }
    }
    // Cleared in every case, so only the first end after a restart is held back.
    restarting = false;
    return events;
  }

  /**
   * Sends the data so far to a listener joining late.
   */
  void sendSnapshot(UpdateListener listener) {
    // Taken before any call, so the schema's events reach the listener before the end-of-snapshot
    // notice.
    UpdateEvent[] events = schema.getSnapshot(item);
    try {
      for (int i = 0; i < events.length; i++) {
        listener.update(events[i]);
      }
      // The end is told only if the other listeners have already had it.
      if (snapshotEnded) {
        listener.onSnapshotEnd(item);
      }
    } catch (Throwable cause) {
      // covered the case that the listener methods throws an exception
    }
  }

  void sendEvent(UpdateEvent event) {
    UpdateListener[] targets = getListeners();
    for (int i = 0; i < targets.length; i++) {
      try {
        targets[i].update(event);
      } catch (Throwable cause) {
        // covered the case that the listener methods throws an exception
      }
    }
  }

  void sendLostUpdatesError(int lostUpdates) {
    UpdateListener[] targets = getListeners();
    for (int i = 0; i < targets.length; i++) {
      try {
        targets[i].onLostUpdates(item, lostUpdates);
      } catch (Throwable cause) {
        // covered the case that the listener methods throws an exception
      }
    }
  }

  void sendError(PushException e) {
    UpdateListener[] targets = getListeners();
    for (int i = 0; i < targets.length; i++) {
      try {
        targets[i].onException(item, e);
      } catch (Throwable cause) {
        // covered the case that the listener methods throws an exception
      }
    }
  }

  /**
   * A copy, so that listeners may subscribe and unsubscribe while being called.
   */
  private UpdateListener[] getListeners() {
    Object[] data = listeners.values().toArray();
    UpdateListener[] result = new UpdateListener[data.length];
    for (int i = 0; i < data.length; i++) {
      result[i] = ((ListenerData) data[i]).getListener();
    }
    return result;
  }
}
