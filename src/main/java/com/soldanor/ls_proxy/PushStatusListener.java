package com.soldanor.ls_proxy;

/**
 * Receiver of push connection-related events, notified when the connection
 * status changes.
 */
public interface PushStatusListener {

  /**
   * Connection request performed.
   */
  void onConnecting();

  /**
   * Started streaming mode for the connection.
   */
  void onStreaming();

  /**
   * Started Polling mode for the connection.
   */
  void onPolling();


  /**
   * Activity on the connection is detected as stalled.
   */
  void onStalled();

  /**
   * Connection was closed.
   */
  void onDisconnected();
}
