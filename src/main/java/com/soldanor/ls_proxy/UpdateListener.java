package com.soldanor.ls_proxy;

/**
 * Allows to receive update notifications regarding a specific item. 
 */
public interface UpdateListener {

  /** 
   * Event handler that receives notifications regarding an update
   * to one or more fields of the subscribed items.
   *
   * @param event the event to be forwarded.
   */
  void update(UpdateEvent event);
  
  /**
   * Method called to inform the handler of the snapshot end.
   *
   * @param item the relevant Item.
   * @see #onLostUpdates(Item,int)
   */
  void onSnapshotEnd(Item item);
  
  /**
   * Used to notify that some updates for the Item have been lost.
   *
   * @param item the relevant Item.
   * @param lostUpdates the number of the lost updates.
   */
  void onLostUpdates(Item item, int lostUpdates);
     
  /**
   * Used to inform of an error that happened during a subscription.
   *
   * @param item the item on which the error has occurred.
   * @param e the error notification.
   */
  void onException(Item item, RequestException e);

  /**
   * Used to inform of an error that happened during a subscription.
   *
   * @param item the item on which the error has occurred.
   * @param e the error notification.
   */
  void onException(Item item, PushException e);

}
