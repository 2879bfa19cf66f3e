/*
 * Checks live quote updates on the market overview. A local push server sends field updates for
 * the name DAX_PUSH, and the test reads the DAX row's text and flash background after running the
 * clock. subscribed starts the push server before the app, so the client connects while the
 * overview opens; each test then pushes values and asserts. The connection state comes from the
 * static SmarthouseQuoteStreamClient, so it outlives screens and can still be checked after the
 * host closes.
 */
package de.britera.finanzennet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.QuoteStream.SimpleTableListener;
import de.britera.finanzennet.android.QuoteStream.SmarthouseQuoteStreamClient;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.push.PushServer;
import start.Host;

/** Live quotes on the market overview, through the push stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuoteStreamTest extends ScreenFixture {
    private final PushServer _push = new PushServer(8633);

    @After
    public void stopPush() {
        _push.stop();
    }

    private View daxRow(MarketOverviewActivity overview) {
        // Index 0 is the "Indizes" header, so the first index row is at 1.
        return list(overview).getChildAt(1);
    }

    private MarketOverviewActivity subscribed() throws Exception {
        _push.start();
        MarketOverviewActivity overview = startApp();
        // Waits up to ten seconds, in 100 ms steps, for the client to report a connection. The
        // extra second afterwards lets the subscriptions for the shown rows go out before a test
        // pushes.
        for (int i = 0; i < 100 && !SmarthouseQuoteStreamClient.getQuoteStreamIsConnected(); i++) {
            host.run(100);
        }
        host.run(1000);
        return overview;
    }

    @Test
    public void aPushedQuoteChangesItsRowWithAFlashAndLeavingUnsubscribes() throws Exception {
        MarketOverviewActivity overview = subscribed();

        _push.update("DAX_PUSH", Map.of("bid", "16100.5", "quotetime", "17:40:00"));
        host.run(300);

        View row = daxRow(overview);
        // Today's date is built with the same pattern the row uses, because a pushed quote time
        // carries no date.
        String today = android.text.format.DateFormat.format("dd.MM.yyyy ", new java.util.Date()).toString();
        // 16100.5 against the day's start of 16012.34 - 120.78 = 15891.56 is 1.31 %.
        assertEquals("DAX | " + today + "17:40:00 | 16.100,50 | 1,31%", Host.text(row));
        View flash = row.findViewById(R.id.InstrumentPrice).findViewById(R.id.PushableBackground);
        assertEquals(R.color.Green, shadowOf(flash.getBackground()).getCreatedFromResId());
        // 16000 against the same day's start of 15891.56 is 108.44 / 15891.56 = 0.68 %. Since it
        // falls from the previous 16100.5, the flash turns red.
        _push.update("DAX_PUSH", Map.of("bid", "16000", "quotetime", "17:41:00"));
        host.run(300);
        assertEquals(R.color.Red, shadowOf(flash.getBackground()).getCreatedFromResId());
        assertTrue(Host.text(row).endsWith("| 16.000,00 | 0,68%"));
        assertEquals("Indizes", Host.text(((ViewGroup) row.getParent()).getChildAt(0)));
        host.run(1000);
        // This push repeats the bid of the one before, so no change is found and the background is
        // set to transparent.
        _push.update("DAX_PUSH", Map.of("bid", "16000", "quotetime", "17:42:00"));
        host.run(300);
        assertTrue(Host.text(row).contains("17:42:00 | 16.000,00"));
        assertEquals("an unchanged quote does not flash", android.R.color.transparent, shadowOf(flash.getBackground()).getCreatedFromResId());

        // The row's item is kept before closing, so its stored values can still be read
        // afterwards.
        SeparatedItem dax = (SeparatedItem) list(overview).getItemAtPosition(1);
        host.close();
        assertFalse(SmarthouseQuoteStreamClient.getQuoteStreamIsConnected());
        // A listener fed directly with a later quote must leave the item's updatedPrice at the
        // last value shown before the close.
        new SimpleTableListener(new LinkedList<String>(Arrays.asList("DAX_PUSH"))).onUpdate(1, new String[] {"15000", "17:43:00"});
        assertEquals("the closed screen's views get no updates", "16.000,00", dax.getValue("updatedPrice"));
    }

    @Test
    public void namesToSubscribeMatchTheRowsByValueAndEmptyNamesAreLeftOut() throws Exception {
        MarketOverviewActivity overview = subscribed();

        // The list holds an empty name ahead of DAX_PUSH; the empty name is skipped and the DAX
        // row still gets its update.
        SmarthouseQuoteStreamClient.updateQuoteStream(new LinkedList<String>(Arrays.asList("", "DAX_PUSH")));
        host.run(500);
        _push.update("DAX_PUSH", Map.of("bid", "16100.5", "quotetime", "17:40:00"));
        host.run(300);

        assertTrue(Host.text(daxRow(overview)).endsWith("17:40:00 | 16.100,50 | 1,31%"));
    }

    @Test
    public void aStoppedPushServerLeavesTheOverviewRunningAndAReloadConnectsAgain() throws Exception {
        MarketOverviewActivity overview = subscribed();

        // Losing the push connection must neither close the overview nor change the row, which
        // keeps the feed values.
        _push.stop();
        host.run(1500);

        assertTrue(host.top() == overview);
        assertEquals("DAX | 15.12.2026 17:35 | 16.012,34 | 0,76%", Host.text(daxRow(overview)));

        _push.start();
        // The reload from the options menu makes the client connect again, and the same ten-second
        // wait as in subscribed follows.
        clickMenu(overview, "Aktualisieren");
        for (int i = 0; i < 100 && !SmarthouseQuoteStreamClient.getQuoteStreamIsConnected(); i++) {
            host.run(100);
        }
        host.run(1000);
        _push.update("DAX_PUSH", Map.of("bid", "16100.5", "quotetime", "17:40:00"));
        host.run(300);
        assertTrue(Host.text(daxRow(overview)).endsWith("17:40:00 | 16.100,50 | 1,31%"));
    }
}
