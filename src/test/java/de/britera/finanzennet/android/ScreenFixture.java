/*
 * Base class for the screen tests: it runs the app through a Host against a local feed server and
 * ad server. It gives helpers to wait for screens, click menu entries and read list rows as text.
 * Before each test it clears the SettingsManager and PortfolioManager singletons, so no list or
 * setting carries over from an earlier test. After each test it closes the host and stops both
 * servers. Tests usually call startApp, or startFeed and startAds followed by host.launch, and
 * then use runUntil so the clock advances until the expected screen is on top.
 */
package de.britera.finanzennet.android;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.britera.finanzennet.android.Manager.SettingsManager;
import de.britera.finanzennet.android.PortfolioProvider.PortfolioManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import standin.ads.AdServer;
import standin.feed.FeedServer;
import start.Host;

/**
 * Runs the app as the start does, against the feed and ad stand-ins, and resets the app's
 * singletons between tests.
 */
public abstract class ScreenFixture {
    /**
     * Feed text read by startFeed and copied by dataWith; the path is relative to the working
     * directory.
     */
    protected static final Path DATA = Paths.get("stubs/data/feed.txt");
    /**
     * Shared by all helpers: it launches activities, advances the clock and reports the top
     * screen.
     */
    protected final Host host = new Host();
    /**
     * Holds at most one running feed server; stopFeed sets it back to null, so calling stopFeed
     * twice does nothing the second time.
     */
    private FeedServer _feed;
    private AdServer _ads;

    @Before
    public void resetApp() {
        SettingsManager.Clear();
        PortfolioManager.Clear();
    }

    @After
    public void stopAll() {
        // Screens are closed before the servers stop.
        host.close();
        stopFeed();
        if (_ads != null) {
            _ads.stop();
        }
    }

    protected void startFeed(Path data) throws IOException {
        // A new server replaces the field without stopping the old one, so tests call stopFeed
        // before starting a second feed.
        _feed = new FeedServer(8631, data);
        _feed.start();
    }

    protected void stopFeed() {
        if (_feed != null) {
            _feed.stop();
            _feed = null;
        }
    }

    protected void startAds(String script) throws IOException {
        // A null script means no ad is served, which is how startApp starts it.
        _ads = new AdServer(8632, script);
        _ads.start();
    }

    /** The feed data with texts replaced (text, replacement, ...), in a new file. */
    protected static Path dataWith(String... replacements) throws IOException {
        Path copy = Files.createTempFile("feed", ".txt");
        String data = new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8);
        // Arguments come in pairs of text and replacement. Each pair replaces every literal
        // occurrence, and later pairs see text already changed by earlier ones. For example,
        // dataWith("16.012,34", "16.500,00") changes the DAX value wherever it appears.
        for (int i = 0; i < replacements.length; i += 2) {
            data = data.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(copy, data.getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    /** Starts the app with the stand-ins' data and no ad, and waits for the market overview. */
    protected MarketOverviewActivity startApp() throws IOException {
        startFeed(DATA);
        startAds(null);
        host.launch(Main.class);
        return runUntil(MarketOverviewActivity.class);
    }

    /** Lets the app run until the given screen is on top, ten seconds at most. */
    protected <T extends Activity> T runUntil(Class<T> screen) {
        // At most 100 steps of 100 ms. If the screen never comes, the cast below throws when
        // another screen is on top, and returns null when no screen is.
        for (int i = 0; i < 100 && !screen.isInstance(host.top()); i++) {
            host.run(100);
        }
        return screen.cast(host.top());
    }

    /** Clicks the options menu item of the given title, as the menu key and a tap do. */
    protected static void clickMenu(Activity activity, String title) {
        // A fresh menu filled by onCreateOptionsMenu holds the items as the activity builds them
        // now, so titles follow the current language.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item whose title text matches is clicked; if none matches, the test fails.
            if (title.contentEquals(item.getTitle())) {
                ((RoboMenuItem) item).click();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The first list inside the given view, or null. */
    protected static ListView list(View view) {
        // Depth-first search in child order that returns the first ListView it meets.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first list of the screen's content, or null. */
    protected static ListView list(Activity activity) {
        return list(activity.findViewById(R.id.MainContent));
    }

    /** The texts of the rows the list shows, one per row. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Only attached children are read, so rows scrolled off screen are missing, and a long
        // adapter gives fewer rows than items.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(Host.text(list.getChildAt(i)));
        }
        return rows;
    }
}
