package de.britera.finanzennet.android;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.TextView;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;
import de.britera.finanzennet.android.DataProvider.FeedParser;
import de.britera.finanzennet.android.DataProvider.Handler.NewsDetailXmlHandler;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsDetailActivity extends MainActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set Content View
		setContentView(R.layout.detail_news);

		// Get Parameter from Bundle
		String identifier = getIntent().getExtras().getString("Identifier");
		this.setTitle("");

		// Get Data for Detail View
		showProgressDialog();
		// The identifier from NewsActivity selects the article. intype=2 asks for the detail form;
		// the list uses intype=1.
		FeedParser parser = new FeedParser(this, getStringFromRessource(R.string.script_data_url) + "?intype=2&pkID=" + identifier);
		parser.setDataObjectsParserListener(new FeedParser.DataObjectsParserListener()
		{
			@Override
			public void onFinish(List<DataGroup> groups)
			{
				DisplayData(groups);
			}
		});
		
		parser.parseDataObjects(new NewsDetailXmlHandler());
	}

	protected void DisplayData(List<DataGroup> data)
	{
		// Only a result with exactly one group that has an item is shown, and only that group's
		// first item is read. Any other result, such as an article the feed no longer has, leaves
		// the view unchanged and only hides the progress dialog.
		if (data != null && data.size() == 1 && data.get(0).getItems().size() > 0)
		{
			// There is only one element
			DataItem item = data.get(0).getItems().get(0);

			// Display Data
			TextView headline = ((TextView) findViewById(R.id.DetailNewsTitle));
			headline.setText(item.get("h"));

			TextView content = ((TextView) findViewById(R.id.DetailNewsContent));
			String contentText = item.get("c");
			content.setText(PrepareText(contentText));

			// Date and time, joined by a space, form the refresh label.
			refreshTime(item.get("d") + " " + item.get("t"));
		}

		hideProgressDialog();
	}

	/**
	 * Turns the markup in the content into styled text: bold spans, line breaks taken from tags,
	 * and other tags removed.
	 */
	public SpannableStringBuilder PrepareText(String text)
	{
		SpannableStringBuilder stext = new SpannableStringBuilder(text);

		// Bold spans are set before any tag is removed, while the match offsets still fit the
		// text.
		Pattern pattern = Pattern.compile("<b>.*?</b>");
		Matcher matcher = pattern.matcher(stext);
		while (matcher.find())
			stext.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), matcher.start(), matcher.end(), 0);

		// An entity starting with o or O, up to its own ';', becomes that letter.
		pattern = Pattern.compile("&(o|O).+?;");
		matcher = pattern.matcher(stext.toString());
		int dif = 0;
		while (matcher.find())
		{
			stext.replace(matcher.start() - dif, matcher.end() - dif, matcher.group(1));
			dif += matcher.end() - matcher.start() - 1;
		}

		// Raw newlines are dropped before <br> and <p> become newlines, so only the markup decides
		// line breaks.
		pattern = Pattern.compile("(\n|Zur.Meldung)");
		matcher = pattern.matcher(stext.toString());
		dif = 0;
		while (matcher.find())
		{
			stext.replace(matcher.start() - dif, matcher.end() - dif, "");
			dif += matcher.end() - matcher.start();
		}

		pattern = Pattern.compile("<br>");
		matcher = pattern.matcher(stext.toString());
		dif = 0;
		while (matcher.find())
		{
			stext.replace(matcher.start() - dif, matcher.end() - dif, "\n");
			dif += matcher.end() - matcher.start() - 1;
		}

		pattern = Pattern.compile("(</p>|<p>)");
		matcher = pattern.matcher(stext.toString());
		dif = 0;
		while (matcher.find())
		{
			stext.replace(matcher.start() - dif, matcher.end() - dif, "\n\n");
			dif += matcher.end() - matcher.start() - 2;
		}

		// This pass runs after the <br> and <p> passes; earlier, it would delete those tags before
		// they became newlines.
		pattern = Pattern.compile("<.+?>");
		matcher = pattern.matcher(stext.toString());
		dif = 0;
		while (matcher.find())
		{
			stext.replace(matcher.start() - dif, matcher.end() - dif, "");
			dif += matcher.end() - matcher.start();
		}

		// This pass runs last, so runs of three or more newlines from adjacent paragraph tags
		// shrink to one blank line.
		pattern = Pattern.compile("\n{3,}");
		matcher = pattern.matcher(stext.toString());
		dif = 0;
		while (matcher.find())
		{
			stext.replace(matcher.start() - dif, matcher.end() - dif, "\n\n");
			dif += matcher.end() - matcher.start() - 2;
		}

		return stext;
	}
}
