/*
 * Stores the feed address given at construction. Each getInputStream call opens a new URL
 * connection to that address and returns its stream for a subclass to parse.
 */
package de.britera.finanzennet.android.DataProvider;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Opens the feed URL that the parsers read.
 */
public abstract class BaseFeedParser {
    private final String _feedUrl;

    protected BaseFeedParser(MainActivity context, String feedUrl) {
        _feedUrl = feedUrl;
    }

    protected InputStream getInputStream() throws IOException {
        return new URL(_feedUrl).openConnection().getInputStream();
    }
}
