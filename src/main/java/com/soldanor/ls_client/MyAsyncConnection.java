/*
 * Declares a callback-driven alternative to a reader thread: a stream started with a LineConsumer
 * calls consume once per line and stops when it returns false.
 */
package com.soldanor.ls_client;

/**
 * Hooks for reading a session stream without a dedicated thread. No such stream is offered
 * here (PushServerProxy.getAsyncStream returns null), so sessions use the blocking read loop.
 */
class MyAsyncConnection {

  /**
   * A stream that calls its consumer for each line, until the consumer returns false.
   */
  interface AsyncStream {
    void startAsync(LineConsumer consumer);
  }

  /**
   * Processes the next line; returns false to stop the stream.
   */
  interface LineConsumer {
    boolean consume();
  }

}
