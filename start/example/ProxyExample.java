package example;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_proxy.BandwidthEvent;
import com.soldanor.ls_proxy.BandwidthListener;
import com.soldanor.ls_proxy.Item;
import com.soldanor.ls_proxy.LSProxy;
import com.soldanor.ls_proxy.ProxyInfo;
import com.soldanor.ls_proxy.PushErrorListener;
import com.soldanor.ls_proxy.PushException;
import com.soldanor.ls_proxy.PushStatusListener;
import com.soldanor.ls_proxy.RequestException;
import com.soldanor.ls_proxy.UpdateEvent;
import com.soldanor.ls_proxy.UpdateListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.push.PushServer;

/**
 * LSProxy against the push stand-in on port 8633 (started here if none answers): two listeners
 * sharing one MERGE item with overlapping fields, a COMMAND item's rows, bandwidth samples and
 * a constraint, then a failure of a stand-in of its own, the retries and the reconnection. The
 * requests LSProxy sends are printed as [wire] lines.
 */
public class ProxyExample {

  /**
   * The same Item objects are used to subscribe and to unsubscribe, so both calls always name the
   * item alike.
   */
  static final Item SAP = new Item("SAP", "MERGE");

  static final Item ORDERS = new Item("ORDERS", "COMMAND");

  /** The library's own log is left out, but for the requests sent. */
  static final Logger LOG = Logger.getLogger("com.soldanor");

  /**
   * A child of LOG. Its own FINE level replaces the OFF it would inherit from LOG, so its records
   * still reach the handler added below.
   */
  static final Logger WIRE = Logger.getLogger("com.soldanor.ls_proxy.subscriptions");

  public static void main(String[] args) throws Exception {
    PushServer server = null;
    if (!answers(8633)) {
      server = new PushServer(8633);
      server.start();
    }
    // The levels and the handler are set before the LSProxy is built, so its first requests are
    // already filtered and printed.
    LOG.setLevel(Level.OFF);
    WIRE.setLevel(Level.FINE);
    WIRE.addHandler(new Handler() {
      public void publish(LogRecord record) {
        // Only messages with these four prefixes become [wire] lines. Every other FINE or higher
        // record of WIRE is dropped here.
        if (record.getMessage().startsWith("subscribing") || record.getMessage().startsWith("removing")
            || record.getMessage().startsWith("changing") || record.getMessage().startsWith("applying")) {
          System.out.println("[wire] " + record.getMessage());
        }
      }
      public void flush() {
      }
      public void close() {
      }
    });
    push(8633, "SAP", "bid=101.5&ask=101.7&quotetime=10:00:00");
    push(8633, "ORDERS", "key=o1&command=ADD&qty=10");

    ProxyInfo proxyInfo = new ProxyInfo();
    proxyInfo.bwMonitorTimeoutMillis = 700;
    proxyInfo.onFailedConnectionRetry = true;
    proxyInfo.connectionRetryTimeoutMillis = 1000;
    LSProxy proxy = new LSProxy(proxyInfo, new Errors(), new Status());
    BandwidthListener bandwidth = new BandwidthListener() {
      public void bwUpdate(BandwidthEvent event) {
        System.out.printf("bandwidth %.2f kbit/s%s%n", event.getBandwidth(), event.isPushing() ? "" : " (not pushing)");
      }
    };
    proxy.subscribeBandwidth(bandwidth);
    proxy.startPushConnection(info(8633));

    System.out.println("-- two listeners, overlapping fields, one transaction");
    Printer a = new Printer("A");
    Printer b = new Printer("B");
    // Both subscriptions sit between startTran and endTran. Listener A asks for bid and quotetime,
    // and B asks for bid and ask, so the two share bid on the one SAP item.
    proxy.startTran();
    proxy.subscribeItem(a, SAP, new String[] {"bid", "quotetime"});
    proxy.subscribeItem(b, SAP, new String[] {"bid", "ask"});
    proxy.endTran();
    Thread.sleep(500);
    // This update changes bid and quotetime but not ask, so the two listeners differ in which of
    // their fields changed.
    push(8633, "SAP", "bid=101.6&quotetime=10:00:01");
    Thread.sleep(500);

    System.out.println("-- COMMAND item");
    Printer c = new Printer("C");
    proxy.subscribeItem(c, ORDERS, new String[] {"key", "command", "qty"});
    Thread.sleep(500);
    // Rows of the COMMAND item are told apart by key: o2 is added, o1 is updated, and o2 is
    // deleted again. The DELETE carries no qty.
    push(8633, "ORDERS", "key=o2&command=ADD&qty=5");
    push(8633, "ORDERS", "key=o1&command=UPDATE&qty=12");
    push(8633, "ORDERS", "key=o2&command=DELETE");
    Thread.sleep(500);

    ConnectionConstraints constraints = new ConnectionConstraints();
    constraints.maxBandwidth = Double.valueOf(20);
    proxy.setConnectionConstraints(constraints);
    Thread.sleep(300);
    System.out.println("constraints now: " + proxy.getConnectionConstraints());
    // The bandwidth listener is removed once the constraint has been applied and shown, so no more
    // samples print from here on.
    proxy.unsubscribeBandwidth(bandwidth);

    System.out.println("-- unsubscribing");
    // Every unsubscribeItem repeats the listener, item and fields of its subscribeItem. B goes
    // first and alone, with a pause, while A still holds SAP. A and C then go together.
    proxy.unsubscribeItem(b, SAP, new String[] {"bid", "ask"});
    Thread.sleep(300);
    proxy.unsubscribeItem(a, SAP, new String[] {"bid", "quotetime"});
    proxy.unsubscribeItem(c, ORDERS, new String[] {"key", "command", "qty"});
    Thread.sleep(300);
    proxy.stopPushConnection();
    System.out.println("pushing: " + proxy.isPushing());

    System.out.println("-- a stand-in that fails and comes back");
    int port = freePort();
    PushServer failing = new PushServer(port);
    failing.start();
    // A subscribes while the proxy has no connection, before startPushConnection points it at the
    // new port.
    proxy.subscribeItem(a, SAP, new String[] {"bid", "quotetime"});
    proxy.startPushConnection(info(port));
    push(port, "SAP", "bid=99.0&quotetime=11:00:00");
    Thread.sleep(300);
    failing.stop();
    Thread.sleep(1500);
    failing = new PushServer(port);
    failing.start();
    Thread.sleep(1500);
    push(port, "SAP", "bid=99.5&quotetime=11:00:05");
    Thread.sleep(300);
    proxy.clearConnection();
    failing.stop();
    if (server != null) {
      server.stop();
    }
  }

  static ConnectionInfo info(int port) {
    ConnectionInfo info = new ConnectionInfo();
    info.pushServerUrl = "http://localhost:" + port;
    return info;
  }

  /**
   * Any IOException counts as no answer. With HttpURLConnection this includes an error status such
   * as 404 as well as a refused connection.
   */
  static boolean answers(int port) {
    try {
      new URL("http://localhost:" + port + "/update").openStream().close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Port 0 makes the system pick a free port. The socket is closed when the method returns, which
   * frees the port for the PushServer bound to it afterwards.
   */
  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Gives an update to the stand-in, as any source of updates could. */
  static void push(int port, String item, String fields) throws IOException {
    // fields is appended as given, so callers pass an already formed query such as
    // bid=99.0&quotetime=11:00:00.
    new URL("http://localhost:" + port + "/update?item=" + item + "&" + fields).openStream().close();
  }

  static class Printer implements UpdateListener {

    private final String name;

    Printer(String name) {
      this.name = name;
    }

    /**
     * Lists only the fields whose updated value is non-null, showing each with getValue.
     */
    public void update(UpdateEvent event) {
      StringBuilder text = new StringBuilder(name + " " + event.getItem() + ":");
      String[] fields = event.getFieldNames();
      for (int i = 0; i < fields.length; i++) {
        if (event.getUpdatedValue(fields[i]) != null) {
          text.append(' ').append(fields[i]).append('=').append(event.getValue(fields[i]));
        }
      }
      System.out.println(text);
    }

    public void onSnapshotEnd(Item item) {
      System.out.println(name + " " + item + ": end of snapshot");
    }

    public void onLostUpdates(Item item, int lostUpdates) {
      System.out.println(name + " " + item + ": " + lostUpdates + " updates lost");
    }

    public void onException(Item item, RequestException e) {
      System.out.println(name + " " + item + ": " + e.getMessage());
    }

    public void onException(Item item, PushException e) {
      System.out.println(name + " " + item + ": " + e.getMessage());
    }
  }

  static class Status implements PushStatusListener {

    public void onConnecting() {
      System.out.println("status: connecting");
    }

    public void onStreaming() {
      System.out.println("status: streaming");
    }

    public void onPolling() {
      System.out.println("status: polling");
    }

    public void onStalled() {
      System.out.println("status: stalled");
    }

    public void onDisconnected() {
      System.out.println("status: disconnected");
    }
  }

  /**
   * Prints each connection error and reconnection event the proxy reports. With retrying switched
   * on, this is where the failure section's retries and its reconnection appear.
   */
  static class Errors implements PushErrorListener {

    public void onConnectionRetry(PushException e) {
      System.out.println("error: connection failed (" + e.getMessage() + "), retrying");
    }

    public void onFailedConnection(PushException e) {
      System.out.println("error: connection failed (" + e.getMessage() + ")");
    }

    public void onFailedReconnection(PushException e) {
      System.out.println("error: reconnection failed (" + e.getMessage() + ")");
    }

    public void onReconnection() {
      System.out.println("error listener: reconnected");
    }

    public void onReconnectionAbandoned() {
      System.out.println("error listener: reconnection abandoned");
    }

    public void onClosedConnection(int cause) {
      System.out.println("error: closed by the server, cause " + cause);
    }
  }
}
