/*
 * Checks the item rules of ls_proxy on Item, ItemData and ItemsManager, with no Server. Two
 * Recorders, a and b, act as the listeners. The subscribe helper runs a subscription round by
 * hand, so each step's schema can be checked, and the manager test feeds snapshots and
 * confirmations itself.
 */
package com.soldanor.ls_proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The rules the subscriptions rest on: item equality, the fields of a shared subscription, and
 * what a listener gets of an item, without a connection.
 */
public class ItemRulesTest {

  private final Recorder a = new Recorder();

  private final Recorder b = new Recorder();

  @Test
  public void itemsAreEqualByNameAndSettingsAndKeepTheModeLiteral() {
    Item sap = new Item("SAP", new String("MERGE"));
    // Although the mode was passed as a new String, getMode returns the literal itself, so modes
    // can be compared by identity.
    assertSame("MERGE", sap.getMode());
    assertEquals(new Item("SAP", "MERGE"), sap);
    assertEquals(new Item("SAP", "MERGE").hashCode(), sap.hashCode());
    assertFalse(sap.equals(new Item("SAP", "RAW")));
    // An item with any other setting, here "bid>1", is a different item.
    assertFalse(sap.equals(new Item("SAP", "MERGE", "bid>1", null, null, null, 0, false)));
    // all the settings but the name tell whether items can go in one request
    assertEquals(0, Item.compareModes(sap, new Item("BMW", "MERGE")));
    // "QUOTES" in the fourth place, like any setting besides the name, puts the item in another
    // group.
    assertTrue(Item.compareModes(sap, new Item("BMW", "MERGE", null, "QUOTES", null, null, 0, false)) != 0);
    assertTrue(Item.compareModes(sap, new Item("BMW", "COMMAND")) != 0);
    // Modes are case-sensitive, so "merge" is refused.
    try {
      new Item("SAP", "merge");
      fail("unknown mode");
    } catch (IllegalArgumentException e) {
      // expected
    }
  }

  /** Makes the subscription the item needs and checks its fields. */
  private static void subscribe(ItemData data, String... fields) {
    assertFalse(data.isSynched());
    data.prepareForSubscr();
    assertArrayEquals(fields, data.getSchema().getUsedFields());
    data.doneSubscr();
    data.confirmFields();
    data.confirmSubscr();
    assertTrue(data.isSynched());
  }

  /**
   * removeListener must throw a RequestException with this code for the given listener and fields.
   */
  private static void assertError(int code, ItemData data, UpdateListener listener, String... fields) {
    try {
      data.removeListener(listener, fields);
      fail("removed");
    } catch (RequestException e) {
      assertEquals(code, e.getErrorCode());
    }
  }

  @Test
  public void theSubscriptionHoldsTheFieldsSomeListenerWants() throws Exception {
    ItemData sap = new ItemData(new Item("SAP", "MERGE"));
    sap.addListener(a, new String[] {"bid", "time"});
    subscribe(sap, "bid", "time");
    sap.addListener(b, new String[] {"bid", "ask"});
    // b's ask is added to a's fields, giving ask, bid, time. Once b leaves, ask goes again, since
    // a still wants only bid and time.
    subscribe(sap, "ask", "bid", "time");
    sap.removeListener(b, new String[] {"bid", "ask"});
    subscribe(sap, "bid", "time");
    // a never asked for ask, which gives FIELD_NOT_FOUND. b was already removed, which gives
    // LISTENER_NOT_FOUND.
    assertError(RequestException.FIELD_NOT_FOUND, sap, a, "ask");
    assertError(RequestException.LISTENER_NOT_FOUND, sap, b, "bid");

    // a COMMAND item keeps the fields no longer wanted rather than take a whole new snapshot,
    // and its listeners need the key and command fields
    ItemData orders = new ItemData(new Item("ORDERS", "COMMAND"));
    orders.addListener(a, new String[] {"key", "command", "qty"});
    orders.addListener(b, new String[] {"key", "command", "price"});
    // The schema is the union of both listeners' fields.
    subscribe(orders, "command", "key", "price", "qty");
    orders.removeListener(b, new String[] {"key", "command", "price"});
    // Even after b leaves the item stays synched: price is kept, so no new subscription is needed.
    assertTrue(orders.isSynched());
    // a cannot drop key alone, since COMMAND listeners need it.
    assertError(RequestException.REQUIRED_FIELD_MISSING, orders, a, "key");
  }

  @Test
  public void listenersGetTheUpdatesAndLossesOfAnItemThatCannotBeExtended() throws Exception {
    // a manager without a connection, whose confirmations are made here
    PushListener none = (PushListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {PushListener.class}, (proxy, method, args) -> null);
    ItemsManager items = new ItemsManager(new ConnectionHandler(none, 0));
    Item news = new Item("NEWS", "DISTINCT");
    items.startTran();
    items.addListener(a, news, new String[] {"title"});
    items.endTran();
    // onSnapshot with null and onConfirm give the item the answers a connection would, so NEWS
    // counts as subscribed with title.
    items.onSnapshot(news, null);
    items.onConfirm(news);

    // a subscribed DISTINCT item would repeat its events if subscribed anew with more fields
    items.addListener(b, news, new String[] {"title", "time"});
    // b's request for the extra field time is refused, and the refusal reaches b as a request
    // error with EXTENSION_NOT_ALLOWED.
    assertEquals("request error " + RequestException.EXTENSION_NOT_ALLOWED, b.next(0));
    // Asking only for title, which is already subscribed, is accepted without an error.
    items.addListener(b, news, new String[] {"title"});
    assertNull(b.next(0));

    // One value event reaches both listeners.
    items.onValues(new PushEvent(news, new String[] {"Rates up"}));
    assertEquals("NEWS title=Rates up", a.next(0));
    assertEquals("NEWS title=Rates up", b.next(0));
    // A loss of 3 updates is reported to each listener.
    items.onUpdatesLost(new PushEvent(news, 3));
    assertEquals("lost NEWS 3", a.next(0));
    assertEquals("lost NEWS 3", b.next(0));
  }
}
