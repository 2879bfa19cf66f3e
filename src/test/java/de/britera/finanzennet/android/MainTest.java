/*
 * Drives the app from its launch activity through the host, against a local feed server and ad
 * server, and checks what a user sees. It covers the market overview filled from the feed, the ad
 * overlay, the no-network and feed-error dialogs, the language switch and exiting. Each test
 * starts the servers with the fixture's helpers and launches Main. It then advances the app's
 * clock with host.run, or waits with runUntil, before asserting on views, dialogs, toasts or log
 * output. The last test calls the crash handler chain directly and afterwards puts back the
 * thread-wide default handler, which is global state shared with every other test.
 */
package de.britera.finanzennet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import de.britera.finanzennet.android.Controls.TitleButton;
import de.britera.finanzennet.android.Manager.CurrencyManager;
import de.britera.finanzennet.android.Trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.ads.AdServer;
import start.Host;

/** The start, the market overview, language, exit and errors. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends ScreenFixture {

    @Test
    public void startLoadsRatesAndOpensTheMarketOverviewWithItsThreeGroups() throws Exception {
        MarketOverviewActivity overview = startApp();

        // The rate is checked in lower case and read in upper case, and both must succeed once
        // start has finished.
        assertTrue(CurrencyManager.getInstance().isCurrencyIsRateAvailable("usd"));
        assertEquals(1.0842f, CurrencyManager.getInstance().getCurrencyExchange("USD"), 0.00001f);
        // rows reads only attached children, so the "Indizes" header comes first and the DAX row
        // follows it.
        List<String> rows = rows(list(overview));
        assertEquals("Indizes", rows.get(0));
        assertEquals("DAX | 15.12.2026 17:35 | 16.012,34 | 0,76%", rows.get(1));
        assertTrue(rows.contains("Rohstoffe"));
        assertTrue(rows.contains("Öl (Brent) | 15.12.2026 17:40 | 78,12 | -1,45%"));
        // Four rows follow the "Devisen" header, which makes it the last of the three groups.
        assertEquals("Devisen", rows.get(rows.size() - 5));
        assertEquals("Marktübersicht", Host.text(overview.findViewById(R.id.MainTitle)));
        // Child 1 is the DAX row, and its icon background must be created from R.drawable.de.
        View icon = list(overview).getChildAt(1).findViewById(R.id.InstrumentIcon);
        assertEquals(R.drawable.de, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aMarketListWithoutThreeGroupsLeavesTheOverviewEmpty() throws Exception {
        // Each pair rewrites a group marker in the feed text, so the market list no longer yields
        // three groups; the overview then shows no row at all rather than only some of the groups.
        startFeed(dataWith("|2|GLD|", "|1|GLD|", "|2|OEL|", "|1|OEL|"));
        startAds(null);
        host.launch(Main.class);
        MarketOverviewActivity overview = runUntil(MarketOverviewActivity.class);
        host.run(500);

        assertTrue(rows(list(overview)).isEmpty());
    }

    @Test
    public void reloadFromTheOptionsMenuAsksTheFeedAgain() throws Exception {
        MarketOverviewActivity overview = startApp();
        // The fixture holds one feed at a time, so the old one stops before the changed one
        // starts; the new DAX value shows that the reload reads the feed again.
        stopFeed();
        startFeed(dataWith("16.012,34", "16.500,00"));

        clickMenu(overview, "Aktualisieren");
        host.run(1000);

        assertEquals("DAX | 15.12.2026 17:35 | 16.500,00 | 0,76%", rows(list(overview)).get(1));
    }

    @Test
    public void anAdShowsInAnOverlayWhoseCloseButtonOpensTheMarketOverview() throws Exception {
        startFeed(DATA);
        startAds(AdServer.DEFAULT_AD);
        Main main = (Main) host.launch(Main.class);
        // Main stays on top while the ad overlay shows.
        host.run(3000);

        assertTrue(host.top() instanceof Main);
        // The overlay is the first child of the content view; its last child holds a header at
        // index 0, whose first child is the close button, and the WebView at index 1.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) main.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup container = (ViewGroup) overlay.getChildAt(overlay.getChildCount() - 1);
        assertTrue(container.getChildAt(1) instanceof WebView);
        TitleButton close = (TitleButton) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        assertEquals("Schließen", Host.text(close));

        close.performClick();

        assertTrue(runUntil(MarketOverviewActivity.class) != null);
    }

    @Test
    public void withoutNetworkADialogShowsWhoseButtonClosesTheApp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, Main shows the dialog without the clock being advanced.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.launch(Main.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keine Verbindung", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);

        // No top screen means the tap finished every activity.
        assertNull(host.top());
    }

    @Test
    public void aFeedThatCannotBeReachedShowsTheErrorDialogAndLogsAnEvent() throws Exception {
        // No feed server is started, so the feed request fails; the test expects the error dialog
        // and an "ErrorOccured" event carrying the intype value checked below.
        startAds(null);
        host.launch(Main.class);
        host.run(2000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Fehler", shadowOf(dialog).getTitle().toString());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.startsWith("event ErrorOccured") && log.msg.contains("intype=3")));
    }

    @Test
    public void theLanguageMenuSwitchesTheTextsBetweenGermanAndEnglish() throws Exception {
        startFeed(DATA);
        startAds(null);
        Main main = (Main) host.launch(Main.class);
        host.run(500);

        clickMenu(main, "Sprache");
        // Item 1 switches to English. The menu is then rebuilt with the English title "Language",
        // and item 0 switches back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals("Markets", main.getString(R.string.menu_market));
        // The toast must equal the English hint string, read through the resources after the
        // switch.
        assertEquals(main.getString(R.string.menu_language_en_hint), ShadowToast.getTextOfLatestToast());
        clickMenu(main, "Language");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Märkte", main.getString(R.string.menu_market));
    }

    @Test
    public void exitFromTheOptionsMenuClosesEveryScreen() throws Exception {
        MarketOverviewActivity overview = startApp();

        clickMenu(overview, "Beenden");
        host.run(300);

        assertNull(host.top());
    }

    @Test
    public void uncaughtExceptionsAreReportedAndHandedOn() throws Exception {
        List<Throwable> handed = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A collecting handler is installed as the previous default, so the test can see whether
        // the registered handler passes the exception on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        try {
            ExceptionHandler.register(RuntimeEnvironment.getApplication());
            Thread.sleep(300);
            RuntimeException boom = new RuntimeException("boom");
            // The handler that is now the default is called directly; it must log the message and
            // then hand the same exception object to the collecting handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

            assertEquals(boom, handed.get(0));
            assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                    .anyMatch(log -> log.msg.startsWith("event ErrorOccured") && log.msg.contains("Message=boom")));

            // Built with a null first argument, the handler still logs an "error" line with the
            // message and class name, and hands the exception to the given next handler.
            new DefaultUncaughtExceptionHandler(null, (thread, e) -> handed.add(e)).uncaughtException(Thread.currentThread(), boom);
            assertEquals(boom, handed.get(1));
            assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                    .anyMatch(log -> log.msg.equals("error Error occured boom java.lang.RuntimeException")));
        } finally {
            // The default handler is process-wide, so it is restored here; otherwise it would
            // catch exceptions in later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
