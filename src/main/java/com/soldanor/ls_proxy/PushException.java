/*
 * Wraps one of five exception types as its cause and takes the cause's message as its own. The
 * public constructors limit causes to those types. rethrow tests the first four types in turn and
 * throws the match as its declared type, so callers can catch each kind separately; any other
 * cause is cast to ConnectionException.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;

/**
 * A failure on the push connection or in the data of an item; it wraps the exception that tells
 * the cause, which rethrow throws again.
 */
public class PushException extends Exception {

  public PushException(PushServerException e) {
    // The cast routes every public constructor to the package constructor taking Exception;
    // without it, this call would select this same constructor.
    this((Exception) e);
  }

  public PushException(PushUserException e) {
    this((Exception) e);
  }

  public PushException(PushConnException e) {
    this((Exception) e);
  }

  public PushException(PushUpdateException e) {
    this((Exception) e);
  }

  public PushException(ConnectionException e) {
    this((Exception) e);
  }

  PushException(Exception cause) {
    super(cause.getMessage(), cause);
  }

  /**
   * Throws the wrapped exception.
   */
  public void rethrow() throws PushServerException, PushUserException, PushConnException, PushUpdateException, ConnectionException {
    Throwable cause = getCause();
    if (cause instanceof PushServerException) {
      throw (PushServerException) cause;
    } else if (cause instanceof PushUserException) {
      throw (PushUserException) cause;
    } else if (cause instanceof PushConnException) {
      throw (PushConnException) cause;
    } else if (cause instanceof PushUpdateException) {
      throw (PushUpdateException) cause;
    }
    throw (ConnectionException) cause;
  }
}
