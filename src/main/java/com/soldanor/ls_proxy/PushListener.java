package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

/**
 * Listener for the low level push events.
 */
interface PushListener {

  /**
   * Provides notification of the successful subscription of a set of
   * items.
   *
   * @param   items the subscribed items
   * @param   subscrKeys the keys of the subscriptions
   */
  void onSubscr(int phase, Item[] items, SubscribedTableKey[] subscrKeys);

  /**
   * Provides notification of the failure of a subscription request.
   *
   * @param   items       the names of the items whose subscription failed.
   * @param   e           the exception that occurred.
   */
  void onSubscrError(int phase, Item[] items, PushException e);

  /**
   * Provides notification of a group of new updates on an item.
   *
   * @param   itemEvent       the event carrying the new values.
   */
  void onValues(int phase, PushEvent itemEvent);

  /**
   * Provides notification of the start of a realtime update
   * after a snapshot.
   *
   * @param   eosEvent        the end of snapshot event.
   */
  void onSnapshotEnd(int phase, PushEvent eosEvent);

  /**
   * Notification for the overflow of updates buffer. This signal means
   * that some updates have been missed.
   *
   * @param    lostUpdatesEvent is the event containing all the necessary
   *           informations.
   */
  void onUpdatesLost(int phase, PushEvent lostUpdatesEvent);

  /**
   * Provides notification of the removal of a set of items.
   *
   * @param   items           the removed items.
   */
  void onDelete(int phase, Item[] items);

  /**
   * Notification that new bytes are received.
   *
   * @param    newBytesNumber number of new bytes received.
   */
  void onNewBytes(long newBytesNumber);

  /**
   * A signal sent to notify that the Server may not be responding.
   *
   * @param   warningOn true when the warning is raised; false when
   *                    the warning is retracted.
   */
  void onActivityWarning(int phase, boolean warningOn);

  /**
   * A signal sent to notify that push has ended.
   *
   * @param   cause the cause of the end.
   */
  void onPushEnd(int phase, int cause);

  /**
   * Event generated when an exception was thrown at push stage.
   *
   * @param exc the exception thrown.
   */
  void onPushFailure(int phase, PushException exc);
}
