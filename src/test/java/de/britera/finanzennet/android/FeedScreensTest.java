/*
 * Runs the app's feed screens under Robolectric through the ScreenFixture helpers: each test
 * starts the app, moves between activities by tapping rows and title buttons, lets the app run on
 * the host in time slices until the expected screen or text appears, and checks texts, visibility
 * and intent extras. One test records the HTTP addresses the app fetches through a process-wide
 * response cache, which @After removes again. The last two tests call PrepareText directly on
 * unstarted activities to pin down how markup and entities become displayed text.
 */
package de.britera.finanzennet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.Controls.ToggleList.ToggleList;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import start.Host;

/**
 * Index and instrument details, the chart screen, the top/flop list, news and videos,
 * each run through its screens as a user does; then the markup rules the texts rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest extends ScreenFixture {
    /** The addresses the app asked for over HTTP, once recordRequests is on. */
    private final List<String> _asked = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void stopRecording() {
        // The default ResponseCache is process-wide, so leaving it set would keep recording in
        // later tests.
        ResponseCache.setDefault(null);
    }

    /** Records every HTTP address the app asks for, through a response cache that never answers. */
    private void recordRequests() {
        // URL connections consult the default cache before fetching, so get sees every address;
        // returning null counts as a miss, and the request goes out unchanged.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                _asked.add(uri.toString());
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Nothing is stored, so later requests are never answered from this cache.
                return null;
            }
        });
    }

    /** Lets the app run until the condition holds, ten seconds at most. */
    private void waitFor(BooleanSupplier condition) {
        // Checks before each 100 ms slice, at most 100 slices, which is ten seconds of app time;
        // the assert after the loop fails if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.run(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps the row at the given position, as a finger on the list does. */
    private void tap(ListView list, int position) {
        // The position doubles as the child index, which matches only while the list's first row
        // is shown at the top; the 200 ms run lets the click take effect.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        host.run(200);
    }

    private static View titleButton(Activity activity, int side) {
        // The first child of the container with the given id, e.g. the button inside
        // R.id.MainTitleRight.
        return ((ViewGroup) activity.findViewById(side)).getChildAt(0);
    }

    /** Starts the screen from the given one with the given intent, as the app does, and waits for it. */
    private <T extends Activity> T open(MainActivity from, Intent intent, Class<T> screen) {
        // Request code 0; no test here checks the result.
        from.startActivityForResult(intent, 0);
        return runUntil(screen);
    }

    @Test
    public void tappingAnIndexShowsItsDetailWithChartAndATitleButtonToItsTopFlopList() throws Exception {
        MarketOverviewActivity overview = startApp();

        // Row 1 opens the index detail.
        tap(list(overview), 1);
        DetailViewActivity detail = runUntil(DetailViewActivity.class);
        // The detail fills in only after its data arrives, so the title is awaited before any
        // check.
        waitFor(() -> !Host.text(detail.findViewById(R.id.MainTitle)).isEmpty());

        assertEquals("DAX", Host.text(detail.findViewById(R.id.MainTitle)));
        assertEquals("Stand: 15.12.2026 17:35", Host.text(detail.findViewById(R.id.RefreshTime)));
        assertEquals("Deutscher Aktienindex | 16.012,34 | 120,78 | 0,76% | Tief | 15.828,00 | Hoch | 16.060,38"
                + " | Zeit | 17:35 | Der DAX umfasst die 40 nach Marktkapitalisierung führenden Unternehmen an der"
                + " Frankfurter Börse.", Host.text(detail.findViewById(R.id.MainContent)));
        Drawable chart = ((ImageView) detail.findViewById(R.id.DetailViewChart)).getDrawable();
        // The chart is sized 300 by 140 dip, converted through the activity's own density.
        assertEquals(detail.getDipInPixel(300), chart.getIntrinsicWidth());
        assertEquals(detail.getDipInPixel(140), chart.getIntrinsicHeight());
        assertEquals("Top 10", Host.text(detail.findViewById(R.id.MainTitleRight)));

        // The right title button opens the top list; its extras carry the index id and name with
        // IsTop true.
        titleButton(detail, R.id.MainTitleRight).performClick();
        TopFlopActivity topFlop = runUntil(TopFlopActivity.class);

        assertEquals("1", topFlop.getIntent().getStringExtra("Identifier"));
        assertEquals("DAX", topFlop.getIntent().getStringExtra("ElementName"));
        assertTrue(topFlop.getIntent().getBooleanExtra("IsTop", false));
        assertEquals("DAX", Host.text(topFlop.findViewById(R.id.MainTitleLeft)));
    }

    @Test
    public void anInstrumentDetailTogglesBetweenInfosAndNewsWhoseItemOpensTheArticle() throws Exception {
        MarketOverviewActivity overview = startApp();
        // As the top/flop list and the search open an instrument: its id and type (4 = share).
        Intent intent = overview.getIntent(DetailViewActivity.class);
        intent.putExtra("Identifier", "400001");
        intent.putExtra("Type", 4);
        DetailViewActivity detail = open(overview, intent, DetailViewActivity.class);
        // The news list exists only once the detail has loaded.
        waitFor(() -> list(detail) != null);
        View description = detail.findViewById(R.id.DetailViewDescription);
        ListView news = list(detail);

        assertEquals("Beispiel Chemie AG", Host.text(detail.findViewById(R.id.MainTitle)));
        assertEquals("Beispiel Chemie AG | 52,30 | 1,10 | 2,15% | Tief | 50,99 | Hoch | 52,46 | Zeit | 17:35"
                + " | Hersteller von Spezialchemikalien mit Sitz in Ludwigshafen. Das Unternehmen beschäftigt rund"
                + " 12.000 Mitarbeiter.", Host.text(detail.findViewById(R.id.MainContent)));
        assertEquals("News", Host.text(detail.findViewById(R.id.MainTitleRight)));
        // News start hidden behind the description.
        assertEquals(View.GONE, news.getVisibility());

        // The first press swaps to news: description and chart hide, and the button then offers
        // Infos.
        titleButton(detail, R.id.MainTitleRight).performClick();
        host.run(200);

        assertEquals("Infos", Host.text(detail.findViewById(R.id.MainTitleRight)));
        assertEquals(View.GONE, description.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.DetailViewChart).getVisibility());
        // The list starts with a header row followed by the articles.
        assertEquals(Arrays.asList("News", "Beispiel Chemie hebt Jahresprognose an"), rows(news));

        titleButton(detail, R.id.MainTitleRight).performClick();

        // Checked without running the host, so the swap back is expected to complete within the
        // click itself.
        assertEquals("News", Host.text(detail.findViewById(R.id.MainTitleRight)));
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(View.GONE, news.getVisibility());

        titleButton(detail, R.id.MainTitleRight).performClick();
        host.run(200);
        // Row 1 is the first article below the header, and it opens with that article's id.
        tap(news, 1);
        NewsDetailActivity article = runUntil(NewsDetailActivity.class);
        waitFor(() -> !Host.text(article.findViewById(R.id.DetailNewsTitle)).isEmpty());

        assertEquals("1001", article.getIntent().getStringExtra("Identifier"));
        assertEquals("Beispiel Chemie hebt Jahresprognose an", Host.text(article.findViewById(R.id.DetailNewsTitle)));
    }

    @Test
    public void aRotatedDisplayShowsTheFullSizeChartWhoseRangeButtonsLoadTheirChart() throws Exception {
        // Recording starts before the app, so the first chart request is caught.
        recordRequests();
        MarketOverviewActivity overview = startApp();
        // After a 90-degree rotation the detail is expected to show only the full-size chart: the
        // navigation menu hides and the content has one child.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        tap(list(overview), 1);
        DetailViewActivity detail = runUntil(DetailViewActivity.class);
        waitFor(() -> !Host.text(detail.findViewById(R.id.MainTitle)).isEmpty());
        ViewGroup chartScreen = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.MainContent)).getChildAt(0);
        ToggleList ranges = (ToggleList) chartScreen.getChildAt(1);
        // Expected chart address: full display width, display height minus 110 dip, and each range
        // button's value appended.
        String chart = "http://localhost:8631/chart?inWidth=" + detail.getDisplayWidth()
                + "&inHeight=" + (detail.getDisplayHeight() - detail.getDipInPixel(110)) + "&stID=1&inType=1&inTime=";

        assertEquals("DAX", Host.text(detail.findViewById(R.id.MainTitle)));
        assertEquals(View.GONE, detail.findViewById(R.id.NavigationMenu).getVisibility());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.MainContent)).getChildCount());
        assertEquals("Intraday | Woche | Monat | Jahr | 3 Jahre", Host.text(ranges));
        // Range button 3 is preselected, and its request carries 10000.
        assertTrue(ranges.getChildAt(3).isSelected());
        assertTrue(_asked.contains(chart + "10000"));

        ranges.getChildAt(1).performClick();
        // Pressing range 1 requests the same chart with 7; the run after it lets the image arrive.
        waitFor(() -> _asked.contains(chart + "7"));
        host.run(300);

        assertTrue(ranges.getChildAt(1).isSelected());
        assertFalse(ranges.getChildAt(3).isSelected());
        ImageView image = (ImageView) ((ViewGroup) chartScreen.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The image shown is as wide as the display.
        assertEquals(detail.getDisplayWidth(), image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void theTopFlopListFlipsBetweenTopAndFlopAndATapOpensTheDetail() throws Exception {
        MarketOverviewActivity overview = startApp();
        // As the DAX detail's title button opens it.
        Intent intent = overview.getIntent(TopFlopActivity.class);
        intent.putExtra("Identifier", "1");
        intent.putExtra("Group", "1");
        intent.putExtra("ElementName", "DAX");
        intent.putExtra("IsTop", true);
        TopFlopActivity topFlop = open(overview, intent, TopFlopActivity.class);
        // Eleven children: a header row and ten instruments.
        waitFor(() -> list(topFlop).getChildCount() == 11);
        List<String> top = rows(list(topFlop));

        assertEquals("Top/Flop", Host.text(topFlop.findViewById(R.id.MainTitle)));
        assertEquals("Flop 10", Host.text(topFlop.findViewById(R.id.MainTitleRight)));
        assertEquals("DAX", top.get(0));
        assertEquals("Südstern Pharma AG | 15.12.2026 17:35 | 67,55 | 3,12%", top.get(1));
        assertEquals("Nordwind Energie AG | 15.12.2026 17:35 | 18,74 | -1,32%", top.get(10));

        titleButton(topFlop, R.id.MainTitleRight).performClick();
        // The flip is awaited by the first instrument row changing.
        waitFor(() -> rows(list(topFlop)).get(1).startsWith("Mittelland"));
        List<String> flop = rows(list(topFlop));

        assertEquals("Flop 10", Host.text(topFlop.findViewById(R.id.MainTitle)));
        assertEquals("Top 10", Host.text(topFlop.findViewById(R.id.MainTitleRight)));
        assertEquals("Mittelland Bank AG | 15.12.2026 17:35 | 11,86 | -2,08%", flop.get(1));
        assertEquals("Elbtal Software AG | 15.12.2026 17:35 | 143,90 | 1,76%", flop.get(10));

        // Tapping the first flop row opens its detail with that instrument's id.
        tap(list(topFlop), 1);
        DetailViewActivity detail = runUntil(DetailViewActivity.class);
        waitFor(() -> !Host.text(detail.findViewById(R.id.MainTitle)).isEmpty());

        assertEquals("400005", detail.getIntent().getStringExtra("Identifier"));
        assertEquals("Mittelland Bank AG", Host.text(detail.findViewById(R.id.MainTitle)));
        assertEquals("Stand: 15.12.2026 17:35", Host.text(detail.findViewById(R.id.RefreshTime)));
    }

    @Test
    public void theNewsMenuButtonListsTheNewsAndATapShowsTheArticleAsText() throws Exception {
        // The feed data is altered through dataWith so it carries umlaut entities; startAds(null)
        // and launching Main take the place of startApp here.
        startFeed(dataWith("Höher notierten", "H&ouml;her notierten", "der Ölpreis", "der &Ouml;lpreis"));
        startAds(null);
        host.launch(Main.class);
        MarketOverviewActivity overview = runUntil(MarketOverviewActivity.class);

        overview.findViewById(R.id.MenuNews).performClick();
        NewsActivity news = runUntil(NewsActivity.class);
        waitFor(() -> list(news).getChildCount() > 0);
        List<String> rows = rows(list(news));

        assertEquals("News", Host.text(news.findViewById(R.id.MainTitle)));
        assertEquals(Arrays.asList("Top-News", "Beispiel Chemie hebt Jahresprognose an | 15.12.2026 09:12",
                "DAX schließt mit Gewinnen | 15.12.2026 17:40", "Nordwind Energie senkt Dividende | 15.12.2026 11:05",
                "Unternehmen"), rows.subList(0, 5));
        assertEquals("Märkte", rows.get(8));
        // Eleven rows, with section headers at 0, 4 and 8.
        assertEquals(11, rows.size());

        tap(list(news), 2);
        NewsDetailActivity article = runUntil(NewsDetailActivity.class);
        waitFor(() -> !Host.text(article.findViewById(R.id.DetailNewsTitle)).isEmpty());

        assertEquals("DAX schließt mit Gewinnen", Host.text(article.findViewById(R.id.DetailNewsTitle)));
        // The article shows the entity-encoded words without umlauts, as Olpreis and Hoher,
        // whereas descriptions get the umlaut letters from PrepareText.
        assertEquals("\n\nFrankfurt - Der deutsche Leitindex hat den Handel fester beendet.\n"
                + "Gefragt waren vor allem Chemie- und Pharmawerte.\n\n"
                + "Am Devisenmarkt legte der Euro leicht zu, der Olpreis gab nach. Hoher notierten auch die Nebenwerte.\n\n",
                Host.text(article.findViewById(R.id.DetailNewsContent)));
        assertEquals("Stand: 15.12.2026 17:40", Host.text(article.findViewById(R.id.RefreshTime)));

        // an article the feed no longer has leaves an empty screen
        article.finish();
        // Lets the list screen come back to the front before the feed changes.
        host.run(200);
        stopFeed();
        startFeed(dataWith("N|Top-News|1002|", "#"));
        // The list still shows the old rows, so row 2 opens an article the new feed no longer has.
        tap(list(news), 2);
        NewsDetailActivity gone = runUntil(NewsDetailActivity.class);
        host.run(1000);
        assertEquals("", Host.text(gone.findViewById(R.id.DetailNewsTitle)));
        // No dialog is left showing for the missing article.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theVideoListExpandsATappedRowWhoseQualityButtonOpensThePlayer() throws Exception {
        MarketOverviewActivity overview = startApp();

        overview.findViewById(R.id.Movie).performClick();
        MovieActivity videos = runUntil(MovieActivity.class);
        // Four children: a header and three videos.
        waitFor(() -> list(videos).getChildCount() == 4);

        assertEquals("Videos", Host.text(videos.findViewById(R.id.MainTitle)));
        assertEquals(Arrays.asList("Aktuelle Videos", "Marktbericht am Mittag", "Wochenausblick: Was die Börse bewegt",
                "Im Gespräch: Anlagestrategien für 2027"), rows(list(videos)));

        tap(list(videos), 2);
        // Tapping row 3 after row 2 leaves only row 3 expanded with its LQ and HQ buttons.
        tap(list(videos), 3);

        assertEquals(Arrays.asList("Aktuelle Videos", "Marktbericht am Mittag", "Wochenausblick: Was die Börse bewegt",
                "Im Gespräch: Anlagestrategien für 2027 | LQ | HQ"), rows(list(videos)));

        // The low-quality button opens the player with that video's low-quality file.
        list(videos).getChildAt(3).findViewById(R.id.VideoLowQuali).performClick();
        MovieDetailActivity player = runUntil(MovieDetailActivity.class);
        // The VideoView sits three levels inside the content area.
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) ((ViewGroup) player.findViewById(R.id.MainContent))
                .getChildAt(0)).getChildAt(0)).getChildAt(0);

        assertEquals("Video", Host.text(player.findViewById(R.id.MainTitle)));
        assertEquals("http://localhost:8631/video/3_lo.mp4", shadowOf(video).getVideoPath());
    }

    @Test
    public void newsMarkupBecomesTextWithBoldSpansLineBreaksAndNoTags() {
        // Called on an activity that was never started, so PrepareText is expected to work without
        // a screen.
        SpannableStringBuilder text = new NewsDetailActivity().PrepareText("<p><b>Berlin</b> - Erste Zeile<br>zweite"
                + " Zeile<br>dritte Zeile</p>\n<p>Mit <a href=\"x\">Link</a> und <i>Kursiv</i>. Zur Meldung</p><p></p><p>Ende</p>");

        // Paragraphs become blank lines and br single line breaks, other tags vanish, the newline
        // between paragraphs and the trailing "Zur Meldung" are dropped, and the empty paragraph
        // adds nothing.
        assertEquals("\n\nBerlin - Erste Zeile\nzweite Zeile\ndritte Zeile\n\nMit Link und Kursiv. \n\nEnde\n\n",
                text.toString());
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        // Only b leaves a style span; i does not, so Kursiv stays plain.
        assertEquals(1, bold.length);
        assertEquals("Berlin", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
    }

    @Test
    public void umlautEntitiesInDescriptionsBecomeTheirLetters() {
        DetailViewActivity detail = new DetailViewActivity();

        // Each of the six umlaut entities, upper and lower case, becomes its letter.
        assertEquals("Äpfel, Bär, Öl, Köln, Über, Tür",
                detail.PrepareText("&Auml;pfel, B&auml;r, &Ouml;l, K&ouml;ln, &Uuml;ber, T&uuml;r").toString());
        // null input gives an empty text rather than an exception.
        assertEquals("", detail.PrepareText(null).toString());
    }
}
