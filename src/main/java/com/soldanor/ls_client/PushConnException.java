/*
 * Wraps the I/O error behind a failed or broken connection, reusing the cause's message.
 */
package com.soldanor.ls_client;

/**
 * The connection to the Server could not be opened or broke.
 */
public class PushConnException extends Exception {

  public PushConnException(Throwable cause) {
    super(cause.getMessage(), cause);
  }

}
