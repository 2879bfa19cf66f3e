/*
 * Lists videos from a feed in one titled section. Tapping a row expands it to show buttons for low
 * or high quality playback. A SeparatedItem's selectable flag stores the expanded state: at most
 * one item, held in _currentItem, is not selectable, and the renderer shows the expanded part only
 * for that item. loadData fills the section, and either button opens MovieDetailActivity with the
 * chosen stream URL.
 */
package de.britera.finanzennet.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedGroup;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedList;
import de.britera.finanzennet.android.DataProvider.FeedParser;

import java.util.HashMap;
import java.util.List;

public class MovieActivity extends MainActivity {
	
	/**
	 * The only section in the list. loadData clears it and refills it from the feed.
	 */
	private SeparatedGroup _currentGroup = null;
	
	/**
	 * The row that is currently expanded, or null before the first tap.
	 */
	private SeparatedItem _currentItem = null;
	
	private SeparatedList _separatedList = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setTitle( this.getStringFromRessource(R.string.movie_overview_title));
		
		// Container
		LinearLayout _container = new LinearLayout(this);
		_container.setOrientation(LinearLayout.VERTICAL);
		_container.setPadding(0, 0, 0, 0);
		_container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		_separatedList  = new SeparatedList(this);		
		_currentGroup = _separatedList.addGroup(this.getStringFromRessource(R.string.movie_overview_group));
		
		// Events
		_separatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> separatedAdapter, View arg1, int position, long arg3) {
				 SeparatedItem item = (SeparatedItem) separatedAdapter.getItemAtPosition(position);
				 // Tapping a collapsed row makes the previous row selectable again and expands
				 // this one. Tapping the row that is already expanded changes nothing. The list is
				 // redrawn in both cases.
				 if(item.getSelectable()) {
					 if(_currentItem != null)
						 _currentItem.setSelectable(true);
	 
					 _currentItem = item;
					 _currentItem.setSelectable(false);					 
				 }
				 _separatedList.updateDataSource();
			}
		});
						
		_separatedList.SetViewRendererItem(new SeparatedList.ViewRendererItem() {
			@Override
			public View CreateItemView(Context context,
					SeparatedItem item) {
				// Inflates a row and stores its child views in a map as the tag, under the keys
				// that UpdateItemView reads.
				View view = getContentView(R.layout.video_item);				
				HashMap<String, View> holder = new HashMap<String, View>();
								
				holder.put("VideoName", view.findViewById(R.id.VideoName));
				holder.put("ExpandView", view.findViewById(R.id.VideoSelectedItem));				
				holder.put("ClickLow", view.findViewById(R.id.VideoLowQuali));
				holder.put("ClickHigh", view.findViewById(R.id.VideoHighQuali));	
				
				view.setTag(holder);
				return view;
			}

			@Override
			public void UpdateItemView(HashMap<String, View> controls, final SeparatedItem item) {
				TextView etNameDetails = (TextView)controls.get("VideoName");	
				LinearLayout llExpandView = (LinearLayout)controls.get("ExpandView");				
				Button btnClickLow = (Button)controls.get("ClickLow");
				Button btnClickHigh = (Button)controls.get("ClickHigh");
								
				etNameDetails.setText(item.getValue("name"));
				// The button area is shown only for the row whose selectable flag is false, which
				// is the expanded one.
				llExpandView.setVisibility(item.getSelectable() ? View.GONE : View.VISIBLE);
				
				// The listeners are set again on every update, so a reused row view always opens
				// the URLs of the item it now shows.
				btnClickLow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDetails(item.getValue("video_lo"));
					}
				});
				
				btnClickHigh.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDetails(item.getValue("video_hi"));
		    		}
				});
			}			
		});
		_container.addView(_separatedList);
				
		// Set Content
		setContentView(_container);		
		loadData();
	}
	
	private void loadData() {
		this._currentGroup.clearItems();
		this.showProgressDialog();
		
		// The query "intype=9" selects the video feed, which parseVideo delivers to the listener
		// below as a list of maps.
		FeedParser parser = new FeedParser(this,
				this.getStringFromRessource(R.string.script_data_url)+ "?intype=9");	
		parser.setDefaultFeedParserListener(new FeedParser.DefaultFeedParserListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onFinish(Object items) {
				List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) items;
				
				// Each map becomes the values of one new item, so its keys ("name", "video_lo",
				// "video_hi") are the ones the renderer reads.
				for (HashMap<String, Object> hashMap : data) {
					SeparatedItem item = _currentGroup.addItem();
					item.setValues(hashMap);
				}
				_separatedList.updateDataSource();
				hideProgressDialog();
			}
		});
		parser.parseVideo();
	}
	
	/**
	 * Opens the player with the chosen stream URL in the "video" extra.
	 */
	public void showDetails(String url) {
	 	Intent in = getIntent(MovieDetailActivity.class);
	 	in.putExtra("video",  url);		 
	 	startActivityForResult(in, 0);
	}
	
	public boolean UpdateItemView(HashMap<String, View> controls,
			SeparatedItem item) {
		return false;
	}

	public boolean UpdateHeaderView(HashMap<String, View> controls,
			SeparatedGroup item) {
		return false;
	}
}
