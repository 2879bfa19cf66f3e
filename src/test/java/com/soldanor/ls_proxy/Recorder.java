/*
 * Test listener that turns every callback from the proxy into a short string and queues it, so
 * tests can assert events in arrival order; as a log handler it queues only request messages. next
 * and await take from the same queue, so each event is consumed by exactly one call.
 */
package com.soldanor.ls_proxy;

import static org.junit.Assert.fail;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Records the events of items, of the connection and of the bandwidth as strings, in arrival
 * order. An update shows the fields it changed, e.g. "SAP bid=1.5 time=10:00". As a log handler,
 * it records the requests sent to the Server.
 */
class Recorder extends Handler implements UpdateListener, PushStatusListener, PushErrorListener, BandwidthListener {

  /**
   * Thread-safe: callbacks add from the proxy's threads while the test thread polls.
   */
  private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

  /** The next event, waiting up to 5 s for it. */
  String next() throws InterruptedException {
    String event = next(5000);
    // Fails the test rather than returning null once 5 s pass.
    if (event == null) {
      fail("no event");
    }
    return event;
  }

  /** The next event, or null if none comes within millis. */
  String next(long millis) throws InterruptedException {
    return events.poll(millis, TimeUnit.MILLISECONDS);
  }

  /** Skips events up to the given one, waiting up to 10 s for it. */
  void await(String event) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    // Starts from null so the first poll always happens; each poll waits only for the time left,
    // and a negative wait returns at once.
    for (String e = null; !event.equals(e); e = next(end - System.currentTimeMillis())) {
      // Checked every round, so a steady stream of other events cannot keep it waiting past 10 s.
      if (System.currentTimeMillis() > end) {
        fail("no " + event);
      }
    }
  }

  public void update(UpdateEvent event) {
    StringBuilder text = new StringBuilder(event.getItem().getName());
    for (String field : event.getFieldNames()) {
      // Only fields with an updated value are listed, in the event's field-name order; a bid
      // change alone gives "SAP bid=1.7".
      if (event.getUpdatedValue(field) != null) {
        text.append(' ').append(field).append('=').append(event.getValue(field));
      }
    }
    events.add(text.toString());
  }

  public void onSnapshotEnd(Item item) {
    events.add("eos " + item);
  }

  public void onLostUpdates(Item item, int lostUpdates) {
    events.add("lost " + item + " " + lostUpdates);
  }

  public void onException(Item item, RequestException e) {
    events.add("request error " + e.getErrorCode());
  }

  public void onException(Item item, PushException e) {
    events.add("push error " + e.getCause().getClass().getSimpleName());
  }

  public void onConnecting() {
    events.add("connecting");
  }

  public void onStreaming() {
    events.add("streaming");
  }

  public void onPolling() {
    events.add("polling");
  }

  public void onStalled() {
    events.add("stalled");
  }

  public void onDisconnected() {
    events.add("disconnected");
  }

  public void onConnectionRetry(PushException e) {
    events.add("retry");
  }

  public void onFailedConnection(PushException e) {
    events.add("failed");
  }

  public void onFailedReconnection(PushException e) {
    events.add("failed reconnection");
  }

  public void onReconnection() {
    events.add("reconnected");
  }

  public void onReconnectionAbandoned() {
    events.add("abandoned");
  }

  public void onClosedConnection(int cause) {
    events.add("closed " + cause);
  }

  public void bwUpdate(BandwidthEvent event) {
    // Records only whether data is pushing and whether bandwidth is above zero, not the figure, so
    // assertions do not depend on timing.
    events.add("bandwidth " + (event.isPushing() ? "pushing" : "idle") + (event.getBandwidth() > 0 ? " >0" : " 0"));
  }

  public void publish(LogRecord record) {
    // Keeps only the request lines tests assert on, such as "subscribing MERGE items [SAP] with
    // fields [bid, time]"; other log messages are dropped.
    if (record.getMessage().matches("(subscribing|changing|removing|applying|Constraints) .*")) {
      events.add(record.getMessage());
    }
  }

  public void flush() {
  }

  public void close() {
  }
}
