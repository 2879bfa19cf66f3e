/*
 * Shows a top or flop ranking for one list and lets the user switch between the two or open a
 * row's details. onCreate reads the list id, direction and name from the intent extras. It then
 * sets a left title button that closes the screen and a right one that toggles the ranking, and
 * loads the data. showList() builds the request from _identifier, _isTop and _itemCount, and its
 * parser callback passes the groups to showList(List), which rebuilds the single group.
 * toggleTopFlop flips _isTop, reloads the list and relabels the right button.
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
import de.britera.finanzennet.android.Controls.TitleButton;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.FeedParser;
import de.britera.finanzennet.android.DataProvider.Handler.TopFlopXmlHandler;

import java.util.HashMap;
import java.util.List;

public class TopFlopActivity extends MainActivity {
	
	private SeparatedList _separatedList;
	private TitleButton _topFlopActivityButton;
	/**
	 * These defaults are replaced by the intent extras in onCreate. _itemCount is never changed,
	 * so each request asks for 10 rows.
	 */
	private boolean _isTop = true;
	private String _identifier = "1";
	private String _listName = "DAX";
	private int _itemCount = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getStringFromRessource(R.string.topflop_overview_title));

		Bundle extraData = getIntent().getExtras();
		// Bundle.getString returns null for a missing key, so the list id and the title both
		// depend on the caller supplying these extras.
		_identifier = extraData.getString("Identifier");
		_isTop = extraData.getBoolean("IsTop");
		_listName = extraData.getString("ElementName");

		// The left button is labelled with the list name and only finishes this activity.
		TitleButton elementDetailActivityButton = new TitleButton(this);
		elementDetailActivityButton.setText(_listName);
		elementDetailActivityButton.setCorner(TitleButton.Corner.LEFT);
		elementDetailActivityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		setTitleLeftButton(elementDetailActivityButton);
		setTopFlopButton();
		
		_separatedList = new SeparatedList(this);
		setContentView(_separatedList);
		_separatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			public void onItemClick(android.widget.AdapterView<?> separatedAdapter, View arg1, int position, long arg3) {
				SeparatedItem item  = (SeparatedItem)separatedAdapter.getItemAtPosition(position);
				// The row's "id" is opened in details with a fixed type of 4.
				showDetails(item.getValue("id"));
			}
		});
		_separatedList.SetViewRendererItem(new SeparatedList.ViewRendererItem() {
			
			public View CreateItemView(Context context, SeparatedItem item)
			{
				// Holder keys must match the names UpdateItemView reads back.
				View view = getContentView(R.layout.topflop_item);
				HashMap<String, View> holder = new HashMap<String, View>();
				holder.put("TopFlopName", view.findViewById(R.id.TopFlopName));
				holder.put("TopFlopDate", view.findViewById(R.id.TopFlopDate));
				holder.put("TopFlopQuote", view.findViewById(R.id.TopFlopQuote));
				holder.put("TopFlopPerformancePercent", view.findViewById(R.id.TopFlopPerformancePercent));
				view.setTag(holder);
				return view;
			}
			public void UpdateItemView(HashMap<String, View> controls, SeparatedItem item)
			{
				TextView name = (TextView)controls.get("TopFlopName");
				TextView date = (TextView)controls.get("TopFlopDate");
				TextView quote = (TextView)controls.get("TopFlopQuote");
				TextView performance = (TextView)controls.get("TopFlopPerformancePercent");
				
				String shortName = item.getValue("sn");
				// Names longer than 13 characters get size 11, otherwise 18. Names longer than 22
				// are cut to 19 characters plus "...", so a 25-character name shows as 22.
				if (shortName.length() > 13) {
					name.setTextSize(11);
				} else
					name.setTextSize(18);
				if (shortName.length() > 22) {
					shortName = shortName.substring(0, 19) + "...";
				}
				name.setText(shortName);
				date.setText(item.getValue("d") + " " +item.getValue("t"));
				quote.setText(item.getValue("k"));
				
				// A leading minus turns the value red. Everything else, zero included, is green.
				if (item.getValue("r").toString().startsWith("-"))
					performance.setTextColor(getResources().getColor(R.color.Red));
				else
					performance.setTextColor(getResources().getColor(R.color.Green));
				
				performance.setText(item.getValue("r") + "%");
			}
		});
		showList();
	}	
	/**
	 * The right button is created once and then reused. Its label names the other ranking, so
	 * "flop" shows while the top list is displayed, and each call sets a new click listener.
	 */
	private void setTopFlopButton() {
		if (_topFlopActivityButton == null) {
			_topFlopActivityButton = new TitleButton(this);
			setTitleRightButton(_topFlopActivityButton);
		}
		if (_isTop)
			_topFlopActivityButton.setText(getStringFromRessource(R.string.topflop_overview_floplist));
		else
			_topFlopActivityButton.setText(getStringFromRessource(R.string.topflop_overview_toplist));
		_topFlopActivityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleTopFlop();
			}
		});
	}
	private void showList() {
		showProgressDialog();
		// inTop is 1 for top and 0 for flop, so id "1" shown as top gives
		// "…?intype=5&pkID=1&inTop=1&inMax=10".
		String url = getStringFromRessource(R.string.script_data_url)
				+ "?intype=5"+"&pkID=" + _identifier + "&inTop="
				+ (_isTop ? 1 : 0) + "&inMax=" + _itemCount;
		FeedParser parser = new FeedParser(this, url);
		parser.setDataObjectsParserListener(new FeedParser.DataObjectsParserListener() {
			public void onFinish(List<DataGroup> dataGroup) {
				showList(dataGroup);
				hideProgressDialog();
			}
		});
		parser.parseDataObjects(new TopFlopXmlHandler());
	}
	/**
	 * Only the first returned group is shown, under the list name as its header.
	 */
	private void showList(List<DataGroup> topFlops) {
		_separatedList.clearGroupList();
		SeparatedGroup group = _separatedList.addGroup(_listName);
		group.addItems(topFlops.get(0).getItems());
		_separatedList.updateDataSource();
	}
	private void showDetails(String identifier) {
		Intent in = getIntent(DetailViewActivity.class);
		in.putExtra("Identifier",identifier);
		in.putExtra("Type", 4);
		startActivityForResult(in, 0);
	}
	private void toggleTopFlop() {
		_isTop = !_isTop;
		// The title switches to the ranking now shown, replacing the overview title set in
		// onCreate.
		if (_isTop)
			setTitle(getStringFromRessource(R.string.topflop_overview_toplist));
		else
			setTitle(getStringFromRessource(R.string.topflop_overview_floplist));
		// Reloads with the flipped direction, then relabels the button from the updated _isTop.
		showList();
		setTopFlopButton();
	}
	
}
