/*
 * Carries the pause before rebinding: PushServerProxy.waitUpdate sets it to pollingMillis when
 * polling and to 0 when streaming.
 */
package com.soldanor.ls_client;

/**
 * The Server ended the current stream with LOOP; the session goes on after a rebind, made after
 * the given pause.
 */
class PushLengthException extends Exception {

  private final long holdingMillis;

  PushLengthException(long holdingMillis) {
    this.holdingMillis = holdingMillis;
  }

  long getHoldingMillis() {
    return holdingMillis;
  }

}
