/*
 * Shows market quotes in three titled sections: markets, commodities and currencies. The list
 * cells update live through a quote stream. onCreate builds a PushableSeparatedList with a click
 * handler and a cell renderer, then loads the feed. handleInstruments fills the sections and
 * starts the stream, and onPause and onResume stop and restart it. A reload menu item reloads the
 * feed without the progress dialog. Tapping a row opens DetailViewActivity.
 */
package de.britera.finanzennet.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.britera.finanzennet.android.Activitys.Base.PushableActivity;
import de.britera.finanzennet.android.Controls.Pushable.PushableSeparatedList;
import de.britera.finanzennet.android.Controls.Pushable.PushableTextView;
import de.britera.finanzennet.android.Controls.PushableView;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedGroup;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedList;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.FeedParser;
import de.britera.finanzennet.android.DataProvider.Handler.MarketXmlHandler;
import de.britera.finanzennet.android.Manager.SettingsManager;

import java.util.HashMap;
import java.util.List;

public class MarketOverviewActivity extends PushableActivity {
	
	private PushableSeparatedList _separatedList;
	
	/**
	 * Maps instrument codes from the feed's "is" value to drawable ids. It is filled by
	 * fillIconList before the list is built.
	 */
	private HashMap<String, Integer> _icons = new HashMap<String, Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.loadActivity();	
		
		try {
			String _newLanguageSetting = SettingsManager.getInstance().getSetting("NewOption_Language");
			// A one-time notice about the new language option. It cannot be cancelled, and only
			// pressing the button stores "1" so the notice is not shown again. Any exception here
			// is swallowed, so a settings problem never stops the activity from starting.
			if(!_newLanguageSetting.equals("1")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(getStringFromRessource(R.string.new_options));
    			builder.setMessage(getStringFromRessource(R.string.new_language_option));
    			builder.setCancelable(false);
    			builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
    			      public void onClick(DialogInterface dialog, int id) {
    			    	  SettingsManager.getInstance().addSettings("NewOption_Language", "1");
    			      }
    			  });
    			AlertDialog alert = builder.create();
    			alert.show();
			}
		} catch(Exception ex) { }
	}
	
	@Override
    protected void onResume() {
		super.onResume();
    	if(_separatedList != null)
			_separatedList.startQuoteStream();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        if(_separatedList != null)
			_separatedList.pauseQuoteStream();
    }
	
	private void loadActivity() {
		setTitle(R.string.market_overview_title);
		
		fillIconList();
		_separatedList = new PushableSeparatedList(this); 
		
		// Events
		_separatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> separatedAdapter, View arg1, int position, long arg3) {
				 SeparatedItem item = (SeparatedItem) separatedAdapter.getItemAtPosition(position);
				 // The item's "id" and "mt" values are passed on as the identifier and group of
				 // the detail screen.
				 showDetails(item.getValue("id"), item.getValue("mt"));	 
			}
		});
						
		_separatedList.SetViewRendererItem(new SeparatedList.ViewRendererItem() {
			@Override
			public View CreateItemView(Context context,
					SeparatedItem item) {
				// Inflates one row and stores its child views in a map as the view tag. The keys
				// must match the names that UpdateItemView reads.
				View view = getContentView(R.layout.market_overview_item);				
				HashMap<String, View> holder = new HashMap<String, View>();
								
				holder.put("InstrumentIcon", view.findViewById(R.id.InstrumentIcon));
				holder.put("InstrumentName", view.findViewById(R.id.InstrumentName));
				holder.put("InstrumentDate", view.findViewById(R.id.InstrumentDate));
				holder.put("InstrumentPrice", view.findViewById(R.id.InstrumentPrice));
				holder.put("InstrumentPerformance", view.findViewById(R.id.InstrumentPerformance));
				
				view.setTag(holder);
				return view;
			}

			@Override
			public void UpdateItemView(HashMap<String, View> controls, SeparatedItem item) {
				if(item.getValue("is") != null) {
					View image = controls.get("InstrumentIcon");
					String imageID = item.getValue("is");
					// Codes missing from _icons leave the icon background unchanged.
					if(_icons.containsKey(imageID)) {
						image.setBackgroundResource(_icons.get(imageID));
					}
				}
				
				TextView etInstrumentName = (TextView)controls.get("InstrumentName");
				etInstrumentName.setText(item.getValue("sn"));
				
				PushableTextView etInstrumentDate = (PushableTextView)controls.get("InstrumentDate");
				PushableView etInstrumentPrice = (PushableView)controls.get("InstrumentPrice");
				PushableView etInstrumentPerformance = (PushableView)controls.get("InstrumentPerformance");
				
				// A row has live data only when the feed supplied a date "d". Rows without one
				// show "n/a" for date and price and leave the performance field unchanged.
				if(item.getValue("d") != null) {
					etInstrumentDate.setText(item.getValue("d") + " " + item.getValue("t"));
					etInstrumentDate.setPushIdentifier(item.getPushIdentifier());
					
					// A pushed "updatedPrice" wins over the feed price "k" once it is non-empty.
					etInstrumentPrice.setValue(isNullOrEmpty(item.getValue("updatedPrice")) ? item.getValue("k") : item.getValue("updatedPrice"));
					etInstrumentPrice.setPushIdentifier(item.getPushIdentifier());
					etInstrumentPrice.setSeparatedItem(item);
					
					String value = item.getValue("r").toString();					
					etInstrumentPerformance.setTextColor(R.color.Green);
					// The sign of "r" chooses the colour. For example "-1.25" is shown red as
					// "-1.25%", and "0.80" is shown green as "0.80%".
					if(value.startsWith("-"))
						etInstrumentPerformance.setTextColor(R.color.Red);
					// The same push identifier is set on the date, price and performance fields,
					// so one pushed quote updates all three.
					etInstrumentPerformance.setPushIdentifier(item.getPushIdentifier());
					etInstrumentPerformance.setSeparatedItem(item);
					etInstrumentPerformance.setDataType(PushableView.DataType.CHANGE_PERCENT);
					etInstrumentPerformance.setValue(item.getValue("r") + "%");				
				} else {
					etInstrumentDate.setText("n/a");
					etInstrumentPrice.setValue("n/a");
				}
			}				
		});

		setContentView(_separatedList);
		showData(true);
	}
	
	/**
	 * The codes must match the feed's "is" values. Several codes share a drawable, for example
	 * EURUSD uses the same flag as DOJ and ND100.
	 */
	private void fillIconList() {
		this._icons.put("DAX", R.drawable.de);
		this._icons.put("TDA", R.drawable.de);
		this._icons.put("MDA", R.drawable.de);
		this._icons.put("ES5", R.drawable.eu);
		this._icons.put("DOJ", R.drawable.usa);
		this._icons.put("ND100", R.drawable.usa);
		this._icons.put("ATX", R.drawable.at);
		this._icons.put("GLD", R.drawable.gold);
		this._icons.put("OEL", R.drawable.oil);
		this._icons.put("EURUSD", R.drawable.usa);
		this._icons.put("EURCHF", R.drawable.ch);
		this._icons.put("EURGBP", R.drawable.uk);
		this._icons.put("EURJPY", R.drawable.jp);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add(2, 1, 4,  R.string.activity_reload);		
		item.setIcon(android.R.drawable.ic_menu_rotate);		
		// A reload calls showData(false), so no progress dialog appears. Returning false leaves
		// the click open to other handlers.
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showData(false);
				return false;
			}
		});
		return true;
	}
	
	/**
	 * The flag is passed through to handleInstruments, so the dialog is hidden only when it was
	 * shown.
	 */
	private void showData(final Boolean showProgressDialog) {
		if(showProgressDialog)
			this.showProgressDialog();

		// Load market data from the feed
		FeedParser parser = new FeedParser(this, this.getStringFromRessource(R.string.script_data_url) + "?intype=3");
		parser.setDataObjectsParserListener(new FeedParser.DataObjectsParserListener() {					
			@Override
			public void onFinish(List<DataGroup> instruments) {
				handleInstruments(instruments, showProgressDialog);
			}
		});			
		parser.parseDataObjects(new MarketXmlHandler());
	}
	
	private void handleInstruments(List<DataGroup> instruments, Boolean showProgressDialog) {
		// The feed must return exactly three groups, in the order markets, commodities,
		// currencies. Any other result, such as null or four groups, keeps the old rows. Even then
		// the dialog is hidden and the stream restarted.
		if(instruments != null && instruments.size() == 3) {
			refreshTime();
			
			// Old groups are cleared first so a reload does not add the sections twice.
			// updateDataSource then shows the new groups.
			this._separatedList.clearGroupList();
			
			SeparatedGroup currentGroup = this._separatedList.addGroup(this.getStringFromRessource(R.string.market_overview_group_markets));
			currentGroup.addItems(instruments.get(0).getItems());
						
			currentGroup =  this._separatedList.addGroup(this.getStringFromRessource(R.string.market_overview_group_commodity));
			currentGroup.addItems(instruments.get(1).getItems());
			
			currentGroup =  this._separatedList.addGroup(this.getStringFromRessource(R.string.market_overview_group_currency));
			currentGroup.addItems(instruments.get(2).getItems());
												
			this._separatedList.updateDataSource();
		}
		if(showProgressDialog)
			this.hideProgressDialog();
		
		this._separatedList.startQuoteStream();
	}
	
	/**
	 * Opens DetailViewActivity with the instrument identifier and its group as extras.
	 */
	public void showDetails(String identifier, String group) {
		 Intent in = getIntent(DetailViewActivity.class);
		 in.putExtra("Identifier",  identifier);
		 in.putExtra("Group", group);
		 startActivityForResult(in, 0);
	 }
}
