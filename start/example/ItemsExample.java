package example;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.ConnectionListener;
import com.soldanor.ls_client.ExtendedTableInfo;
import com.soldanor.ls_client.FastItemsListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.SubscribedTableKey;

import java.io.IOException;
import java.net.URL;

import standin.push.PushServer;

/**
 * Item subscriptions against the push stand-in on port 8633 (started here if none answers):
 * two items with a FastItemsListener, two subscriptions batched into one request, a bandwidth
 * constraint, and the unsubscriptions.
 */
public class ItemsExample {

  static final String URL = "http://localhost:8633";

  static final String[] FIELDS = {"bid", "quotetime"};

  public static void main(String[] args) throws Exception {
    PushServer server = null;
    try {
      new URL(URL + "/update").openStream().close();
    } catch (IOException e) {
      server = new PushServer(8633);
      server.start();
    }
    // Quotes are pushed before subscribing, so SAP and BMW already hold values when the
    // subscription starts.
    push("SAP", "101.5");
    push("BMW", "88.2");
    final LSClient client = new LSClient();
    ConnectionInfo info = new ConnectionInfo();
    info.pushServerUrl = URL;
    client.openConnection(info, new Connection());

    // The Printer gets the item names in the same order as the subscription, because onUpdate maps
    // the 1-based itemIndex to items[itemIndex - 1].
    SubscribedTableKey[] pair = client.subscribeItems(new ExtendedTableInfo(new String[] {"SAP", "BMW"}, "MERGE", FIELDS, true), new Printer("SAP", "BMW"));
    client.batchRequests(2);
    // A one-element array lets the anonymous thread hand back its keys through a final variable.
    // It is read only after second.join(), which makes the thread's write visible here.
    final SubscribedTableKey[][] other = new SubscribedTableKey[1][];
    Thread second = new Thread() {
      public void run() {
        try {
          other[0] = client.subscribeItems(new ExtendedTableInfo(new String[] {"DAI"}, "MERGE", FIELDS, true), new Printer("DAI"));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    second.start();
    // waits until the other thread's request joins the batch, which then goes as one request
    SubscribedTableKey[] third = client.subscribeItems(new ExtendedTableInfo(new String[] {"BAY"}, "MERGE", FIELDS, true), new Printer("BAY"));
    second.join();
    System.out.println("batched subscriptions answered");

    push("SAP", "101.7");
    push("DAI", "45.1");
    push("BAY", "30.0");
    // The pauses give pushed updates time to come back and be printed before the next step changes
    // the session.
    Thread.sleep(500);
    ConnectionConstraints constraints = new ConnectionConstraints();
    constraints.maxBandwidth = Double.valueOf(20);
    client.changeConstraints(constraints);
    System.out.println("bandwidth limited to 20 kbit/s");
    push("BMW", "88.0");
    Thread.sleep(500);

    client.unsubscribeTables(pair);
    // Each single-item subscribeItems call returned one key, so other[0][0] and third[0] are the
    // DAI and BAY tables, which are dropped in one call.
    client.unsubscribeTables(new SubscribedTableKey[] {other[0][0], third[0]});
    push("SAP", "102.0");
    Thread.sleep(500);
    client.closeConnection();
    Thread.sleep(200);
    if (server != null) {
      server.stop();
    }
  }

  /**
   * Counts pushes for the quotetime field. Only time % 10 is used, so the seconds digit cycles
   * through 0 to 9. For example, the eleventh push (time 10) sends 10:00:00 again.
   */
  private static int time = 0;

  /** Pushes a bid to the stand-in, as any source of updates could. */
  static void push(String item, String bid) throws IOException {
    // item and bid go into the query unencoded, so they must not hold characters such as '&' or
    // spaces.
    new URL(URL + "/update?item=" + item + "&bid=" + bid + "&quotetime=10:00:0" + (time++ % 10)).openStream().close();
  }

  /**
   * Prints one line per update. Each instance knows the item names of one subscription, in
   * subscription order.
   */
  static class Printer implements FastItemsListener {

    private final String[] items;

    Printer(String... items) {
      this.items = items;
    }

    public void onUpdate(int itemIndex, String[] values) {
      // itemIndex starts at 1. For Printer("SAP", "BMW"), index 2 prints as BMW.
      StringBuilder text = new StringBuilder(items[itemIndex - 1]);
      for (int i = 0; i < values.length; i++) {
        // This is an identity comparison with the UNCHANGED marker inherited from
        // FastItemsListener, so only that exact object counts as unchanged. values[i] is named
        // FIELDS[i], which holds because every subscription here uses FIELDS.
        if (values[i] != UNCHANGED) {
          text.append(' ').append(FIELDS[i]).append('=').append(values[i]);
        }
      }
      System.out.println(text);
    }

    public void onSnapshotEnd(int itemIndex) {
    }

    public void onUnsubscr(int itemIndex) {
      System.out.println(items[itemIndex - 1] + " unsubscribed");
    }

    public void onRawUpdatesLost(int itemIndex, int lostUpdates) {
    }

  }

  /**
   * Reports only the session start, the close and the two kinds of failure. The other callbacks
   * are accepted and ignored.
   */
  static class Connection implements ConnectionListener {

    public void onSessionStarted(boolean isPolling) {
      System.out.println("session started");
    }

    public void onClose() {
      System.out.println("session closed");
    }

    public void onFailure(PushServerException e) {
      System.out.println("failure: " + e.getMessage());
    }

    public void onFailure(PushConnException e) {
      System.out.println("connection failure: " + e.getMessage());
    }

    public void onEnd(int cause) {
    }

    public void onConnectionEstablished() {
    }

    public void onNewBytes(long bytes) {
    }

    public void onDataError(PushServerException e) {
    }

    public void onActivityWarning(boolean warningOn) {
    }

  }

}
