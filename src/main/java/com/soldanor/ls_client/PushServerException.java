/*
 * Identifies each failure by a numeric code and derives the message from a fixed table indexed by
 * that code.
 */
package com.soldanor.ls_client;

/**
 * An error of the Server, of the protocol or of the session activity. The code tells which;
 * code 6 carries the Server's refusal as its cause.
 */
public class PushServerException extends Exception {

  private static final String[] MESSAGES = {null,
    "Update for an unknown table", "Update for an unknown item", "Wrong number of values in update",
    "Unexpected answer from the Server", "Session unknown to the Server", "Request refused by the Server",
    "Lost updates notified for a filtered table", "Timeout while waiting for the streaming answer",
    "Timeout while rebinding to the session", "No data from the Server", null, "Unexpected error"};

  private final int errorCode;

  public PushServerException(int errorCode) {
    this(errorCode, null);
  }

  public PushServerException(int errorCode, Throwable cause) {
    // A code with a non-null slot in the table takes its text, e.g. 4 gives Unexpected answer from
    // the Server; 0, 11 and codes past the end, such as 13, give Error followed by the code.
    super(errorCode < MESSAGES.length && MESSAGES[errorCode] != null ? MESSAGES[errorCode] : "Error "+errorCode, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

}
