/*
 * Exercises search, adding hits to the current portfolio, the portfolio screen with depot totals,
 * editing lists and positions, and the file that holds the portfolios. Most tests write or read
 * portfolios.csv in the app's files directory, start the app, open a screen with open, and drive
 * the dialogs they find as the latest dialog. settle waits while the loading dialog shows, so the
 * asserts run after the data has arrived. In the file, each line is either a list header, "d;" or
 * "wl;" followed by the name, or a position id;group;date;price;quantity in German number format.
 * The last tests call PortfolioManager and SettingsManager directly to check the file format, the
 * migration of an old favorites file and the saved current list.
 */
package de.britera.finanzennet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import de.britera.finanzennet.android.Activitys.Portfolio.PortfolioActivity;
import de.britera.finanzennet.android.Controls.TextBox;
import de.britera.finanzennet.android.Manager.SettingsManager;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioItem;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList;
import de.britera.finanzennet.android.PortfolioProvider.PortfolioManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.Host;

/** Search, adding a hit to the current portfolio, the portfolio screen and its lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchPortfolioTest extends ScreenFixture {

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Collects matching views depth-first; the children of a matching view are not searched.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The summary row below the portfolio list. */
    private static View summary(PortfolioActivity portfolio) {
        // The summary is the second child of the list's parent, next to the list.
        return ((ViewGroup) list(portfolio).getParent()).getChildAt(1);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static <T extends View> T inDialog(Class<T> type, int index) {
        // The index counts matching views, in depth-first order, over the whole decor view of the
        // latest dialog.
        return views(dialog().getWindow().getDecorView(), type).get(index);
    }

    /** Taps the positive button of the latest dialog, e.g. "Okay" of a one-time notice. */
    private void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    /** Lets the app run until no progress dialog shows, five seconds at most. */
    private void settle() {
        // Up to 50 steps of 100 ms while a shown dialog's text starts with "Daten werden geladen";
        // one more step runs after it closes.
        for (int i = 0; i < 50 && loading(); i++) {
            host.run(100);
        }
        host.run(100);
    }

    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Host.text(dialog.getWindow().getDecorView()).startsWith("Daten werden geladen")) {
                return true;
            }
        }
        return false;
    }

    private static Button button(String text) {
        for (Button button : views(dialog().getWindow().getDecorView(), Button.class)) {
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Taps a menu button and waits for the screen, confirming its one-time notice if it shows. */
    private <T extends Activity> T open(int menuButton, Class<T> screen) {
        // The button is looked up on whatever activity is on top, so the caller must be on a
        // screen that shows it.
        host.top().findViewById(menuButton).performClick();
        T activity = runUntil(screen);
        settle();
        // Only a showing AlertDialog whose positive button reads "Okay" counts as the notice; any
        // other dialog is left alone.
        if (dialog().isShowing() && dialog() instanceof AlertDialog
                && "Okay".contentEquals(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
            confirm();
        }
        return activity;
    }

    private void search(SearchActivity search, String term) {
        TextBox input = (TextBox) search.findViewById(R.id.SearchInput);
        input.setText(term);
        // Fires the search action as the keyboard's search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** Long-presses the row at the position and taps the context menu item of the given title. */
    private void longPress(ListView list, int position, String title) {
        // Selecting first scrolls the row into view. The child index is then the position minus
        // the first visible position, because only attached rows are children.
        list.setSelection(position);
        host.run(100);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        AlertDialog menu = (AlertDialog) dialog();
        // The context menu shows as an AlertDialog whose adapter items are the menu items, matched
        // here by title.
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /** Clicks the visible item of the options sub menu "Portfolios bearbeiten" of the given title. */
    private static void clickSubMenu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            SubMenu sub = menu.getItem(i).getSubMenu();
            for (int j = 0; sub != null && j < sub.size(); j++) {
                // Hidden items are skipped, so only an entry the screen currently offers is
                // clicked.
                if (sub.getItem(j).isVisible() && title.contentEquals(sub.getItem(j).getTitle())) {
                    ((RoboMenuItem) sub.getItem(j)).click();
                    return;
                }
            }
        }
        throw new AssertionError("no sub menu item " + title);
    }

    /** Names the list in the open ListEditDialog and saves it. */
    private void saveList(String name) {
        // The name field is the dialog's first EditText.
        inDialog(EditText.class, 0).setText(name);
        confirm();
        settle();
    }

    @Test
    public void searchGroupsItsHitsAndATapOpensTheDetailWhileShortOrFruitlessTermsGiveAToast() throws Exception {
        startApp();
        SearchActivity search = open(R.id.Search, SearchActivity.class);

        // Two characters are too few: a toast shows, there are no hits, and the soft keyboard
        // stays up.
        search(search, "ab");
        assertEquals("Bitte mindestens drei Zeichen eingeben.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(search).getCount());
        InputMethodManager keyboard = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue("the keyboard stays open", shadowOf(keyboard).isSoftInputVisible());

        search(search, "Südstern");
        assertEquals(Arrays.asList("Aktien", "(400006) Südstern Pharma AG"), rows(list(search)));

        // The hits come grouped, each kind under its own header.
        search(search, "dax");
        assertEquals(Arrays.asList("Fonds", "(500001) DAX Indexfonds Plus", "Optionsscheine",
                "(700001) Call DAX 16500 Juni 2027", "(700002) Put DAX 15000 März 2027", "ETFs",
                "(600001) DAX Index ETF", "(600002) MDAX Index ETF"), rows(list(search)));

        // A search without hits only shows a toast and keeps the earlier hits, so child 3 below is
        // still the call from the "dax" search.
        search(search, "zzz");
        assertEquals("Keine Treffer gefunden.", ShadowToast.getTextOfLatestToast());

        ListView list = list(search);
        list.performItemClick(list.getChildAt(3), 3, 3);
        DetailViewActivity detail = runUntil(DetailViewActivity.class);
        settle();
        assertEquals("Call DAX 16500 Juni 2027", Host.text(detail.findViewById(R.id.MainTitle)));
    }

    @Test
    public void aLongPressedHitGoesToAWatchlistAtOnceAndToADepotOnlyInEuroOrACurrencyWithARate() throws Exception {
        // Alpina's currency changes from CHF to SEK, which has no rate; the rest of the feed stays
        // the same.
        startFeed(dataWith("|CHF|Alpina", "|SEK|Alpina"));
        startAds(null);
        host.launch(Main.class);
        runUntil(MarketOverviewActivity.class);
        SearchActivity search = open(R.id.Search, SearchActivity.class);
        search(search, "4000");
        ListView hits = list(search);
        // Position 26 is not attached, so its view is built from the adapter to check its text.
        assertEquals("(400026) Alpina Nahrungsmittel AG", Host.text(hits.getAdapter().getView(26, null, hits)));

        // Before any list exists there is no current portfolio, so adding fails with a toast.
        longPress(hits, 1, "Zum aktuellen Portfolio");
        assertEquals("Kein Portfolio ausgewählt.", ShadowToast.getTextOfLatestToast());

        PortfolioActivity portfolio = open(R.id.Favs, PortfolioActivity.class);
        clickSubMenu(portfolio, "Neu");
        // A new list becomes the current one, and finishing the portfolio screen returns to the
        // search with its hits.
        saveList("Merkliste");
        portfolio.finish();
        host.run(200);
        longPress(hits, 26, "Zum aktuellen Portfolio");
        assertEquals("Portfolio gespeichert.", ShadowToast.getTextOfLatestToast());
        // A watchlist takes the SEK hit without any rate check.
        assertTrue(read("portfolios.csv").contains("\n400026;4;"));

        portfolio = open(R.id.Favs, PortfolioActivity.class);
        clickSubMenu(portfolio, "Neu");
        // The second radio button makes the new list a depot.
        inDialog(RadioButton.class, 1).performClick();
        saveList("Depot");
        portfolio.finish();
        host.run(200);
        longPress(hits, 26, "Zum aktuellen Portfolio");
        settle();
        // A depot refuses a position in a currency without a rate, while position 20, in USD with
        // a rate, is saved.
        assertEquals("Für diese Währung liegt kein Kurs vor.", ShadowToast.getTextOfLatestToast());
        longPress(hits, 20, "Zum aktuellen Portfolio");
        settle();
        assertEquals("Portfolio gespeichert.", ShadowToast.getTextOfLatestToast());

        // The date is taken from the first position line, so the expected text does not depend on
        // the day of the run. Both positions carry that date and zero price and quantity.
        String date = read("portfolios.csv").split("\n")[1].split(";")[2];
        assertEquals("wl;Merkliste\n400026;4;" + date + ";0,00;0,00\nd;Depot\n400020;4;" + date + ";0,00;0,00\n",
                read("portfolios.csv"));
    }

    @Test
    public void aDepotShowsQuantitiesEuroTotalsAndASummaryRowAndTheTitleButtonRefreshes() throws Exception {
        // The first position is 10 shares bought at 50,00 EUR: 10 x 52,30 = 523,00 EUR now, a
        // profit of 23,00 EUR or 4,60 %. The second one's 10,14 % is 71 / 700 USD.
        write("portfolios.csv", "d;Depot\n400001;4;20261201;50,00;10,00\n400020;4;20261201;140,00;5,00\n");
        startApp();
        PortfolioActivity portfolio = open(R.id.Favs, PortfolioActivity.class);

        // 5 x 154,20 USD = 771 USD = 711,12 EUR at 1,0842; bought for 700 USD, so 71 USD = 65,49 EUR profit.
        assertEquals(Arrays.asList("Depot",
                "Beispiel Chemie AG | 15.12.2026 17:35 | 52,30 EUR | 2,15% | 10,00 Stk. | 523,00 EUR | 4,60% | 23,00 EUR",
                "Hudson Industries Inc. | 15.12.2026 22:00 | 154,20 USD | 0,61% | 5,00 Stk. | 711,12 EUR | 10,14% | 65,49 EUR"),
                rows(list(portfolio)));
        // Quotes 52,30 + 142,22 EUR; day change 11,00 + 4,29 EUR of 1.234,12; profit 88,49 of 1.145,63 bought.
        assertEquals("Depotwert | 194,52 EUR | 1,24% | 15,00 Stk. | 1.234,12 EUR | 7,72% | 88,49 EUR",
                Host.text(summary(portfolio)));

        stopFeed();
        // Only the Beispiel Chemie quote changes, to 53,00, so 10 shares make 530,00 EUR. The
        // first button in the right title area reloads the data.
        startFeed(dataWith("52,30|1,10|2,15", "53,00|1,80|3,52"));
        ((ViewGroup) portfolio.findViewById(R.id.MainTitleRight)).getChildAt(0).performClick();
        settle();
        assertTrue(rows(list(portfolio)).get(1).startsWith("Beispiel Chemie AG | 15.12.2026 17:35 | 53,00 EUR | 3,52% | 10,00 Stk. | 530,00 EUR"));
    }

    @Test
    public void listsAndPositionsEditedOnThePortfolioScreenSurviveARestart() throws Exception {
        write("portfolios.csv", "d;Depot\n400001;4;20261201;50,00;10,00\n400002;4;20261201;20,00;5,00\n"
                + "wl;Merkliste\n400003;4;20261201;0,00;0,00\nwl;Alt\n400004;4;20261201;0,00;0,00\n");
        startApp();
        PortfolioActivity portfolio = open(R.id.Favs, PortfolioActivity.class);

        // Position 1 is the first depot row. The edit dialog's first field is the price and its
        // second the quantity.
        longPress(list(portfolio), 1, "Bearbeiten");
        inDialog(EditText.class, 0).setText("45,50");
        inDialog(EditText.class, 1).setText("20");
        button("Speichern").performClick();
        host.run(100);
        // 20 x 52,30 = 1.046,00 EUR now against 20 x 45,50 = 910,00 EUR bought, a profit of 136,00
        // EUR or 14,95 %.
        assertEquals("Beispiel Chemie AG | 15.12.2026 17:35 | 52,30 EUR | 2,15% | 20,00 Stk. | 1.046,00 EUR | 14,95% | 136,00 EUR",
                rows(list(portfolio)).get(1));
        longPress(list(portfolio), 2, "Löschen");
        host.run(100);
        // The header and one position remain.
        assertEquals(2, list(portfolio).getCount());

        clickSubMenu(portfolio, "Bearbeiten");
        saveList("Hauptdepot");
        assertEquals("Hauptdepot", rows(list(portfolio)).get(0));

        clickMenu(portfolio, "Portfolio");
        // Spinner entry 0 lists the watchlists below a "Watchlist" header, so child 2 is "Alt".
        inDialog(Spinner.class, 0).setSelection(0);
        host.run(100);
        ListView choice = inDialog(ListView.class, 0);
        assertEquals(Arrays.asList("Watchlist", "Merkliste", "Alt"), rows(choice));
        choice.performItemClick(choice.getChildAt(2), 2, 2);
        settle();
        assertEquals(Arrays.asList("Alt", "Hansa Versicherung AG | 15.12.2026 17:35 | 212,40 | 0,42%"), rows(list(portfolio)));
        // Deleting the current list makes the depot current again.
        clickSubMenu(portfolio, "Löschen");
        confirm();
        settle();
        assertEquals("Hauptdepot", rows(list(portfolio)).get(0));

        clickSubMenu(portfolio, "Neu");
        saveList("Technik");
        // A new list is empty and shows only its header.
        assertEquals(Arrays.asList("Technik"), rows(list(portfolio)));

        // Closing the host and clearing both singletons acts as a new start; the list opened last
        // and the file contents must both survive it.
        host.close();
        SettingsManager.Clear();
        PortfolioManager.Clear();
        host.launch(Main.class);
        runUntil(MarketOverviewActivity.class);
        portfolio = open(R.id.Favs, PortfolioActivity.class);
        assertEquals(Arrays.asList("Technik"), rows(list(portfolio)));
        // Alt is gone, and Technik, which has no positions, is written last as a header line only.
        assertEquals("d;Hauptdepot\n400001;4;20261201;45,50;20,00\nwl;Merkliste\n400003;4;20261201;0,00;0,00\nwl;Technik\n",
                read("portfolios.csv"));
    }

    @Test
    public void depotTotalsConvertEachPositionToEuroAndALossTurnsTheSummaryRed() throws Exception {
        // The second position has zero quantity.
        write("portfolios.csv", "d;Depot\n400026;4;20261201;110,00;10,00\n400001;4;20261201;50,00;0,00\n");
        startApp();
        PortfolioActivity portfolio = open(R.id.Favs, PortfolioActivity.class);

        // 10 x 101,20 CHF = 1.012 CHF = 1.074,88 EUR at 0,9415; bought for 1.100 CHF: 88 CHF = 93,47 EUR loss.
        List<String> rows = rows(list(portfolio));
        assertTrue(rows.get(1).endsWith("| 101,20 CHF | 0,22% | 10,00 Stk. | 1.074,88 EUR | -8,00% | -93,47 EUR"));
        // No quantity: zero totals, left out of every sum but the quotes.
        assertTrue(rows.get(2).endsWith("| 0,00 Stk. | 0,00 EUR | 0,00% | 0,00 EUR"));
        // The quotes add 101,20 / 0,9415 = 107,49 EUR and 52,30 EUR to 159,79 EUR. The day change
        // and all totals come from the CHF position alone, and -8,00 % is -88 / 1.100.
        assertEquals("Depotwert | 159,79 EUR | 0,22% | 10,00 Stk. | 1.074,88 EUR | -8,00% | -93,47 EUR",
                Host.text(summary(portfolio)));
        // A negative total profit selects the red bar drawable.
        assertEquals(R.drawable.depot_bar_red, shadowOf(summary(portfolio).getBackground()).getCreatedFromResId());
    }

    @Test
    public void portfoliosRoundTripThroughTheFileInGermanNumbers() throws Exception {
        PortfolioManager manager = PortfolioManager.getInstnace();
        manager.initManager(RuntimeEnvironment.getApplication());
        manager.startPortfolioManager();
        PortfolioList depot = new PortfolioList();
        // The name contains a semicolon; the header line keeps it as written, and reading back
        // yields the whole name.
        depot.setName("Depot; USA");
        depot.setPortfolioListType(PortfolioList.PortfolioListType.Depot);
        PortfolioItem item = new PortfolioItem();
        item.setID("400020");
        item.setGroup("4");
        item.setPrice(1234.5f);
        item.setQuantity(0.25f);
        depot.add(item);
        // A list built without setters is written as a watchlist named "Neue Liste", ahead of the
        // depot.
        manager.addPortfolio(new PortfolioList());
        manager.addPortfolio(depot);

        // Clearing the singleton makes the second instance read everything from the file.
        PortfolioManager.Clear();
        PortfolioManager reloaded = PortfolioManager.getInstnace();
        reloaded.initManager(RuntimeEnvironment.getApplication());
        reloaded.startPortfolioManager();

        assertTrue(read("portfolios.csv").startsWith("wl;Neue Liste\nd;Depot; USA\n400020;4;"));
        // Price 1234.5 and quantity 0.25 are written with a dot for thousands and a comma for
        // decimals, to two places.
        assertTrue(read("portfolios.csv").endsWith(";1.234,50;0,25\n"));
        PortfolioList list = reloaded.getPortfolioLists().get(1);
        assertEquals(PortfolioList.PortfolioListType.Depot, list.getPortfolioListType());
        assertEquals("Depot; USA", list.getName());
        assertEquals(1234.5f, list.get(0).getPrice(), 0.001f);
        assertEquals(0.25f, list.get(0).getQuantity(), 0.001f);
        assertEquals(PortfolioList.PortfolioListType.Watchlist, reloaded.getPortfolioLists().get(0).getPortfolioListType());

        // deleting the remembered current list makes the first of the others current
        SettingsManager.getInstance(Robolectric.buildActivity(Activity.class).get());
        // SettingsManager is first set up with an activity, so the current list can be saved in
        // the settings.
        reloaded.setCurrentPortfolioList(list);
        reloaded.SaveCurrentPortfolioInSettings();
        reloaded.deleteCurrentPortfolio();
        assertEquals("Neue Liste", reloaded.getCurrentPortfolioList().getName());
    }

    @Test
    public void theCurrentListSavedWithAnEmptyNameIsReadBackOnTheNextStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The setting is stored with an empty value, and the singleton is then cleared, so the
        // next getInstance reads it back from storage; the value comes back empty rather than
        // missing.
        SettingsManager.getInstance(activity).addSettings("lastPortfolio", "");
        SettingsManager.Clear();

        assertEquals("", SettingsManager.getInstance(activity).getSetting("lastPortfolio"));
    }

    @Test
    public void anOldFavoritesFileBecomesTheWatchlistAlteFavListe() throws Exception {
        // Each line holds id;group, and the line without a separator is skipped.
        write("favorites.csv", "400003;4\n600001;6\nkaputt\n");
        PortfolioManager manager = PortfolioManager.getInstnace();
        manager.initManager(RuntimeEnvironment.getApplication());

        manager.startPortfolioManager();

        // Migration deletes the old file and writes its entries to portfolios.csv as the watchlist
        // "Alte Fav Liste".
        assertFalse(file("favorites.csv").exists());
        assertEquals(1, manager.getPortfolioLists().size());
        PortfolioList list = manager.getPortfolioLists().get(0);
        assertEquals("Alte Fav Liste", list.getName());
        assertEquals(PortfolioList.PortfolioListType.Watchlist, list.getPortfolioListType());
        assertEquals(Arrays.asList("400003;4", "600001;6"),
                Arrays.asList(list.get(0).getID() + ";" + list.get(0).getGroup(), list.get(1).getID() + ";" + list.get(1).getGroup()));
        assertTrue(read("portfolios.csv").startsWith("wl;Alte Fav Liste\n400003;4;"));
    }
}
