/*
 * Shows the detail screen for one instrument. onCreate reads Identifier, Group and Type from the
 * launching intent and picks a feed URL by type. A FeedParser then calls back into one of the two
 * displayData overloads, or into displayChart. Types 4 to 8 load an Instrument with optional news;
 * every other type loads DataGroups and uses the first item of the first group. In any orientation
 * other than ROTATION_0, the whole screen becomes a full-size chart with time-range toggles.
 * _content, _newsButton, _newsList and _newsHidden are shared between displayData and
 * showHideNews, so the news toggle needs the Instrument branch to have built them first.
 */
package de.britera.finanzennet.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.Controls.RemoteImage;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedGroup;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedList;
import de.britera.finanzennet.android.Controls.TitleButton;
import de.britera.finanzennet.android.Controls.ToggleList.IToggleChangeListener;
import de.britera.finanzennet.android.Controls.ToggleList.ToggleButton;
import de.britera.finanzennet.android.Controls.ToggleList.ToggleList;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;
import de.britera.finanzennet.android.DataProvider.FeedParser;
import de.britera.finanzennet.android.DataProvider.Handler.IndexDetailXmlHandler;
import de.britera.finanzennet.android.DataProvider.Instrument;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailViewActivity extends MainActivity {

	/**
	 * Defaults that stay in place when the intent supplies no Identifier or Group; loadExtraData
	 * overwrites them otherwise.
	 */
	private String _identifier = "1";
	private String _group = "1";
	/**
	 * Short name, or the long name when that is empty, set by the DataItem displayData and passed
	 * to the top/flop screen as ElementName.
	 */
	private String _elementName = "";
	/**
	 * 0 means no Type was passed; onCreate then parses _group into it, which throws
	 * NumberFormatException if Group is not numeric.
	 */
	private int _type = 0;
    /**
     * Inflated detail_view layout, kept so both displayData overloads and showHideNews can look up
     * its child views and later show it with setContentView.
     */
    private View _content;
    private TitleButton _newsButton;
    private SeparatedList _newsList;
    /**
     * Starts true, so the first showHideNews call flips it to false and reveals the news list.
     */
    private boolean _newsHidden = true;

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// Create activity
        super.onCreate(savedInstanceState);
        // Inflated here but only put on screen by displayData once the feed has delivered data.
        _content = this.getContentView(R.layout.detail_view);
        
        // Extra data
        loadExtraData();
        
        // Show progress dialog
        showProgressDialog();

        // Hide navigation menu in landscape mode (chart only)
        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        // Any rotation other than 0, for example ROTATION_90 after turning the device, counts as
        // chart mode.
        boolean isChart = (display.getOrientation() != Surface.ROTATION_0);
        if (isChart) {
        	setNavigationMenuHide(true);
        }
        
        // Derive type from group if no type was given
        if (_type == 0 && _group != null) {
        	// Example: Group "3" with no Type gives _type 3 and the default branch, while Group
        	// "5" gives _type 5 and the Instrument branch.
        	_type = Integer.parseInt(_group);
        }
        
        // Download data
        String url;
        // Types 4 to 8 are requested with intype=7 and stID; all others are requested with
        // intype=4 and pkID, and each branch parses into a different object model.
        switch(_type) {
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        {
	            url = getStringFromRessource(R.string.script_data_url)+"?intype=7&stID="+_identifier+"&inMT="+_type;
	        	FeedParser parser = new FeedParser(this, url); 
	        	// Copied to a final local because the anonymous listener cannot capture the
	        	// non-final isChart.
	        	final boolean finalIsChart = isChart;
	            parser.setFeedParserListener(new FeedParser.InstrumentFeedParserListener() {
	    			
					@Override
					public void onFinish(Instrument item) {
	
						// A null Instrument shows nothing, but the progress dialog is still closed
						// below.
						if (item != null) {
			    				
				    		if (!finalIsChart) {
				    			displayData(item);
				    		}	    				
				    		else {
				            	// true makes the chart URL use _type as inType.
				            	displayChart(true);
				            	setTitle(item.Name);
				    		}
						}					    				
			    		hideProgressDialog();
	        		}
	        	});
	            // Results arrive later through onFinish; the progress dialog stays up until then.
	            parser.parseInstrument();    
	            break;
	        }
	        default:
	        {
	            // Here inMT gets the raw _group string, not _type, even when _type was derived
	            // from it.
	            url = getStringFromRessource(R.string.script_data_url)+"?intype=4&pkID="+_identifier+"&inMT="+_group;
	        	FeedParser parser = new FeedParser(this, url); 
	        	final boolean finalIsChart = isChart;
	            parser.setDataObjectsParserListener(new FeedParser.DataObjectsParserListener() {
	    			
					@Override
					public void onFinish(List<DataGroup> groups) {
	
	    	    		// No groups, or a first group without items, leads to an error dialog
	    	    		// instead of a detail screen; the progress dialog is closed first.
	    	    		if (groups == null
	    	    		   	|| groups.size() <= 0
	    		    	   	|| groups.get(0).getItems() == null
	    		    	   	|| groups.get(0).getItems().size() <= 0) {
	    		    		hideProgressDialog();
	
	    		            // _instance is used as the dialog context because this refers to the
	    		            // listener inside this callback.
	    		            AlertDialog.Builder message = new AlertDialog.Builder(_instance);
	    		        	message.setIcon(0);
	    		        	message.setTitle(R.string.error_message_title);
	    		        	message.setMessage(R.string.error_message_data_error);
	    		        	message.setPositiveButton(R.string.error_message_positive_button, null);
	    		        	message.create().show();
	    		    	}    	    		
	    	    		else {
	    				
	    		    		// Display name
	    		    		if (!finalIsChart) {
	    		    			displayData(groups.get(0).getItems().get(0));
	    		    		}	    				
	    		    		else {
	    		    			
	    		    			// Show start view
	    		            	displayChart(false);
	    		            	// Unlike displayData, no fallback to N is applied to the title
	    		            	// here.
	    		            	String instrumentName = groups.get(0).getItems().get(0).get("SN");
	    		            	
	    		            	// Set title
	    		            	setTitle(instrumentName);
	    		    		}
	
	    		    		hideProgressDialog();
	    	    		}
					}
	    		});
	            parser.parseDataObjects(new IndexDetailXmlHandler());
	            break;
	        }
        }        
    }
    
    /**
     * Replaces the whole content view with a vertical layout holding a RemoteImage above a
     * five-button ToggleList. Each button stores a chart URL under the key URL, and activeChanged
     * loads that URL into the image. isIndex selects _type or _group as inType, and the chart size
     * is derived from the display.
     */
    private void displayChart(boolean isIndex) {
    	
    	// Create layout
    	LinearLayout layout = new LinearLayout(this);
    	layout.setPadding(0, 0, 0, 0);    
    	layout.setLayoutParams(new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.FILL_PARENT, 
    			RelativeLayout.LayoutParams.FILL_PARENT));
    	layout.setOrientation(LinearLayout.VERTICAL);

    	// Create image
     	final RemoteImage chart = new RemoteImage(this);
     	
     	// Create quotation bar
    	ToggleList toggleList = new ToggleList(this);
    	// Passed as 40 without getDipInPixel, unlike the 110 dip reserved for the chart height
    	// below.
    	toggleList.setHeight(40);
    	toggleList.setChangeListener(new IToggleChangeListener() {
			
			@Override
			public void activeChanged(ToggleButton toggleButton) {
				String url = toggleButton.getData("URL");
				chart.loadImage(url);
			}
		});
    	    	
    	// Calculate sizes
    	int height = this.getDisplayHeight()-this.getDipInPixel(110);
    	int width = this.getDisplayWidth();

    	// Create URL
    	String url =  getStringFromRessource(R.string.script_chart_url)
    				+"?inWidth="+width
    				+"&inHeight="+height
    				+"&stID="+this._identifier
    				+"&inType="+(isIndex ? this._type : this._group)
    				+"&inTime=";
    	
    	ToggleButton tB;
    	// Each button URL is the shared prefix plus its own inTime value.
    	tB = toggleList.addButton("Intraday");
    	tB.setData("URL", url+"0");
    	tB = toggleList.addButton("Woche");
    	tB.setData("URL", url+"7");
    	tB = toggleList.addButton("Monat");
    	tB.setData("URL", url+"100");

    	tB = toggleList.addButton("Jahr");
    	tB.setData("URL", url+"10000");
    	// Jahr is the preselected range; it is activated after its URL is stored.
    	toggleList.setActiveButton(tB);
    	
    	tB = toggleList.addButton("3 Jahre");
    	tB.setData("URL", url+"30000");

    	// Add chart image
    	layout.addView(chart);
    	
    	// Add toggle list
    	layout.addView(toggleList);
    	
    	// Update view with content
    	setContentView(layout);
    }
    
    /**
     * Fills the detail layout from the DataItem keys N, SN, D, k, a, r, tt, th, d and t, and loads
     * a 300x140 dip chart with _group as inType. For Group "1" it also puts a title button to the
     * top/flop list on the right. A null item leaves the screen unchanged.
     */
    private void displayData(DataItem item) {
    	
    	// Check
    	if (item != null) {
    		
            // Get controls from layout
        	TextView tv = (TextView) _content.findViewById(R.id.DetailViewLongName);
            TextView tv2 = (TextView) _content.findViewById(R.id.DetailViewDescription);
            ImageView chart = (ImageView) _content.findViewById(R.id.DetailViewChart);
            TextView quote = (TextView) _content.findViewById(R.id.DetailViewQuote);
            TextView perfAbo = (TextView) _content.findViewById(R.id.DetailViewPerformanceAbsolute);
            TextView perfPerc = (TextView) _content.findViewById(R.id.DetailViewPerformancePercent);
        	TextView tv3 = (TextView) _content.findViewById(R.id.DetailViewLowLabel);
            TextView low = (TextView) _content.findViewById(R.id.DetailViewLow);
        	TextView tv4 = (TextView) _content.findViewById(R.id.DetailViewHighLabel);
            TextView high = (TextView) _content.findViewById(R.id.DetailViewHigh);
        	TextView tv5 = (TextView) _content.findViewById(R.id.DetailViewDateLabel);
            TextView time = (TextView) _content.findViewById(R.id.DetailViewDate);
            TitleButton tb = new TitleButton(this);
            
            // Name
            tv.setText(item.get("N"));
            
            // Set title bar caption
            String name = item.get("SN");
            // The title prefers SN and falls back to N when SN is null or empty.
            if (isNullOrEmpty(name)) {
            	name = item.get("N");
            }
            setTitle(name);
            
            // Element name passed on to the top/flop list
            _elementName = item.get("SN");
            if (isNullOrEmpty(_elementName)) {
            	_elementName = item.get("N");
            }
            
            // Description
            tv2.setText(PrepareText(item.get("D")));
            
            // Calculate sizes
        	int height = this.getDipInPixel(140);
        	int width = this.getDipInPixel(300);
            
            // Create URL
            String url =  getStringFromRessource(R.string.script_chart_url)
            			+"?inWidth="+width
            			+"&inHeight="+height
            			+"&stID="+this._identifier
                    	+"&inType="+this._group;
            
            // Load image
           	Drawable d = imageOperations(url);
            
            // Other values
            String earnValue = item.get("a");
            String percValue = item.get("r");

            // Add image
            chart.setImageDrawable(d);
            
            // Quote
            quote.setText(item.get("k"));
            perfAbo.setText(earnValue);
            perfPerc.setText(percValue+"%");
            
            // Low and high
            tv3.setText(R.string.detail_low);
            low.setText(item.get("tt"));
            
            tv4.setText(R.string.detail_high);
            high.setText(item.get("th"));
            
            // Time
            tv5.setText(R.string.detail_time);
            time.setText(item.get("t"));
            
            // Titeleiste
            if (_group.equalsIgnoreCase("1")) {
            	tb.setText(this.getStringFromRessource(R.string.topflop_overview_toplist));
            	tb.setCorner(TitleButton.Corner.RIGHT);
            	tb.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					showTopFlop();
    				}
    			});
            	this.setTitleRightButton(tb);
            }

            // Performance colors
        	if (earnValue != null && earnValue.startsWith("-")) {
        		perfAbo.setTextColor(getResources().getColor(R.color.Red));
        		perfPerc.setTextColor(getResources().getColor(R.color.Red));
        	}
        	else {
        		perfAbo.setTextColor(getResources().getColor(R.color.Green));
        		perfPerc.setTextColor(getResources().getColor(R.color.Green));
        	}
        	
        	// Refresh time
            refreshTime(item.get("d") + " " + item.get("t"));

            // Update view with content
            setContentView(_content);
    	}
    }
    
	/**
	 * Instrument variant of the screen. Name, title, description and chart are always filled, with
	 * _type as inType. Quotes, colours, news, refreshTime and the final setContentView all sit
	 * inside the Attributes null check, so without attributes _content is never shown and the
	 * progress dialog is the only visible change.
	 */
	private void displayData(Instrument instrument) {
		if (instrument != null) {
				
            // Get controls from layout
        	TextView tv = (TextView) _content.findViewById(R.id.DetailViewLongName);
            TextView tv2 = (TextView) _content.findViewById(R.id.DetailViewDescription);
            ImageView chart = (ImageView) _content.findViewById(R.id.DetailViewChart);
            TextView quote = (TextView) _content.findViewById(R.id.DetailViewQuote);
            TextView perfAbo = (TextView) _content.findViewById(R.id.DetailViewPerformanceAbsolute);
            TextView perfPerc = (TextView) _content.findViewById(R.id.DetailViewPerformancePercent);
        	TextView tv3 = (TextView) _content.findViewById(R.id.DetailViewLowLabel);
            TextView low = (TextView) _content.findViewById(R.id.DetailViewLow);
        	TextView tv4 = (TextView) _content.findViewById(R.id.DetailViewHighLabel);
            TextView high = (TextView) _content.findViewById(R.id.DetailViewHigh);
        	TextView tv5 = (TextView) _content.findViewById(R.id.DetailViewDateLabel);
            TextView time = (TextView) _content.findViewById(R.id.DetailViewDate);
            
            // Name
            tv.setText(instrument.Name);
            
            // Set title bar caption
            setTitle(instrument.Name);
            
            // Treffer Beschreibung
            tv2.setText(PrepareText(instrument.Desciption));
            
            // Calculate sizes
        	int height = this.getDipInPixel(140);
        	int width = this.getDipInPixel(300);
            
            // Create URL
            String url =  getStringFromRessource(R.string.script_chart_url)
            			+"?inWidth="+width
            			+"&inHeight="+height
            			+"&stID="+this._identifier
                    	+"&inType="+this._type;
            
            // Load image
           	Drawable d = imageOperations(url);

            // Add image
            chart.setImageDrawable(d);
           	
           	// Show values if the mandatory values are given
           	if (instrument.Attributes != null) {
           		
           		// Other values
                String earnValue = instrument.Attributes.get("a");
                String percValue = instrument.Attributes.get("r");
                
                // Quote
                quote.setText(instrument.Attributes.get("k"));
                perfAbo.setText(earnValue);
                perfPerc.setText(percValue+"%");
                
                // Low and high
                tv3.setText(R.string.detail_low);
                low.setText(instrument.Attributes.get("tt"));
                
                tv4.setText(R.string.detail_high);
                high.setText(instrument.Attributes.get("th"));
                
                // Time
                tv5.setText(R.string.detail_time);
                time.setText(instrument.Attributes.get("t"));

                // Earnings colors
                if ((earnValue != null && earnValue.startsWith("-"))
                	|| (percValue != null && percValue.startsWith("-"))) {
            		perfAbo.setTextColor(getResources().getColor(R.color.Red));
            		perfPerc.setTextColor(getResources().getColor(R.color.Red));
            	}
            	else {
            		perfAbo.setTextColor(getResources().getColor(R.color.Green));
            		perfPerc.setTextColor(getResources().getColor(R.color.Green));
            	}
                
                // News
               	if (instrument.News != null && instrument.News.size() != 0) {

                	// News button
                	_newsButton = new TitleButton(this);
                	_newsButton.setText("News");
                	_newsButton.setCorner(TitleButton.Corner.RIGHT);
                	_newsButton.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					showHideNews();
        				}
        			});
                	setTitleRightButton(_newsButton);
                	
                	// News list view
               		LinearLayout parent = (LinearLayout)_content.findViewById(R.id.detail_view);
               		_newsList = new SeparatedList(this);
               		parent.addView(_newsList);
               		// Hidden at the start to match _newsHidden being true.
               		_newsList.setVisibility(View.GONE);
               		_newsList.setMinimumHeight(9000);

                	SeparatedGroup sg2 = _newsList.addGroup(getStringFromRessource(R.string.detail_news));
        			sg2.addItems(instrument.News);
        			// Rows come from newslist_item; CreateItemView stores the two child views in a
        			// tag map that UpdateItemView reads back by the same keys.
        			_newsList.SetViewRendererItem(new SeparatedList.ViewRendererItem() {
        				
        				@Override
        				public void UpdateItemView(HashMap<String, View> controls, SeparatedItem item) {
        					TextView tv_NewsName = (TextView)controls.get("NewsName");
        	            	TextView tv_NewsDate = (TextView)controls.get("NewsDate");
        	                
        	                // Set items
        	            	tv_NewsName.setText(item.getValue("name"));
        	            	// The date is hidden on every row, so only the name is shown.
        	            	tv_NewsDate.setVisibility(View.GONE);
        				}
        				
        				@Override
        				public View CreateItemView(Context context, SeparatedItem item) {
        					View v = getContentView(R.layout.newslist_item);
        					HashMap<String, View> controls = new HashMap<String, View>();
        	                controls.put("NewsName", v.findViewById(R.id.NewsName));
        	                controls.put("NewsDate", v.findViewById(R.id.NewsDate));
        	                v.setTag(controls);
        					return v;
        				}
        			});
        			_newsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	            public void onItemClick(AdapterView<?> arg0, View arg1, 
        	                                    int position, long arg3){
        	                //get selected items
        	                SeparatedItem item = (SeparatedItem)arg0.getItemAtPosition(position);
        	                // The row's id value is handed to the news detail screen as its
        	                // Identifier.
        	                showNewsDetails(item.getValue("id"));
        	            }
        	        });
        			// Called after the group, renderer and click listener are set, so the list is
        			// built with all of them.
        			_newsList.updateDataSource();
                }
                     	
            	// Refresh time
                refreshTime(instrument.Attributes.get("d") + " " + instrument.Attributes.get("t"));

                // Update view with content
                setContentView(_content);
           	}
		}
	}
    
    /**
     * Returns a SpannableStringBuilder in which each match of &Xuml; (X one of o, O, a, A, u, U)
     * is collapsed to a single character; null or empty input gives an empty builder. Matches are
     * found in the unchanged text, so dif tracks how far stext has shrunk. Each six-character
     * match becomes one character, adding 5; e.g. in "x&auml;y&ouml;" the second match starts at 8
     * and is replaced at 8-5=3.
     */
    public SpannableStringBuilder PrepareText(String text) {
    	
    	SpannableStringBuilder stext;
    	
    	if (!isNullOrEmpty(text)) {
	    
	    	stext = new SpannableStringBuilder(text);
	    	
	    	Pattern p = Pattern.compile("&(o|O|a|A|u|U)uml;");
	    	Matcher m = p.matcher(text);
	    	    	
	    	int dif = 0;
	    	while (m.find()) {
	    		
	    		// Get char
	    		char c = stext.charAt(m.start()-dif+1);
	    		
	    		// Add umlauts
	    		char au = 0;
	    		// Codes 65 and 97 (A and a) are shifted by 131; the other four letters are shifted
	    		// by 135.
	    		switch ((int)c) {
	    			case 65:
	    			case 97:
	    				au = (char)(c+131);
	    				break;
	    			default:
	    				au = (char)(c+135);
	    				break;
	    		}
	    		
	    		// Replace
	    		stext.replace(m.start()-dif, m.end()-dif, String.valueOf(au)); 
	    		
	    		// Increase dif
	    		dif += m.end()-m.start()-1;
	    	}
    	}
    	else {
    		
    		// Empty text
    		stext = new SpannableStringBuilder();
    	}
    	
    	// Return result
    	return stext;
    }
    
    /**
     * Opens TopFlopActivity with the current identifier, group, element name and IsTop true; only
     * the group "1" title button calls it.
     */
    private void showTopFlop() {
    	Intent i = this.getIntent(TopFlopActivity.class);
    	i.putExtra("Identifier", _identifier);
    	i.putExtra("Group", _group);
    	i.putExtra("ElementName", _elementName);
    	i.putExtra("IsTop", true);
    	startActivityForResult(i, 0);
    }
    
    /**
     * Swaps between the news list and the name, description and chart; the button text names the
     * view the next tap will show. It needs _newsButton and _newsList, which exist only after the
     * Instrument displayData has found news.
     */
    private void showHideNews() {
    	
    	// Reverse
    	_newsHidden = !_newsHidden;
    	
    	TextView tv = (TextView) _content.findViewById(R.id.DetailViewLongName);
        TextView tv2 = (TextView) _content.findViewById(R.id.DetailViewDescription);
        View chart =  _content.findViewById(R.id.DetailViewChart);
        if (_newsHidden) {
        	_newsButton.setText("News");
        	_newsList.setVisibility(View.GONE);
        	tv.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.VISIBLE);
            chart.setVisibility(View.VISIBLE);
        }
        else {
        	_newsButton.setText("Infos");
        	_newsList.setVisibility(View.VISIBLE);  
        	tv.setVisibility(View.GONE);
            tv2.setVisibility(View.GONE);
            chart.setVisibility(View.GONE);
        }
    }
   
    /**
     * Copies Identifier and Group only when non-empty and Type only when present, so the field
     * defaults survive otherwise. extras.getString is called directly, so the intent must carry an
     * extras bundle.
     */
    private void loadExtraData() {
    	Intent i = getIntent();
       	Bundle extras = i.getExtras();
       	
       	String identifier = extras.getString("Identifier");
    	if (!isNullOrEmpty(identifier))
    		this._identifier = identifier;   	
    	String group = extras.getString("Group");
    	if (!isNullOrEmpty(group))
    		this._group = group;
    	// -1 is the absent marker, so an explicit Type of -1 also keeps the default.
    	int type = extras.getInt("Type", -1);
    	if (type != -1)
    		this._type = type;
    }
    
    /**
     * Returns a Drawable decoded from the URL's content stream, or null when the URL is malformed
     * or reading fails; displayData passes the result straight to setImageDrawable.
     */
    private Drawable imageOperations(String url) {
    	Drawable d;

    	try {
    		InputStream is = (InputStream)this.fetchUrl(url);
    		d = Drawable.createFromStream(is, "src");
    		is.close();
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    		d = null;
    	} catch (IOException e) {
    		e.printStackTrace();
    		d = null;
    	}

    	return d;
    }
    
    /**
     * URL.getContent opens the connection and returns the object the content handler produces;
     * imageOperations casts it to InputStream.
     */
    private Object fetchUrl(String urlString) throws MalformedURLException, IOException {
    	URL url = new URL(urlString);
    	return url.getContent();
    }
    
    /**
     * Called from the news list's click listener; passes the row id as the Identifier extra.
     */
    public void showNewsDetails(String identifier) {
 
    	Intent in = this.getIntent(NewsDetailActivity.class);
    	in.putExtra("Identifier", identifier);
    	startActivityForResult(in, 0);
    }
}
