/*
 * Carries the code and message of a refusal from the Server; the code is kept apart from the
 * message so callers can read it with getErrorCode.
 */
package com.soldanor.ls_client;

/**
 * The Server refused a session or a subscription with an ERROR answer; code and message are
 * the Server's.
 */
public class PushUserException extends Exception {

  private final int errorCode;

  public PushUserException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

}
