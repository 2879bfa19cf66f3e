/*
 * Shows a startup screen, fetches an advert script and currency data in the background, and then
 * either shows the advert in a full-screen overlay or opens the market overview. Once the content
 * view has finished and its size is known, a URL containing that size is built and a background
 * thread downloads the script. The thread hands the result to advertHandler, which stores it and
 * starts currency parsing. The CurrencyManager delegate set in onCreate then hides the progress
 * dialog and calls startActivity. That method picks between the overlay and startMarketView, which
 * opens MarketOverviewActivity after a one-second timer.
 */
package de.britera.finanzennet.android;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import de.britera.finanzennet.android.Activitys.Base.EventView;
import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.Controls.TitleButton;
import de.britera.finanzennet.android.DataProvider.AdvertData;
import de.britera.finanzennet.android.Helper.ApplicationHelper;
import de.britera.finanzennet.android.Manager.CurrencyManager;
import de.britera.finanzennet.android.Manager.SettingsManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Main extends MainActivity {
	
	/**
	 * The saved state from onCreate is kept here so the currency callback can pass it on to
	 * startActivity after the background loading ends.
	 */
	private Bundle _bundle = null;
	
	/**
	 * Holds the downloaded script body. It stays null when the download fails, and startActivity
	 * then skips the overlay.
	 */
	private String _advertScript = null;
	
	private AdvertData _advertData = null;
	
	private CountDownTimer _counter = null;
	
	/**
	 * Set once the download thread has been started, so the EventView callback starts it at most
	 * once; a Thread object can only be started once.
	 */
	private boolean _advertCheck = false;
	
	/**
	 * The handler is created while the activity is being built, so messages from the download
	 * thread are handled on the main thread. A non-String payload, such as the empty message sent
	 * on failure, leaves _advertScript unchanged, but currency parsing starts in every case.
	 */
	public Handler advertHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {			
			if(msg != null && msg.obj instanceof String) {
				_advertScript = (String)msg.obj;
			}
			
			CurrencyManager.getInstance().parseCurrencyExchanges(_instance);
        }
    };
    
    /**
     * Reads the whole response line by line, joins the lines with "\n", and posts the text as the
     * message object.
     */
    private Thread checkAdvertScript = new Thread() {
        public void run() {
            try {
            	StringBuffer advertBodyText = null;
            	// The stored script URL is decoded with Uri.decode before a URL is built from it.
            	String advertUrl = Uri.decode(_advertData.getScriptUrl());
            	URL url = new URL(advertUrl);
            	URLConnection urlCon = url.openConnection();
            	BufferedReader buff = new BufferedReader(new InputStreamReader(urlCon.getInputStream()), 1024);
            	String inputBuffer;
            	
            	advertBodyText = new StringBuffer();
                while (((inputBuffer = buff.readLine()) != null)) {
                	advertBodyText.append(inputBuffer).append("\n");
                }
                buff.close();
            	
            	Message advertMessage = new Message();
            	advertMessage.obj = advertBodyText.toString(); 
        		advertHandler.sendMessage(advertMessage);
            } catch (Exception ex) { 
            	// The empty message on any failure still lets the handler start currency parsing,
            	// so startup continues with _advertScript left null.
            	advertHandler.sendEmptyMessage(0);
            	Log.d("Error", ex.getMessage()); 
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ApplicationHelper.getInstance().setClose(false);
		
		SettingsManager.getInstance(this);
		
		this._bundle = savedInstanceState;
		preCreate(savedInstanceState);
						
		if (this._hasInternetConnection) {
			showProgressDialog();
			// The delegate is registered before the download thread can run, so it is already in
			// place when the handler starts currency parsing; its onFinish ends the startup chain.
			CurrencyManager.getInstance().setCurrencyManagerDelegate(new CurrencyManager.CurrencyManagerDelegate() {				
				@Override
				public void onFinish() {
					hideProgressDialog();
					startActivity(_bundle);					
				}
			});
						
			final EventView mainContent = setContentView();
			// At this point the view reports its width and height, and the advert request uses
			// them as its size parameters.
			mainContent.setEventViewDelegate(new EventView.EventViewDelegate() {					
				@Override
				public void onFinish() {
					if(_advertCheck == false) {
						String width = Integer.toString(mainContent.getWidth());
						String height = Integer.toString(mainContent.getHeight());
						String timestamp = Long.toString(System.currentTimeMillis());
						
						Log("Size: " + width + "x" + height);
						
						_advertData = new AdvertData();
						// For an 480x800 view this appends
						// ";tile=1;sz=480x800;width=480;height=800;vwidth=480;vheigth=800;ord=<current
						// millis>;kw=test2" to the resource URL. The timestamp makes each request
						// unique.
						_advertData.setScriptUrl(getStringFromRessource(R.string.advert_script_url) + ";tile=1;sz=" + width + "x" + height
													+ ";width=" + width + ";height=" + height + ";vwidth=" + width + ";vheigth=" + height
													+ ";ord=" + timestamp + ";kw=test2");
						
						String template = "<style type=\"text/css\">body { overflow: hidden; padding: 0px; margin: 0px; } </style>";
						// "#content#" is the placeholder that CreateAddOverlay replaces with the
						// downloaded script body.
						template += "<script type=\"text/javascript\">#content#</script>";
						_advertData.setTemplate(template);
						
						checkAdvertScript.start();					
						_advertCheck = true;
					}
				}
			});			
		}
	}
	
	private void startActivity(Bundle savedInstanceState) {
		setTitle(""); refreshTime("");
		configureLanguage(false);
		
		// The market view opens directly when no request was built, the download failed, or the
		// script contains the marker "BUSINESSADNOIPAD". Otherwise the advert overlay is shown
		// first.
		if(this._advertData == null || this._advertScript == null || _advertScript.indexOf("BUSINESSADNOIPAD") >= 0) {
			this.startMarketView();
		} else {
			this.CreateAddOverlay();
		}
	}
	
	private void CreateAddOverlay() {
		LinearLayout _container = new LinearLayout(this);
		_container.setOrientation(LinearLayout.VERTICAL);
		_container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		_container.setBackgroundColor(Color.BLACK);
		this.setOverlay(_container);

		LinearLayout _title = new LinearLayout(this);
		_title.setOrientation(LinearLayout.HORIZONTAL);
		_title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		_title.setBackgroundResource(R.drawable.title_bar);
		_title.setGravity(Gravity.RIGHT);
		_title.setPadding(0, this.getDipInPixel(7), 0, 0);
		_container.addView(_title);

		TitleButton _close = new TitleButton(this);
		_close.setText(this.getStringFromRessource(R.string.advert_close));
		// Closing the overlay only hides its container and then continues to the market overview.
		_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_container.setVisibility(View.GONE);
				startMarketView();
			}
		});
		_title.addView(_close);
		
		// The downloaded text is placed inside the template's script tag and wrapped in a minimal
		// html/body page.
		String pushableAdvertScript = this._advertData.getTemplate().replace("#content#", this._advertScript);
		
		WebView _web = new WebView(this);
		_web.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		String mimetype = "text/html";
	    String encoding = "UTF-8";
	    String plainHtmlData = "<html><body>" + pushableAdvertScript + "</body></html>";   
	    // loadData takes the string as a data URI body, so percent-encoding stops characters such
	    // as '#' or '%' in the script from cutting off or corrupting the page.
	    String htmldata = Uri.encode(plainHtmlData);   
	    _web.loadData(htmldata, mimetype, encoding);
	    
	    WebSettings webSettings = _web.getSettings();
	    webSettings.setSavePassword(false);
	    webSettings.setSaveFormData(false);
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setSupportZoom(false);
	    webSettings.setSupportMultipleWindows(false);
	    webSettings.setUseWideViewPort(false);
	    
	    // Script alerts are logged and confirmed at once, so no dialog appears and the script
	    // continues.
	    _web.setWebChromeClient(new WebChromeClient() {
	    	@Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	        {
	            Log.d("AdvertScript", message);
	            result.confirm();
	            return true;
	        }
	    });
	    
	    // Returning false lets the WebView load link targets itself instead of passing them to
	    // another app.
	    _web.setWebViewClient(new WebViewClient() {								
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
	    _container.addView(_web);
	}
	
	private void startMarketView() {
		if(this._isConnected) {
			// Start next Activity			
			this._counter = new CountDownTimer(1000, 1) {
			     public void onTick(long millisUntilFinished) {
			     }

			     public void onFinish() {
			    	 Intent in = getIntent(MarketOverviewActivity.class);
			    	 in.putExtra("ActiveView", R.id.MarketOverview);
					 startActivityForResult(in, 0);			    	 
			     }
			  };
			  this._counter.start();
		} else {
			this.setNavigationMenuHide(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {    		
    		String changeLanguage = SettingsManager.getInstance().getSetting("ChangeLanguage");
    		// A REKRUSIV_CLOSE result closes this activity too, unless a language change is
    		// pending. A pending change ("ChangeLanguage" equal to "1") instead refreshes the menu
    		// texts and clears the flag.
    		if(resultCode == REKRUSIV_CLOSE && !changeLanguage.equals("1")) {
    			this._counter.cancel();
    			finish();
    		}
    		
    		if(changeLanguage.equals("1")) {
    			this.setMenuTranslations(false);
    			SettingsManager.getInstance().removeSetting("ChangeLanguage");
    		}
    	} catch(Exception ex) { }
	}
}
