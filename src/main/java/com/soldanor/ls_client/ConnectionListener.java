/*
 * Callback contract for one connection's lifecycle and traffic; LSClient wraps the given instance
 * in an ExtConnectionListener, and the two onFailure overloads keep Server or protocol errors
 * apart from broken connections.
 */
package com.soldanor.ls_client;

/**
 * Receives the events of a connection opened by LSClient, one at a time and in order.
 */
public interface ConnectionListener {

  public void onConnectionEstablished();

  public void onSessionStarted(boolean isPolling);

  public void onNewBytes(long bytes);

  public void onDataError(PushServerException e);

  public void onActivityWarning(boolean warningOn);

  public void onClose();

  public void onEnd(int cause);

  public void onFailure(PushServerException e);

  public void onFailure(PushConnException e);

}
