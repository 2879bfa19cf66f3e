/*
 * Searches instruments by a free-text term and lists the hits in titled groups, then opens
 * details, hands a pick to the favorites screen, or adds a hit to the current portfolio. onCreate
 * wires everything. Pressing Enter on a long-enough term calls fillData, which requests the search
 * feed and passes the parsed map to handleData, which rebuilds the grouped list. A row click goes
 * to showDetails or addFavorite, depending on the mode read from the launching intent. The context
 * menu adds the row to the current portfolio, and for depot lists it first fetches the
 * instrument's data to check its currency.
 */
package de.britera.finanzennet.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedGroup;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedList;
import de.britera.finanzennet.android.Controls.TextBox;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.FeedParser;
import de.britera.finanzennet.android.DataProvider.Handler.PortfolioXmlHandler;
import de.britera.finanzennet.android.Helper.UIHelper;
import de.britera.finanzennet.android.Manager.CurrencyManager;
import de.britera.finanzennet.android.Manager.SettingsManager;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioItem;
import de.britera.finanzennet.android.PortfolioProvider.Objects.PortfolioList;
import de.britera.finanzennet.android.PortfolioProvider.PortfolioManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends MainActivity {
	
	
	/**
	 * Holds this activity so the nested context-menu callback can pass it as the FeedParser
	 * context; it is set at the start of onCreate.
	 */
	private SearchActivity _instance = null;
	
	private SeparatedList _separatedList;
	
	/**
	 * Chooses what a row click does: false opens details, true returns the pick to the favorites
	 * screen.
	 */
	private boolean _isAddFavoriteMode = false;
	
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		_instance = this;
		
		setContentView(R.layout.search);
		
		setTitle(getStringFromRessource(R.string.search_title));
		
		refreshTime("");

		// The manager is set up and started here, before any context-menu action calls
		// getCurrentPortfolioList.
		PortfolioManager.getInstnace().initManager(this);
		PortfolioManager.getInstnace().startPortfolioManager();
		
		// Bundle.getBoolean falls back to false when the extra is absent.
		_isAddFavoriteMode = getIntent().getExtras().getBoolean("IsAddFavoriteMode", false);
		
		TextBox textBox = (TextBox)findViewById(R.id.SearchInput);
		textBox.setWatermark(getStringFromRessource(R.string.search_watermark));
		
		textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// A null event means the action came from the soft keyboard rather than a hardware
				// key, so it is handled like Enter; of a hardware Enter only the key down counts.
				if (event == null || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
				{
					TextBox input = (TextBox)v;				
					String searchTerm = input.getText().toString();				
					// The term needs at least three characters, so "SAP" starts a search while
					// "DB" only shows the too-short toast and keeps the keyboard open.
					if (!isNullOrEmpty(searchTerm) && searchTerm.length() > 2){
						input.hideKeyboard();
						fillData(searchTerm);
					}else{
						input.showKeyboard();
						Toast.makeText(v.getContext(), R.string.search_search_term_too_short, Toast.LENGTH_LONG).show();
					}
				}
				// Returning false leaves the action unconsumed, so the text view still runs its
				// default handling.
				return false;
			}
		});
		
		LinearLayout container = (LinearLayout)findViewById(R.id.SearchContainer);
		
		_separatedList = new SeparatedList(this);
		_separatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			public void onItemClick(android.widget.AdapterView<?> separatedAdapter, View view, int position, long id) {
				// Rows carry the search response's fields, and "id" and "mt" are passed on
				// unchanged to details or favorites.
				SeparatedItem item  = (SeparatedItem)separatedAdapter.getItemAtPosition(position);
				
				if(!_isAddFavoriteMode)
					showDetails(item.getValue("id"),item.getValue("mt"));
				else
					addFavorite(item.getValue("id"),item.getValue("mt"));
			}
		});
		_separatedList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				
				menu.setHeaderTitle(R.string.portfolio_add_to_portfolio);
				
				MenuItem addToCurrent = menu.add(R.string.portfolio_add_to_current_portfolio);
				addToCurrent.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
					public boolean onMenuItemClick(MenuItem item) {
						
						// A null result, when no row can be resolved from the menu item, means
						// nothing happens.
						SeparatedItem separatedItem = _separatedList.getSeparatedItemFromContextMenu(item);
						if(separatedItem!=null){
							// The new portfolio entry carries only the id and the "mt" value as
							// its group.
							PortfolioItem portfolioItem = new PortfolioItem();
							portfolioItem.setID(separatedItem.get("id"));
							portfolioItem.setGroup(separatedItem.get("mt"));
							
							// With no current portfolio list the failure toast is shown and
							// nothing is added.
							if(PortfolioManager.getInstnace().getCurrentPortfolioList()!=null)
							{
								if (PortfolioManager.getInstnace().getCurrentPortfolioList().getPortfolioListType() == PortfolioList.PortfolioListType.Depot) {
									// Depot entries are only added if their currency is EUR or has a known rate
									String portfolioItemUrl = createPortfolioUrl(portfolioItem);
									// The dialog is hidden at the end of onFinish, after whichever
									// toast is shown.
									showProgressDialog();
									FeedParser parser = new FeedParser(_instance,portfolioItemUrl);
									parser.setDataObjectsParserListener(new FeedParser.DataObjectsParserListener() {	
										public void onFinish(List<DataGroup> groups) {
											
											// A missing result, no groups or an empty first group
											// all count as "not allowed".
											if(groups==null || groups.size() <=0 || groups.get(0).getItems().size() <=0)
												Toast.makeText(_separatedList.getContext(), getText(R.string.portfolio_add_to_portfolio_not_allowed), Toast.LENGTH_SHORT).show();	
											else
											{
												// The "w" field of the first returned item is read
												// as the currency code.
												String currency = groups.get(0).getItems().get(0).get("w");

												// "EUR" passes in any letter case; any other
												// currency passes only if CurrencyManager reports a
												// rate for it.
												if(currency.equalsIgnoreCase("eur") || CurrencyManager.getInstance().isCurrencyIsRateAvailable(currency)) {
													PortfolioManager.getInstnace().getCurrentPortfolioList().addAndRefresh(portfolioItem);
													Toast.makeText(_separatedList.getContext(), getText(R.string.portfolio_listedit_edit_portfolio_successful), Toast.LENGTH_SHORT).show();
												} else
													Toast.makeText(_separatedList.getContext(), getText(R.string.portfolio_add_to_portfolio_not_allowed), Toast.LENGTH_SHORT).show();						
											}
											hideProgressDialog();
										}
									});
									parser.parseDataObjects(new PortfolioXmlHandler());
								}else{
									// List types other than Depot take the item without the
									// currency check.
									PortfolioManager.getInstnace().getCurrentPortfolioList().addAndRefresh(portfolioItem);
									Toast.makeText(_separatedList.getContext(), getText(R.string.portfolio_listedit_edit_portfolio_successful), Toast.LENGTH_SHORT).show();			
								}
							}else
								Toast.makeText(_separatedList.getContext(), getText(R.string.portfolio_listedit_edit_portfolio_faild), Toast.LENGTH_SHORT).show();	
						}
						return false;
					}});
			};
		});
		
		// CreateItemView stores the TextView in a holder map under "ItemText", and UpdateItemView
		// reads it back from there.
		_separatedList.SetViewRendererItem(new SeparatedList.ViewRendererItem() {
			public void UpdateItemView(HashMap<String, View> controls, SeparatedItem item) {
				TextView textView = (TextView) controls.get("ItemText");
				// An id of "ABC" and a name of "Example" give "(ABC) Example".
				String text = "("+item.getValue("id") + ") " + item.getValue("name");
				// If the item has no values, the view's current text is left as it is.
				if (item.getValuesSize() > 0 && text != null){
					SpannableStringBuilder stext = new SpannableStringBuilder(text);
				  	stext.setSpan(new StyleSpan(Typeface.BOLD), 0, stext.length(), 0);
					textView.setText(stext);
				}
			}
			public View CreateItemView(Context context, SeparatedItem item) {
				TextView textView = new TextView(context);
				HashMap<String, View> holder = new HashMap<String, View>();
				holder.put("ItemText", textView);
				textView.setTag(holder);
				textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				
				// Padding is 10 dp top and bottom and 5 dp left and right, converted to pixels.
				int paddingVer = UIHelper.getInstance().getDipInPixel(10);
				int paddingHor = UIHelper.getInstance().getDipInPixel(5);
				
				textView.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
				
				return textView;
			}
		});
		
		container.addView(_separatedList);
		
		// The notice is shown until the user presses Okay, which stores "1" under the setting key.
		// Any exception while checking or showing it is swallowed, so the screen still opens.
		try{
			if (!SettingsManager.getInstance().getSetting("NewOption_Depot_Search").equals("1")){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getStringFromRessource(R.string.new_options));
				builder.setMessage(getStringFromRessource(R.string.new_depot_search_option));
				builder.setCancelable(false);
				builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SettingsManager.getInstance().addSettings("NewOption_Depot_Search", "1");
					}});
				builder.create().show();
			}
		}catch(Exception ex){}
	}

	
	/**
	 * Builds the data URL used for the depot currency check. Group and id are appended without
	 * encoding, so group "4" and id "ABC" give "…?intype=10&stMT=4&stID=ABC".
	 */
	private String createPortfolioUrl(PortfolioItem portfilioItem){
		String types = "";
		String identifier = "";
		types += portfilioItem.getGroup();
		identifier += portfilioItem.getID();
		return getStringFromRessource(R.string.script_data_url) 
							+ "?intype=10&stMT=" + types
							+ "&stID=" + identifier;
	}
	
	/**
	 * Analytics gets the trimmed, lower-cased term. The URL gets it encoded, with spaces as '+',
	 * e.g. "deutsche bank" becomes "deutsche+bank" and "Südstern" "S%C3%BCdstern".
	 */
	private void fillData(String searchString){
		setFlurryEvent("StartSearch","SearchString",searchString.trim().toLowerCase());
		showProgressDialog();
		String searchUrl = getStringFromRessource(R.string.script_data_url) 
								+"?intype=6&stSuche=" + Uri.encode(searchString, " ").replace(" ", "+");
		Log("SearchUrl: " + searchUrl);
		FeedParser parser = new FeedParser(this, searchUrl);
		parser.setDefaultFeedParserListener(new FeedParser.DefaultFeedParserListener() {
			
			@SuppressWarnings("unchecked")
			public void onFinish(Object item) {
					if(item!=null){
					 // The parser result is cast to a map from type key to a list of row field
					 // maps.
					 Map<String, List<HashMap<String, Object>>> data = (Map<String, List<HashMap<String, Object>>>) item;
					 handleData(data);
				    }
				
			}
		});
		parser.parseSearch();
	}
	
	/**
	 * Fills groups from the fixed keys "4", "5", "7", "8" and "6", in that order, labelled with
	 * the share, fund, warrant, bond and ETF strings. A key that is absent or has an empty list
	 * gets no group, and other keys are ignored. An empty map keeps the previous list and shows
	 * the no-results toast.
	 */
	private void handleData(Map<String, List<HashMap<String, Object>>> data){
		if(data.size()!=0){
			// Old groups are cleared first, so each search replaces the previous results rather
			// than appending.
			_separatedList.clearGroupList();
			SeparatedGroup currentGroup;
			List<HashMap<String, Object>> tmpList;
			SeparatedItem  currentItem;
			tmpList = data.get("4");
			if(tmpList!=null && tmpList.size()>0){
				currentGroup = _separatedList.addGroup(getStringFromRessource(R.string.search_group_share));
				for (HashMap<String, Object> hashMap : tmpList) {        
					 currentItem = currentGroup.addItem();
					 currentItem.setValues(hashMap);
				}
			}
			tmpList = data.get("5");
			if(tmpList!=null && tmpList.size()>0){
				currentGroup = _separatedList.addGroup(getStringFromRessource(R.string.search_group_fund));
				for (HashMap<String, Object> hashMap : tmpList) {        
					 currentItem = currentGroup.addItem();
					 currentItem.setValues(hashMap);
				}
			}
			tmpList = data.get("7");
			if(tmpList!=null && tmpList.size()>0){
				currentGroup = _separatedList.addGroup(getStringFromRessource(R.string.search_group_warrent));
				for (HashMap<String, Object> hashMap : tmpList) {        
					 currentItem = currentGroup.addItem();
					 currentItem.setValues(hashMap);
				}
			}
			tmpList = data.get("8");
			if(tmpList!=null && tmpList.size()>0){
				currentGroup = _separatedList.addGroup(getStringFromRessource(R.string.search_group_bond));
				for (HashMap<String, Object> hashMap : tmpList) {        
					 currentItem = currentGroup.addItem();
					 currentItem.setValues(hashMap);
				}
			}
			tmpList = data.get("6");
			if(tmpList!=null && tmpList.size()>0){
				currentGroup = _separatedList.addGroup(getStringFromRessource(R.string.search_group_etf));
				for (HashMap<String, Object> hashMap : tmpList) {        
					 currentItem = currentGroup.addItem();
					 currentItem.setValues(hashMap);
				}
			}
			// The adapter is refreshed once, after all groups are added.
			_separatedList.updateDataSource();
			hideProgressDialog();
		}else{
			hideProgressDialog();
			Toast.makeText(this, R.string.search_no_elements_found, Toast.LENGTH_LONG).show();
		}
	}
	
	private void showDetails(String identifier, String mt) {
		Intent in = getIntent(DetailViewActivity.class);
		in.putExtra("Identifier",identifier);
		// "mt" must be numeric, because Integer.parseInt throws NumberFormatException otherwise.
		in.putExtra("Type", Integer.parseInt(mt));
		startActivityForResult(in, 0);
	}
	private void addFavorite(String identifier, String mt){
		
		Intent in = getIntent(FavoritesActivity.class);
		in.putExtra("AddFavorite", true);
		in.putExtra("Identifier",identifier);
		// Unlike showDetails, "Type" is passed here as the raw string.
		in.putExtra("Type", mt);
		startActivityForResult(in, 0);
	}
	

	/**
	 * Both return false and leave the views unchanged.
	 */
	public boolean UpdateHeaderView(HashMap<String, View> controls,	SeparatedGroup item) {return false;}
	public boolean UpdateItemView(HashMap<String, View> controls, SeparatedItem item){return false;}
	
}
