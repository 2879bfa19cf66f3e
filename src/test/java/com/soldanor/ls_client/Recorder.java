/*
 * Implements the connection listener and both table listener interfaces, so a test can queue every
 * callback as one line of text and take the lines back with next. The client delivers callbacks on
 * its own threads while the test thread waits on the blocking queue.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.fail;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the events of a connection or of tables as strings, in arrival order. Values show
 * null as "null" and the UNCHANGED marker as "=".
 */
class Recorder implements ConnectionListener, SimpleTableListener, FastItemsListener {

  private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

  /** The next event, waiting up to 5 s for it. */
  String next() throws InterruptedException {
    String event = next(5000);
    if (event == null) {
      // A missing event fails the test instead of returning null.
      fail("no event");
    }
    return event;
  }

  /** The next event, or null if none comes within millis. */
  String next(long millis) throws InterruptedException {
    return events.poll(millis, TimeUnit.MILLISECONDS);
  }

  public void onUpdate(int item, String[] values) {
    StringBuilder text = new StringBuilder("update " + item);
    for (int i = 0; i < values.length; i++) {
      // UNCHANGED is matched by identity, so only the marker itself shows as "=". For example,
      // item 1 with values {"7", UNCHANGED} gives "update 1 7,=".
      text.append(i == 0 ? " " : ",").append(values[i] == UNCHANGED ? "=" : values[i]);
    }
    events.add(text.toString());
  }

  public void onSnapshotEnd(int item) {
    events.add("eos " + item);
  }

  public void onRawUpdatesLost(int item, int lostUpdates) {
    events.add("lost " + item + " " + lostUpdates);
  }

  public void onUnsubscrAll() {
    events.add("unsubscribed");
  }

  public void onUnsubscr(int item) {
    events.add("unsubscribed " + item);
  }

  public void onSessionStarted(boolean isPolling) {
    events.add("started " + isPolling);
  }

  public void onDataError(PushServerException e) {
    events.add("data error " + e.getErrorCode());
  }

  public void onClose() {
    events.add("close");
  }

  public void onEnd(int cause) {
    events.add("end " + cause);
  }

  public void onFailure(PushServerException e) {
    events.add("failure " + e.getErrorCode());
  }

  public void onFailure(PushConnException e) {
    events.add("connection failure");
  }

  /**
   * Connection establishment, byte counts and activity warnings are not recorded, so tests never
   * have to consume them.
   */
  public void onConnectionEstablished() {
  }

  public void onNewBytes(long bytes) {
  }

  public void onActivityWarning(boolean warningOn) {
  }

}
