/*
 * A plain checked exception with only a message and no code, unlike the refusals the Server
 * returns.
 */
package com.soldanor.ls_client;

/**
 * A table request that cannot be made: bad table settings, no open connection, or a discarded
 * batch.
 */
public class SubscrException extends Exception {

  public SubscrException(String message) {
    super(message);
  }

}
