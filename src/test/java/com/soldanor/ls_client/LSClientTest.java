/*
 * Runs LSClient end to end against a PushServer started on a free local port before each test and
 * stopped after it. Two Recorders take the callbacks: connection gets the session events and
 * tables gets the table events, and each test asserts them in order. Values are set on the server
 * with update, often before the client connects, so that snapshots can be checked. subscribeLater
 * runs a blocking subscription on its own thread, which the batching test needs.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.push.PushServer;

/**
 * LSClient, end to end against the push stand-in.
 */
public class LSClientTest {

  private PushServer server;

  private int port;

  /**
   * One client per test instance; stopServer closes it, so no session outlives its test.
   */
  private final LSClient client = new LSClient();

  private final Recorder connection = new Recorder();

  private final Recorder tables = new Recorder();

  @Before
  public void startServer() throws Exception {
    // Each test binds a new port, so a server left behind by an earlier test cannot answer.
    port = freePort();
    server = new PushServer(port);
    server.start();
  }

  @After
  public void stopServer() {
    client.closeConnection();
    server.stop();
  }

  /**
   * Binding port 0 makes the system choose a free port. The socket is then closed so the server
   * can bind that port; ProtocolTest uses this too.
   */
  static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  private void open(int contentLength) throws Exception {
    ConnectionInfo info = new ConnectionInfo();
    info.pushServerUrl = "http://localhost:" + port;
    info.contentLength = contentLength;
    client.openConnection(info, connection);
    // "started false" means the session began in streaming, not polling.
    assertEquals("started false", connection.next());
  }

  /**
   * Pairs the varargs as field and value, so update("A", "bid", "1.5") sets bid to 1.5 on item A.
   * An odd count throws ArrayIndexOutOfBoundsException.
   */
  private void update(String item, String... fieldsAndValues) {
    Map<String, String> fields = new HashMap<String, String>();
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      fields.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
    }
    server.update(item, fields);
  }

  /**
   * Splits the space-separated names, so items("MERGE", "A B", "bid ask", true) asks for items A
   * and B with fields bid and ask, with a snapshot.
   */
  private static ExtendedTableInfo items(String mode, String items, String fields, boolean snapshot) throws SubscrException {
    return new ExtendedTableInfo(items.split(" "), mode, fields.split(" "), snapshot);
  }

  /** Subscribes on another thread; the task gives the keys or the exception. */
  private FutureTask<Object> subscribeLater(final ExtendedTableInfo info) {
    FutureTask<Object> task = new FutureTask<Object>(() -> {
      // Catching here makes get() hand back the exception itself, not wrapped in an
      // ExecutionException, so a test can cast it to PushUserException.
      try {
        return client.subscribeItems(info, tables);
      } catch (Exception e) {
        return e;
      }
    });
    new Thread(task).start();
    return task;
  }

  @Test
  public void simpleTableGetsSnapshotAndCurrentValuesUntilUnsubscribedAndClosed() throws Exception {
    // A is given values before the session opens, so its snapshot carries them. B has none, so its
    // quotetime stays null.
    update("A", "bid", "1.5", "quotetime", "10:00");
    // a short stream: it ends with LOOP every few updates and the session goes on after a rebind
    open(100);
    SimpleTableInfo table = new SimpleTableInfo("A B", "MERGE", "bid quotetime", true);
    table.setDataAdapter("DA32");
    SubscribedTableKey key = client.subscribeTable(table, tables);
    // Items are numbered from 1 in list order: A is 1 and B is 2.
    assertEquals("update 1 1.5,10:00", tables.next());
    for (int i = 0; i < 30; i++) {
      update("B", "bid", "2." + i);
    }
    for (int i = 0; i < 30; i++) {
      // All thirty must arrive in order despite the stream ending several times; B never had a
      // quotetime, so it is null throughout.
      assertEquals("update 2 2." + i + ",null", tables.next());
    }
    update("A", "bid", "1.6");
    // The simple table fills the unchanged quotetime with A's last value, 10:00.
    assertEquals("update 1 1.6,10:00", tables.next());
    client.unsubscribeTable(key);
    // A simple table's listener hears one onUnsubscrAll, not one event per item.
    assertEquals("unsubscribed", tables.next());
    update("A", "bid", "1.7");
    // 300 ms of silence shows that updates after unsubscription are not delivered.
    assertNull(tables.next(300));
    client.closeConnection();
    assertEquals("close", connection.next());
    try {
      client.subscribeTable(table, tables);
      fail();
    } catch (SubscrException e) {
      // not connected
    }
  }

  @Test
  public void itemsGetSnapshotsAndUpdatesByPositionInEachMode() throws Exception {
    // State is set before the session so each mode's snapshot can be checked. L gets rows x and y
    // added and then x deleted, which leaves only y.
    update("A", "bid", "1", "ask", "2");
    update("B", "bid", "3");
    update("L", "key", "x", "command", "ADD", "bid", "5");
    update("L", "key", "y", "command", "ADD", "bid", "6");
    update("L", "key", "x", "command", "DELETE");
    open(50000000);
    // subscribeItems returns one key per item.
    assertEquals(2, client.subscribeItems(items("MERGE", "A B", "bid ask", true), tables).length);
    assertEquals("update 1 1,2", tables.next());
    assertEquals("update 2 3,null", tables.next());
    update("B", "ask", "4");
    // Item tables pass the unchanged bid as the UNCHANGED marker, shown "=", rather than filling
    // it in as the simple table did.
    assertEquals("update 2 =,4", tables.next());

    // A snapshot of length 1 brings only B's latest values, 3 and 4, then the end of snapshot.
    // Here B is item 1, as the only item of this subscription.
    ExtendedTableInfo distinct = items("DISTINCT", "B", "bid ask", true);
    distinct.setRequestedDistinctSnapshotLength(1);
    client.subscribeItems(distinct, tables);
    assertEquals("update 1 3,4", tables.next());
    assertEquals("eos 1", tables.next());
    client.subscribeItems(items("COMMAND", "L", "key command bid", true), tables);
    // The COMMAND snapshot holds only the surviving row y.
    assertEquals("update 1 y,ADD,6", tables.next());
    assertEquals("eos 1", tables.next());
    update("L", "key", "y", "command", "DELETE");
    // The listener sees bid 6 from the row's ADD, although the DELETE update set no bid.
    assertEquals("update 1 y,DELETE,6", tables.next());
    client.subscribeItems(items("RAW", "A", "bid", false), tables);
    update("A", "bid", "7");
    // The earlier MERGE table on A also gets the update, with ask unchanged. The RAW table,
    // subscribed without a snapshot, then gets only bid.
    assertEquals("update 1 7,=", tables.next());
    assertEquals("update 1 7", tables.next());
  }

  @Test
  public void batchedRequestsWaitForTheBatchAndGetTheirAnswersInOrder() throws Exception {
    open(50000000);
    // With a batch of two, a request waits until a second one joins it.
    client.batchRequests(2);
    FutureTask<Object> first = subscribeLater(items("MERGE", "A", "bid", false));
    Thread.sleep(300);
    // Still not done after 300 ms, so the first request is held for the batch.
    assertFalse(first.isDone());
    // refused by the Server: COMMAND mode needs the key and command fields
    FutureTask<Object> second = subscribeLater(items("COMMAND", "A", "bid", false));
    // Each request gets its own answer: the second one's refusal, error 22, does not fail the
    // first.
    assertEquals(1, ((SubscribedTableKey[]) first.get(5, TimeUnit.SECONDS)).length);
    assertEquals(22, ((PushUserException) second.get(5, TimeUnit.SECONDS)).getErrorCode());

    // A new batch of two that gets only one request; unbatchRequest sends it without the second.
    client.batchRequests(2);
    FutureTask<Object> third = subscribeLater(items("MERGE", "A", "bid", false));
    Thread.sleep(300);
    assertFalse(third.isDone());
    client.unbatchRequest();
    assertEquals(1, ((SubscribedTableKey[]) third.get(5, TimeUnit.SECONDS)).length);
  }

  @Test
  public void constraintsChangeOnTheSession() throws Exception {
    ConnectionConstraints constraints = new ConnectionConstraints();
    // Changing constraints before any session exists must not throw.
    client.changeConstraints(constraints);
    open(50000000);
    constraints.maxBandwidth = Double.valueOf(2.5);
    client.changeConstraints(constraints);
    // null sets no bandwidth limit, and this is accepted.
    constraints.maxBandwidth = null;
    client.changeConstraints(constraints);
    constraints.maxBandwidth = Double.valueOf(-1);
    try {
      client.changeConstraints(constraints);
      fail();
    } catch (PushServerException e) {
      // The client reports code 6 and keeps the Server's refusal, code 24, as the cause.
      assertEquals(6, e.getErrorCode());
      assertEquals(24, ((PushUserException) e.getCause()).getErrorCode());
    }
  }

  @Test
  public void tablesAreUnsubscribedTogetherOrForcedOneByOne() throws Exception {
    open(50000000);
    SubscribedTableKey[] keys = client.subscribeItems(items("MERGE", "A B C", "bid", false), tables);
    // Unsubscribing two tables together reports each one by its item position.
    client.unsubscribeTables(new SubscribedTableKey[] {keys[0], keys[1]});
    assertEquals("unsubscribed 1", tables.next());
    assertEquals("unsubscribed 2", tables.next());
    update("A", "bid", "1");
    update("C", "bid", "2");
    // A was unsubscribed, so only C's update arrives, at position 3.
    assertEquals("update 3 2", tables.next());
    // no longer attached here: nothing to send
    client.unsubscribeTables(new SubscribedTableKey[] {keys[0]});
    try {
      // Forcing a key that is already gone fails with code 6, whereas unsubscribeTables passed
      // over it silently.
      client.forceUnsubscribeTable(keys[0]);
      fail();
    } catch (PushServerException e) {
      assertEquals(6, e.getErrorCode());
    }
    client.forceUnsubscribeTable(keys[2]);
    assertEquals("unsubscribed 3", tables.next());
    update("C", "bid", "3");
    // After the forced unsubscription, C's updates no longer reach the listener.
    assertNull(tables.next(300));
  }

}
