/*
 * Drives LSProxy against a local PushServer started per test on a free port, checking both what
 * listeners receive and which requests leave the proxy. Item values are put into the server with
 * update, before connecting to form a snapshot or afterwards to cause live updates. Recorder
 * instances collect listener callbacks, and the one attached to the subscriptions logger captures
 * the request messages. Each test builds the proxy through connect, which consumes the connecting
 * and streaming events; @After detaches the log recorder, clears the proxy and stops the server.
 */
package com.soldanor.ls_proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.push.PushServer;

/**
 * LSProxy, end to end against the push stand-in. The requests sent to it are read
 * from the log of the subscriptions.
 */
public class LSProxyTest {

  /**
   * Static and shared by all tests, so its handler is detached after each one; its name has to
   * match the logger LSProxy writes request messages to, or wire stays empty.
   */
  private static final Logger SUBSCRIPTIONS = Logger.getLogger("com.soldanor.ls_proxy.subscriptions");

  /**
   * MERGE-mode item used by most tests; its updates report only the changed fields, e.g. "SAP
   * bid=1.7".
   */
  private static final Item SAP = new Item("SAP", "MERGE");

  /**
   * COMMAND-mode item whose snapshot ends with an "eos ORDERS" event, which SAP's never does.
   */
  private static final Item ORDERS = new Item("ORDERS", "COMMAND");

  private static final String[] FIELDS = {"bid", "time"};

  /**
   * Row fields for ORDERS; key must be among them, as the refused-item test shows by leaving it
   * out.
   */
  private static final String[] ROW = {"key", "command", "qty"};

  /**
   * Kept for the whole test, because the retry test starts a second PushServer on the same port so
   * the proxy's URL stays valid.
   */
  private int port;

  private PushServer server;

  /**
   * Read when connect builds the proxy, so tests set its fields before calling connect.
   */
  private final ProxyInfo info = new ProxyInfo();

  private LSProxy proxy;

  /** The status and error listener. */
  private final Recorder status = new Recorder();

  private final Recorder wire = new Recorder();

  /**
   * Two item listeners, so tests can check both sharing and separation of subscriptions.
   */
  private final Recorder a = new Recorder();

  private final Recorder b = new Recorder();

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the OS pick a free port; the socket is closed so PushServer can bind that
    // number.
    ServerSocket socket = new ServerSocket(0);
    port = socket.getLocalPort();
    socket.close();
    server = new PushServer(port);
    server.start();
    // ALL, so request messages at any level reach the wire recorder.
    SUBSCRIPTIONS.setLevel(Level.ALL);
    SUBSCRIPTIONS.addHandler(wire);
  }

  @After
  public void stop() {
    // Otherwise recorders from earlier tests would stay on the static logger and keep collecting
    // messages.
    SUBSCRIPTIONS.removeHandler(wire);
    if (proxy != null) {
      proxy.clearConnection();
    }
    server.stop();
  }

  private ConnectionInfo connectionInfo(int port) {
    ConnectionInfo connInfo = new ConnectionInfo();
    connInfo.pushServerUrl = "http://localhost:" + port;
    return connInfo;
  }

  private void connect() throws Exception {
    // status serves as both status and error listener, so failures appear in the same order as
    // state changes.
    proxy = new LSProxy(info, status, status);
    proxy.startPushConnection(connectionInfo(port));
    assertEquals("connecting", status.next());
    assertEquals("streaming", status.next());
  }

  /**
   * Builds the field map from name/value pairs, e.g. ("bid", "1.5", "time", "10:00") gives
   * {bid=1.5, time=10:00}; an odd count throws on the last index.
   */
  private static void update(PushServer server, String item, String... fieldsAndValues) {
    Map<String, String> fields = new HashMap<String, String>();
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      fields.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
    }
    server.update(item, fields);
  }

  @Test
  public void startsAndStopsTheConnectionTellingTheStatusListener() throws Exception {
    // Short, so the unanswered attempt below fails within the test.
    info.connectionTimeoutMillis = 1000;
    connect();
    assertTrue(proxy.isPushing());
    proxy.startPushConnection(connectionInfo(port));
    // A second start while streaming raises no status event within 200 ms.
    assertNull("already connected", status.next(200));
    proxy.stopPushConnection();
    assertEquals("disconnected", status.next());
    assertFalse(proxy.isPushing());

    // Bound but never accepting here, so the request gets no answer and the attempt times out.
    ServerSocket silent = new ServerSocket(0);
    try {
      proxy.startPushConnection(connectionInfo(silent.getLocalPort()));
      fail("connected to a server that does not answer");
    } catch (PushException e) {
      // The timeout arrives as a PushException whose cause is the ConnectionException holding the
      // code.
      assertEquals(ConnectionException.SERVER_TIMEOUT, ((ConnectionException) e.getCause()).getErrorCode());
      assertEquals("connecting", status.next());
      assertEquals("disconnected", status.next());
    } finally {
      silent.close();
    }
    // The same proxy can connect again after a failed start.
    proxy.startPushConnection(connectionInfo(port));
    assertEquals("connecting", status.next());
    assertEquals("streaming", status.next());
  }

  @Test
  public void listenersWithOverlappingFieldsShareOneSubscription() throws Exception {
    update(server, "SAP", "bid", "1.5", "ask", "1.6", "time", "10:00");
    connect();
    // Inside the transaction both subscriptions go out as one request whose fields are the union
    // of FIELDS and {bid, ask}.
    proxy.startTran();
    proxy.subscribeItem(a, SAP, FIELDS);
    proxy.subscribeItem(b, SAP, new String[] {"bid", "ask"});
    proxy.endTran();
    assertEquals("subscribing MERGE items [SAP] with fields [ask, bid, time]", wire.next());
    // a also gets ask, which it never asked for, because Recorder prints every field the event
    // carries.
    assertEquals("SAP ask=1.6 bid=1.5 time=10:00", a.next());
    assertEquals("SAP ask=1.6 bid=1.5 time=10:00", b.next());
    update(server, "SAP", "bid", "1.7");
    assertEquals("SAP bid=1.7", a.next());
    assertEquals("SAP bid=1.7", b.next());

    // b leaves: ask is dropped, and the new snapshot, changing nothing, is no update for a
    proxy.unsubscribeItem(b, SAP, new String[] {"bid", "ask"});
    // Narrowing subscribes the smaller field set first and removes the old subscription
    // afterwards.
    assertEquals("changing subscription for MERGE items [SAP] with fields [bid, time]", wire.next());
    assertEquals("removing old subscription for MERGE items [SAP]", wire.next());
    update(server, "SAP", "time", "10:01");
    assertEquals("SAP time=10:01", a.next());
    assertNull(b.next(300));

    proxy.unsubscribeItem(a, SAP, FIELDS);
    // The last listener leaving removes the subscription itself.
    assertEquals("removing subscription for MERGE items [SAP]", wire.next());
  }

  @Test
  public void aListenerJoiningLateGetsTheSnapshotAtOnce() throws Exception {
    update(server, "SAP", "bid", "1.5", "time", "10:00");
    update(server, "ORDERS", "key", "o1", "command", "ADD", "qty", "10");
    connect();
    proxy.subscribeItem(a, SAP, FIELDS);
    assertEquals("SAP bid=1.5 time=10:00", a.next());
    proxy.subscribeItem(a, ORDERS, ROW);
    assertEquals("ORDERS command=ADD key=o1 qty=10", a.next());
    assertEquals("eos ORDERS", a.next());
    // Discards the SAP and ORDERS subscribe requests, so the check below sees only new ones.
    wire.next();
    wire.next();

    proxy.subscribeItem(b, SAP, new String[] {"bid"});
    proxy.subscribeItem(b, ORDERS, ROW);
    // Zero wait: the cached snapshot must already have reached b during subscribeItem.
    assertEquals("SAP bid=1.5 time=10:00", b.next(0));
    assertEquals("ORDERS command=ADD key=o1 qty=10", b.next(0));
    assertEquals("eos ORDERS", b.next(0));
    assertNull("no new request", wire.next(300));
    update(server, "SAP", "bid", "1.6");
    assertEquals("SAP bid=1.6", a.next());
    assertEquals("SAP bid=1.6", b.next());
  }

  @Test
  public void commandRowsAreAddedUpdatedAndDeleted() throws Exception {
    update(server, "ORDERS", "key", "o1", "command", "ADD", "qty", "10");
    connect();
    proxy.subscribeItem(a, ORDERS, ROW);
    assertEquals("ORDERS command=ADD key=o1 qty=10", a.next());
    assertEquals("eos ORDERS", a.next());
    update(server, "ORDERS", "key", "o2", "command", "ADD", "qty", "5");
    assertEquals("ORDERS command=ADD key=o2 qty=5", a.next());
    update(server, "ORDERS", "key", "o1", "command", "UPDATE", "qty", "12");
    assertEquals("ORDERS command=UPDATE key=o1 qty=12", a.next());
    update(server, "ORDERS", "key", "o2", "command", "DELETE");
    // A DELETE carries only key and command, no qty.
    assertEquals("ORDERS key=o2 command=DELETE", a.next());
  }

  @Test
  public void bandwidthListenersGetSamplesUntilTheyLeave() throws Exception {
    info.bwMonitorTimeoutMillis = 100;
    update(server, "SAP", "bid", "1.5", "time", "10:00");
    connect();
    proxy.subscribeBandwidth(a);
    proxy.subscribeItem(b, SAP, FIELDS);
    // Waits for the snapshot, so data has flowed and a sample can show bandwidth above 0.
    b.next();
    a.await("bandwidth pushing >0");
    proxy.stopPushConnection();
    // Samples keep coming after the connection stops, now idle at 0.
    a.await("bandwidth idle 0");
    proxy.unsubscribeBandwidth(a);
    // Drops one sample possibly in flight while unsubscribing; none may follow it.
    a.next(200);
    assertNull(a.next(300));
  }

  @Test
  public void transactionsSendTheirSubscriptionsTogetherAtTheLastEnd() throws Exception {
    update(server, "SAP", "bid", "1.5", "time", "10:00");
    update(server, "BMW", "bid", "2.5", "time", "10:00");
    connect();
    proxy.startTran();
    proxy.startTran();
    proxy.subscribeItem(a, SAP, FIELDS);
    proxy.subscribeItem(b, new Item("BMW", "MERGE"), FIELDS);
    proxy.endTran();
    // The inner endTran sends nothing; only the end matching the outer start does.
    assertNull(wire.next(300));
    proxy.endTran();
    // Same mode and fields put both items into one request; their order in it is not fixed, so
    // either is accepted.
    assertTrue(wire.next().matches("subscribing MERGE items \\[(SAP, BMW|BMW, SAP)\\] with fields \\[bid, time\\]"));
    assertEquals("SAP bid=1.5 time=10:00", a.next());
    assertEquals("BMW bid=2.5 time=10:00", b.next());
  }

  @Test
  public void constraintsGoToTheServerWhenTheyChange() throws Exception {
    ConnectionConstraints constraints = new ConnectionConstraints();
    constraints.maxBandwidth = Double.valueOf(20);
    proxy = new LSProxy(info, status, status);
    proxy.setConnectionConstraints(constraints);
    // Without a connection no constraints are reported, even after setting some.
    assertNull("not connected", proxy.getConnectionConstraints());
    connect();
    proxy.setConnectionConstraints(constraints);
    assertEquals("applying constraints BW = 20.0", wire.next());
    assertEquals("Constraints request successful", wire.next());
    // The returned object is a copy: clearing its field leaves the proxy's value at 20.
    proxy.getConnectionConstraints().maxBandwidth = null;
    assertEquals(Double.valueOf(20), proxy.getConnectionConstraints().maxBandwidth);
    proxy.setConnectionConstraints(constraints);
    // Setting equal constraints sends nothing.
    assertNull("no change", wire.next(300));
    constraints.maxBandwidth = Double.valueOf(0);
    proxy.setConnectionConstraints(constraints);
    assertEquals("applying constraints BW = 0.0", wire.next());
    // The request for 0 is sent but the server refuses it.
    assertEquals("Constraints request unsuccessful", wire.next());

    // a change while connecting goes to the server once the connection is on
    proxy.stopPushConnection();
    constraints.maxBandwidth = Double.valueOf(30);
    // Runs in its own thread because startPushConnection blocks until the session exists, which
    // the lock below holds back.
    Thread starting = new Thread(() -> {
      try {
        proxy.startPushConnection(connectionInfo(port));
      } catch (PushException e) {
      }
    });
    // While the lock is held the connection stays in the connecting state, so the constraints are
    // set mid-connect.
    synchronized (server) { // holds the stand-in's session creation
      starting.start();
      status.await("connecting");
      proxy.setConnectionConstraints(constraints);
    }
    // Once the connection completes, the pending constraints go out.
    starting.join();
    assertEquals("applying constraints BW = 30.0", wire.next());
  }

  @Test
  public void aFailureOfTheServerReachesTheErrorListener() throws Exception {
    connect();
    server.stop();
    assertEquals("disconnected", status.next());
    // The loss ends in disconnected then failed, with no retry event in between.
    assertEquals("failed", status.next());
    assertFalse(proxy.isPushing());
  }

  @Test
  public void afterAFailureTheConnectionIsRetriedAndTheItemsSubscribedAgain() throws Exception {
    info.onFailedConnectionRetry = true;
    info.connectionRetryTimeoutMillis = 200;
    update(server, "SAP", "bid", "1.5", "time", "10:00");
    update(server, "ORDERS", "key", "o1", "command", "ADD", "qty", "10");
    update(server, "ORDERS", "key", "o2", "command", "ADD", "qty", "5");
    connect();
    proxy.subscribeItem(a, SAP, FIELDS);
    proxy.subscribeItem(b, ORDERS, ROW);
    assertEquals("SAP bid=1.5 time=10:00", a.next());
    b.await("eos ORDERS");
    server.stop();
    status.await("retry");

    // the server comes back with a new bid and without the row o2
    server = new PushServer(port);
    update(server, "SAP", "bid", "1.6", "time", "10:00");
    update(server, "ORDERS", "key", "o1", "command", "ADD", "qty", "10");
    server.start();
    status.await("reconnected");
    // Only bid is reported, since time equals what a already had.
    assertEquals("SAP bid=1.6", a.next());
    // Row o2, absent from the new snapshot, comes as a DELETE; o1 is unchanged and sends nothing.
    assertEquals("ORDERS key=o2 command=DELETE", b.next());
    // Resubscribing does not repeat the end-of-snapshot event.
    assertNull("no new end of snapshot", b.next(300));

    server.stop();
    status.await("retry");
    // Stopping while retrying abandons the reconnection.
    proxy.stopPushConnection();
    status.await("abandoned");
  }

  @Test
  public void anItemTheServerRefusedCanBeLeftAndOthersGoOn() throws Exception {
    update(server, "SAP", "bid", "1.5", "time", "10:00");
    connect();
    String[] noKey = {"command", "qty"};
    proxy.subscribeItem(a, ORDERS, noKey);
    // The refusal reaches the listener twice: as a RequestException with its code, then as a
    // PushException caused by a PushUserException.
    assertEquals("request error " + RequestException.REQUIRED_FIELD_MISSING, a.next());
    assertEquals("push error PushUserException", a.next());
    // Leaving the refused item must not disturb later subscriptions.
    proxy.unsubscribeItem(a, ORDERS, noKey);
    proxy.subscribeItem(b, SAP, FIELDS);
    assertEquals("SAP bid=1.5 time=10:00", b.next());
  }
}
