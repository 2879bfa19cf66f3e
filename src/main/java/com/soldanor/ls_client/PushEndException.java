/*
 * Carries the cause that PushServerProxy.getCause parsed from the END line, 0 when that line held
 * no valid number.
 */
package com.soldanor.ls_client;

/**
 * The Server closed the session with END; the cause code is the Server's.
 */
class PushEndException extends Exception {

  private final int endCause;

  PushEndException(int endCause) {
    super("Session closed by the Server with cause "+endCause);
    this.endCause = endCause;
  }

  int getEndCause() {
    return endCause;
  }

}
