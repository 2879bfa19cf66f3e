/*
 * Shows news headlines loaded from a feed as a grouped list, and opens a detail screen for a
 * tapped headline. onCreate builds the list and sets its click handler and item renderer, then
 * shows a progress dialog and starts the feed parser. The parser's finish callback fills the list
 * and hides the dialog. A tap passes the item's "id" value to ShowDetails, which starts
 * NewsDetailActivity with it as the "Identifier" extra.
 */
package de.britera.finanzennet.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedGroup;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedList;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.FeedParser;
import de.britera.finanzennet.android.DataProvider.Handler.NewsXmlHandler;

import java.util.HashMap;
import java.util.List;

public class NewsActivity extends MainActivity
{
	private SeparatedList _separatedList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTitle(getStringFromRessource(R.string.news_overview_title));
		refreshTime();

		_separatedList = new SeparatedList(this);

		setContentView(_separatedList);

		_separatedList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> separatedAdapter, View view, int position, long id)
			{
				SeparatedItem item = (SeparatedItem) separatedAdapter.getItemAtPosition(position);

				ShowDetails(item.getValue("id"));
			}
		});

		_separatedList.SetViewRendererItem(new SeparatedList.ViewRendererItem()
		{
			@Override
			public View CreateItemView(Context context, SeparatedItem item)
			{
				// Create Item View and Save UI Elements to View
				View view = getContentView(R.layout.newslist_item);
				// The map is stored as the view's tag and is what UpdateItemView receives as
				// controls, so its keys must match the ones read there.
				HashMap<String, View> holder = new HashMap<String, View>();
				holder.put("NewsName", view.findViewById(R.id.NewsName));
				holder.put("NewsDate", view.findViewById(R.id.NewsDate));
				view.setTag(holder);
				return view;
			}

			@Override
			public void UpdateItemView(HashMap<String, View> controls, SeparatedItem item)
			{
				// Set View
				TextView newsName = ((TextView) controls.get("NewsName"));
				TextView newsDate = ((TextView) controls.get("NewsDate"));

				newsName.setText(item.getValue("n"));
				
				// An item without a "d" value hides the date line; otherwise the date and the "t"
				// value are joined with one space.
				if(item.getValue("d") == null)
					newsDate.setVisibility(View.GONE);
				else
					newsDate.setText(item.getValue("d") + " " + item.getValue("t"));
			}
		});
		
		showProgressDialog();
		
		// Get Data
		FeedParser parser = new FeedParser(this, getStringFromRessource(R.string.script_data_url) + "?intype=1");
		// The listener is set before parseDataObjects is called, so the finished result reaches
		// this callback.
		parser.setDataObjectsParserListener(new FeedParser.DataObjectsParserListener()
		{
			@Override
			public void onFinish(List<DataGroup> groups)
			{
				// Existing groups are cleared first, so the list holds only this result's groups,
				// one per DataGroup and in the feed's order.
				_separatedList.clearGroupList();

				// Add Data to Separated List
				for (DataGroup dataGroup : groups)
				{
					SeparatedGroup group = _separatedList.addGroup(dataGroup.getTitle());
					group.addItems(dataGroup.getItems());
				}

				// The list is refreshed once, after all groups are added, and then the dialog
				// shown before parsing is hidden.
				_separatedList.updateDataSource();
				hideProgressDialog();
			}
		});
		
		parser.parseDataObjects(new NewsXmlHandler());
	}

	public void ShowDetails(String identifier)
	{
		// Create Intent to Detail Activity
		Intent in = getIntent(NewsDetailActivity.class);
		in.putExtra("Identifier", identifier);
		startActivityForResult(in, 0);
	}
}
