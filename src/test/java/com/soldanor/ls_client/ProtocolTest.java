/*
 * Tests the layer below LSClient. parseUpdate and checkAnswer are called directly.
 * SimpleTableManager and VirtualTableManager item managers are fed parsed lines, and recorder
 * catches their events. connect starts a com.sun.net.httpserver server whose answers come from a
 * function, which drives session start, errors and the fallback to polling. Errors are checked by
 * their numeric codes.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of the protocol and of the table managers; sessions against a fake Server that
 * gives canned answers.
 */
public class ProtocolTest {

  private final Recorder recorder = new Recorder();

  private HttpServer fake;

  @After
  public void stopFake() {
    // fake is null in tests that start no server.
    if (fake != null) {
      fake.stop(0);
    }
  }

  private static ServerUpdateEvent event(String line) throws PushServerException {
    return PushServerProxy.parseUpdate(line);
  }

  /**
   * The line must make doUpdate throw a PushServerException with this code; the line itself is the
   * failure message.
   */
  private static void assertError(int code, TableManager table, String line) {
    try {
      table.doUpdate(event(line));
      fail(line);
    } catch (PushServerException e) {
      assertEquals(code, e.getErrorCode());
    }
  }

  @Test
  public void updateLinesCarryUnchangedNullEmptyAndEncodedValues() throws Exception {
    // Table 3 and item 2, then four values split on "|". An empty value means unchanged, "#" means
    // null and "$" the empty string; the rest is URL-decoded, so %7C becomes "|" and "+" a space.
    ServerUpdateEvent update = event("3,2||#|$|a%7Cb+c");
    assertEquals(Integer.valueOf(3), update.getTableCode());
    assertEquals(Integer.valueOf(2), update.getItemCode());
    assertEquals(4, update.getSize());
    assertSame(ServerUpdateEvent.UNCHANGED, update.getValue(0));
    assertNull(update.getValue(1));
    assertEquals("", update.getValue(2));
    assertEquals("a|b c", update.getValue(3));
    // A third comma part is a marker instead of values: EOS ends the snapshot, and OVn reports n
    // lost updates.
    assertTrue(event("3,1,EOS").isEOS());
    assertEquals(5, event("3,1,OV5").getOverflow());
    // All of these fail with code 4: a table code that is not a number, a missing item code, an
    // unknown marker, an overflow count that is not a positive number, and a number used as a
    // marker.
    for (String bad : new String[] {"x,1|a", "3|a", "3,1,FOO", "3,1,OVx", "3,1,OV0", "3,1,2|a"}) {
      try {
        event(bad);
        fail(bad);
      } catch (PushServerException e) {
        assertEquals(4, e.getErrorCode());
      }
    }
  }

  @Test
  public void answersStandForOkRefusalOrUnknownSession() throws Exception {
    PushServerProxy.checkAnswer("OK");
    try {
      PushServerProxy.checkAnswer("ERROR 22 no key field");
      fail();
    } catch (PushUserException e) {
      assertEquals(22, e.getErrorCode());
      assertEquals("no key field", e.getMessage());
    }
    // SYNC ERROR, an unknown session, gives 5; any other answer, null included, gives 4.
    for (String answer : new String[] {"SYNC ERROR", "what?", null}) {
      try {
        PushServerProxy.checkAnswer(answer);
        fail();
      } catch (PushServerException e) {
        // The == compares the same interned literal taken from the array, so it picks out the SYNC
        // ERROR case.
        assertEquals(answer == "SYNC ERROR" ? 5 : 4, e.getErrorCode());
      }
    }
  }

  @Test
  public void simpleTablesCountItemsFromOneAndFillUnchangedValues() throws Exception {
    TableManager table = new SimpleTableManager(new ExtendedTableInfo(new String[] {"A", "B"}, "MERGE", new String[] {"bid", "time"}, true), recorder);
    // The simple table fills an unchanged value with the item's last value, or with null if there
    // is none. So item 2 gets bid 1 then time 10:00 ("1,10:00"), while item 1, never set, shows
    // null.
    table.doUpdate(event("1,2|1|#"));
    table.doUpdate(event("1,2||10:00"));
    table.doUpdate(event("1,1||x"));
    table.doUpdate(event("1,1,EOS"));
    assertEquals("update 2 1,null", recorder.next());
    assertEquals("update 2 1,10:00", recorder.next());
    assertEquals("update 1 null,x", recorder.next());
    assertEquals("eos 1", recorder.next());
    // Item codes must lie from 1 to the number of items; 0 and 3 give code 2.
    assertError(2, table, "1,0|a|b");
    assertError(2, table, "1,3|a|b");
    // A value count that differs from the field count gives code 3.
    assertError(3, table, "1,1|a");
    // Overflow is allowed only in RAW mode; on this MERGE table it gives code 7.
    assertError(7, table, "1,1,OV2");
    table = new SimpleTableManager(new ExtendedTableInfo(new String[] {"A"}, "RAW", new String[] {"bid"}, false), recorder);
    table.doUpdate(event("1,1,OV2"));
    assertEquals("lost 1 2", recorder.next());
  }

  @Test
  public void itemTablesReportPositionsAndLostUpdatesOnlyWhenUnfiltered() throws Exception {
    ExtendedTableInfo info = new ExtendedTableInfo(new String[] {"A", "B"}, "MERGE", new String[] {"bid"}, true);
    // getItemManager(1) returns the manager of the second item, B. Its updates use item code 1,
    // while the listener is told position 2.
    TableManager second = new VirtualTableManager(info, recorder).getItemManager(1);
    // An item manager passes an empty value on as UNCHANGED and does not fill it in.
    second.doUpdate(event("7,1|"));
    second.doUpdate(event("7,1,EOS"));
    assertEquals("update 2 =", recorder.next());
    assertEquals("eos 2", recorder.next());
    // An item manager accepts only item code 1, so item code 2 gives 2.
    assertError(2, second, "7,2|1");
    assertError(3, second, "7,1|1|2");
    assertError(7, second, "7,1,OV3");
    // Unfiltered dispatching makes loss reports allowed even in MERGE mode.
    info.requestUnfilteredDispatching();
    second = new VirtualTableManager(info, recorder).getItemManager(1);
    second.doUpdate(event("7,1,OV3"));
    assertEquals("lost 2 3", recorder.next());
    second.notifyUnsub();
    assertEquals("unsubscribed 2", recorder.next());
  }

  /** Starts a fake Server: answer gets "PATH BODY" and gives the answer, or null to hang. */
  private LSClient connect(Function<String, String> answer, boolean streamSense) throws Exception {
    fake = HttpServer.create(new InetSocketAddress("localhost", LSClientTest.freePort()), 0);
    fake.createContext("/", ex -> {
      // The request text is the path, a space, then the whole body, read as a single token with
      // the \A delimiter.
      String text = answer.apply(ex.getRequestURI().getPath() + " " + new Scanner(ex.getRequestBody()).useDelimiter("\\A").next());
      // A null answer holds the response for 2 s, longer than the 500 ms streaming timeout, and
      // then sends nothing.
      if (text == null) {
        try {
          Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        text = "";
      }
      // A length of 0 sends the body chunked until out is closed.
      ex.sendResponseHeaders(200, 0);
      OutputStream out = ex.getResponseBody();
      out.write(text.getBytes("UTF-8"));
      out.close();
    });
    fake.start();
    ConnectionInfo info = new ConnectionInfo();
    info.pushServerUrl = "http://localhost:" + fake.getAddress().getPort();
    info.streamingTimeoutMillis = 500;
    info.pollingMillis = 100;
    // With stream sense off, a stream that does not answer fails openConnection instead of
    // switching to polling.
    info.enableStreamSense = streamSense;
    LSClient client = new LSClient();
    client.openConnection(info, recorder);
    return client;
  }

  /**
   * What the fake sends before its data lines: OK, then header lines with session id s1 and its
   * limits, ended by an empty line.
   */
  private static final String HEADER = "OK\r\nSessionId:s1\r\nKeepaliveMillis:1000\r\nRequestLimit:1000\r\nMaxBandwidth:unlimited\r\n\r\n";

  @Test
  public void serverRefusalEndBadDataAndDroppedStreamReachTheListener() throws Exception {
    try {
      // An ERROR answer to session creation makes openConnection throw PushUserException with the
      // Server's code.
      connect(request -> "ERROR 3 Bad user\r\n", true);
      fail();
    } catch (PushUserException e) {
      assertEquals(3, e.getErrorCode());
    }
    stopFake();
    // No table is subscribed, so "1,1|x" gives data error 1. PROBE gives no event and "bad" gives
    // data error 4. END 31 ends the session with cause 31, followed by close.
    connect(request -> HEADER + "1,1|x\r\nPROBE\r\nbad\r\nEND 31\r\n", true);
    assertEquals("started false", recorder.next());
    assertEquals("data error 1", recorder.next());
    assertEquals("data error 4", recorder.next());
    assertEquals("end 31", recorder.next());
    assertEquals("close", recorder.next());
    stopFake();
    // A stream that ends with neither END nor LOOP counts as a connection failure.
    connect(request -> HEADER + "PROBE\r\n", true);
    assertEquals("started false", recorder.next());
    assertEquals("connection failure", recorder.next());
    assertEquals("close", recorder.next());
  }

  @Test
  public void aStreamThatDoesNotAnswerFallsBackToPolling() throws Exception {
    try {
      // The fake never answers and stream sense is off, so the connect gives up with code 8.
      connect(request -> null, false);
      fail();
    } catch (PushServerException e) {
      assertEquals(8, e.getErrorCode());
    }
    stopFake();
    // A one-element array lets the lambda record the latest bind request.
    final String[] binds = {null};
    LSClient client = connect(request -> {
      // Only polling requests are answered, so the streaming attempt times out and the session can
      // start only by polling.
      if (!request.contains("LS_polling=true")) {
        return null;
      }
      binds[0] = request.startsWith("/soldanor/bind_session.txt") ? request : binds[0];
      // Every poll answer ends with LOOP, so the client binds again with its session id.
      return HEADER + "LOOP\r\n";
    }, true);
    assertEquals("started true", recorder.next());
    // 500 ms allows room for several 100 ms polls.
    Thread.sleep(500);
    assertTrue(binds[0].contains("LS_session=s1"));
    client.closeConnection();
    assertEquals("close", recorder.next());
  }

}
