/*
 * Wraps the cause of a failed connection attempt and appends the phase to its text, so phase 2
 * gives the cause's text followed by " (phase 2)".
 */
package com.soldanor.ls_proxy;

/**
 * A failed attempt to open a push connection, with the connection phase it was made in.
 */
class ConnectException extends PushException {

  private final int phase;

  /**
   * @param phase the connection phase of the attempt.
   * @param cause a ConnectionException or an ls_client exception.
   */
  ConnectException(int phase, Exception cause) {
    super(cause);
    this.phase = phase;
  }

  public String toString() {
    return super.toString() + " (phase " + phase + ")";
  }
}
