package com.soldanor.ls_proxy;

/**
 * Receiver of push connection-related events, notified when errors occur
 * and when recovery is completed.
 */
public interface PushErrorListener {

  /**
   * The connection attempt failed and a new attempt is being made.
   */
  void onConnectionRetry(PushException e);
  
  /**
   * The connection attempt failed.
   */
  void onFailedConnection(PushException e);

  /**
   * The reconnection attempt failed.
   */
  void onFailedReconnection(PushException e);

  /**
   * A good connection is re-established.
   */
  void onReconnection();

  /**
   * Attempts to re-connect to the Soldanor Server are no more taking
   * place.
   */
  void onReconnectionAbandoned();

  /**
   * The connection toward the Server was closed.
   *
   * @param    cause the cause of the closure.
   */
  void onClosedConnection(int cause);
}
