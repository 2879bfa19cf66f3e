/*
 * Base activity that builds a shared screen frame for its subclasses: a title bar, a content area
 * and a footer with five navigation buttons. onCreate inflates R.layout.main into a FrameLayout
 * root, connects the footer buttons to a listener that starts the matching activity with an
 * "ActiveView" extra, and checks the network connection. Subclasses never replace the window.
 * Instead, the setContentView overrides, the title-button setters and setOverlay add views into
 * _main or the root. The REKRUSIV_CLOSE result code, used by onActivityResult, onResume, the
 * options menu and the no-connection dialog, makes a chain of started activities close one after
 * another. FlurryAgent records session starts, screen names and errors.
 */
package de.britera.finanzennet.android.Activitys.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import de.britera.finanzennet.android.Activitys.Portfolio.PortfolioActivity;
import de.britera.finanzennet.android.Controls.MenuButton;
import de.britera.finanzennet.android.Controls.Progress;
import de.britera.finanzennet.android.Controls.TitleButton;
import de.britera.finanzennet.android.Helper.ApplicationHelper;
import de.britera.finanzennet.android.Helper.UIHelper;
import de.britera.finanzennet.android.Main;
import de.britera.finanzennet.android.Manager.SettingsManager;
import de.britera.finanzennet.android.MarketOverviewActivity;
import de.britera.finanzennet.android.MovieActivity;
import de.britera.finanzennet.android.NewsActivity;
import de.britera.finanzennet.android.R;
import de.britera.finanzennet.android.SearchActivity;
import de.britera.finanzennet.android.Trace.ExceptionHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends Activity
{
	/**
	 * Result code passed to setResult. Any MainActivity that receives it in onActivityResult
	 * finishes with the same code, so a chain of activities opened with startActivityForResult
	 * unwinds one level at a time.
	 */
	public static int REKRUSIV_CLOSE = -2;
	
	/**
	 * Static, so one value is shared by all instances. Each onCreate overwrites it with that
	 * activity's _handler, so it belongs to the activity created most recently, which is not
	 * necessarily the one in front.
	 */
	public static Handler _currentHandler = null;
	public static Handler getCurrentHandler()
	{
		return _currentHandler;
	}
	
	
	public MainActivity()
	{
		super();
	}
	
	/**
	 * Set to this in onCreate and later passed as the context to SettingsManager.getInstance.
	 */
	protected MainActivity _instance;
	
	/**
	 * gibt an ob die Titlebar versteckt ist oder nicht
	 */
	private boolean _isTitleBarHide = false;
	
	/**
	 * Vor dem anlegen der Activity kann diese Methode implementiert werden
	 * um bestimmte Einstellungen vorzunehmen
	 */
	public void preCreate(Bundle savedInstanceState)
	{
		// hideTitleBar sets the flag here, so the second call in onCreate skips
		// requestWindowFeature.
		hideTitleBar();
		super.onCreate(savedInstanceState);
	}

	
	/**
	 * versteckt die Androit Titlebar
	 */
	private void hideTitleBar()
	{
		// verstecke Titlebar
		if (!_isTitleBarHide) 
		{
			// Android only accepts requestWindowFeature before any content is set, so this must
			// run before super.setContentView. The flag stops the request from being made twice
			// when both preCreate and onCreate run.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			_isTitleBarHide = true;
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned first, so that SettingsManager.getInstance on the next line receives this
		// activity rather than null.
		_instance = this;	
		
		//Status erstellen
		SettingsManager.getInstance(_instance);
		
		// Titlebar verstecken
		hideTitleBar();		
		// Runs after hideTitleBar, so the window feature request comes before the platform sets up
		// the window.
		super.onCreate(savedInstanceState);		
		
		// UIHelper für die destinierung der Activity vorbereiten
		UIHelper.getInstance().setWindowManager(this.getWindowManager());
		
		//aktuellen Handler setzen
		_currentHandler = _handler;
		
		//Fehlerbehandlung installieren
		ExceptionHandler.register(this);
		
		
		//Grundlayout setzen
		_mainLayout = new FrameLayout(this);
		
		// Hauptlayout laden und einhängen
		_main = this.getContentView(R.layout.main);
		// _main is the inflated frame that every lookup in this class searches. Wrapping it in the
		// FrameLayout root lets setOverlay stack views above it.
		_mainLayout.addView(_main);		
		// Calls the platform method directly, because this class's own setContentView overrides
		// only add into MainContent.
		super.setContentView(_mainLayout);
				
		
		//Menue Buttons im Footer erzeugen		
		MenuButton newsButton = (MenuButton)_main.findViewById(R.id.MenuNews);
		// Each footer click goes to MenuButtonClickListener, which chooses the target activity
		// from the button id.
		newsButton.setOnClickListener(new MenuButtonClickListener());
		
		MenuButton marketsButton = (MenuButton)_main.findViewById(R.id.MarketOverview);
		marketsButton.setOnClickListener(new MenuButtonClickListener());
		
		MenuButton searchButton = (MenuButton)_main.findViewById(R.id.Search);
		searchButton.setOnClickListener(new MenuButtonClickListener());
		
		MenuButton favButton = (MenuButton)_main.findViewById(R.id.Favs);
		favButton.setOnClickListener(new MenuButtonClickListener());

		MenuButton movButton = (MenuButton)_main.findViewById(R.id.Movie);
		movButton.setOnClickListener(new MenuButtonClickListener());
		
		// false here, because the options menu items do not exist yet. Only the five button labels
		// are set.
		setMenuTranslations(false);
		
		
		// Highlights the footer button whose id came in with the "ActiveView" extra.
		init();
		
		
		//überprüfe die Internetverbindung
		checkInternetConnection();
	}
	
	
	/**
	 * Menue Elemente übersetzen
	 * @param afterInit
	 */
	public void setMenuTranslations(boolean afterInit)
	{
		// The buttons are looked up again, because no references are kept from onCreate.
		MenuButton newsButton = (MenuButton) _main.findViewById(R.id.MenuNews);
		MenuButton marketsButton = (MenuButton) _main.findViewById(R.id.MarketOverview);
		MenuButton searchButton = (MenuButton) _main.findViewById(R.id.Search);
		MenuButton favButton = (MenuButton) _main.findViewById(R.id.Favs);
		MenuButton movButton = (MenuButton) _main.findViewById(R.id.Movie);
		
		marketsButton.setText(getStringFromRessource(R.string.menu_market));
		newsButton.setText(getStringFromRessource(R.string.menu_news));
		movButton.setText(getStringFromRessource(R.string.menu_movie));
		favButton.setText(getStringFromRessource(R.string.menu_favorites));
		searchButton.setText(getStringFromRessource(R.string.menu_search));
		
		// configureLanguage passes true after a language change. The menu titles and the redraw
		// are needed because the views already on screen keep their old text.
		if (afterInit)
		{
			//Menues neu initialisieren, damit UI angepasst wird an der Sprache
			if (_exitItem != null)
			{
				// Both items are created together in onCreateOptionsMenu, so checking _exitItem
				// covers _languageItem as well. They stay null until the menu is first opened.
				_exitItem.setTitle(getStringFromRessource(R.string.exit_app));	
				_languageItem.setTitle(getStringFromRessource(R.string.menu_language));
			}
			
			_main.invalidate();
		}
	}
	
	
	private void init()
	{
		//Übergebe View, die nach dem Start aktiv geschalten werden soll		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{
			// getInt returns 0 when the key is absent, so the > 0 test also handles intents that
			// have extras but no "ActiveView".
			int viewID = extras.getInt("ActiveView");
			if (viewID > 0)
			{
				// Assumes the id names a MenuButton inside _main. The ids come from
				// MenuButtonClickListener or from getIntent(Class), which copies them forward.
				MenuButton button = (MenuButton)_main.findViewById(viewID);
				button.setActive();
			}
		}		
	}
	
	
	/**
	 * Example: A starts B, and B starts C. C finishes with REKRUSIV_CLOSE, so B hides its progress
	 * and finishes with the same code, and then A does the same.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
 	{
		//Rückgabewerte auswerten
		if (resultCode == MainActivity.REKRUSIV_CLOSE)
		{
			//Progressdialog und aktuelle Activity schliessen
			hideProgressDialog();
			// Cleared, so a later hideProgressDialog does nothing.
			_progress = null;
			setResult(MainActivity.REKRUSIV_CLOSE);
			finish();
		}
		
		//Aufruf der Superklasse, um weitere Aufrufe zu ermöglichen
		super.onActivityResult(requestCode, resultCode, data);
 	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();

		//Status erstellen
		SettingsManager.getInstance(_instance);
			
        // The flag is set by the exit menu item. Every activity that resumes after that finishes
        // with REKRUSIV_CLOSE, so the stack below the exiting screen closes too.
        if (ApplicationHelper.getInstance().isApplicationClose())
        {
        	setResult(MainActivity.REKRUSIV_CLOSE);
			finish();
        }
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{	
		super.onCreateOptionsMenu(menu);
		
		// Exitmenü
		_exitItem = menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, R.string.exit_app);
		_exitItem.setIcon(android.R.drawable.ic_lock_power_off);
		_exitItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item) 
			{
				// Only the current activity finishes here. The activities beneath it close in
				// onResume because of this flag.
				ApplicationHelper.getInstance().setClose(true);
				finish();
				// Returning false lets the menu system continue its normal handling of the click.
				return false;
			}
		});
		
		// die Main Activity darf keinen reaktivierung bekommen
		final boolean closeCurrentActivity = !(this.getClass() == Main.class); 
		
		//Sprachänderung Menue
		_languageItem = menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 1, getStringFromRessource(R.string.menu_language));
		_languageItem.setIcon(android.R.drawable.ic_menu_mapmode);
		_languageItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item) 
			{
				// Index 0 is German and index 1 is English. The listener stores "DE" for 0 and
				// "EN" for any other index.
				final CharSequence[] items = {getStringFromRessource(R.string.menu_language_de), getStringFromRessource(R.string.menu_language_en)};

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getStringFromRessource(R.string.menu_language_title));
				
				builder.setItems(items, new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int selectedValue) 
				    {
				    	//Status schreiben
				    	SettingsManager.getInstance().addSettings("Language", (selectedValue == 0) ? "DE" : "EN" );
				    	
				    	//Activity schliessen damit Änderung greift
				    	if (closeCurrentActivity)
				    	{
				    		//Parameter setzen das Hauptfenster neu zu starten
				    		SettingsManager.getInstance().addSettings("ChangeLanguage", "1");
				    		
				    		// Runs only when the class is not exactly Main (an exact class
				    		// comparison, so subclasses of Main also take this branch). The locale
				    		// is set without updating the menu, "ChangeLanguage" is stored, and
				    		// the activity closes with REKRUSIV_CLOSE so that the stack unwinds.
				    		configureLanguage(false);
				        
				    		setResult(MainActivity.REKRUSIV_CLOSE);
					        finish();
				    	}
				    	else
				    	{
				    		// Only for Main itself: the language is applied in place and the
				    		// footer and menu texts are reloaded.
				    		configureLanguage(true);
				    	}
				    }
				});
				
				//show the dialog
				AlertDialog alert = builder.create();
				alert.show();		
				
				// false passes the click on to the default menu handling after the dialog is
				// shown.
				return false;				
			}
		});
		
		// true makes the menu appear.
		return true;
	}
	
	
	/**
	 * Menue für die Sprache
	 */
	private MenuItem _languageItem;
	
	
	/**
	 * Menueeintrag für das beenden der Anwendung
	 */
	private MenuItem _exitItem;
	
	/**
	 * Fortschrittsdialog
	 */
	private Progress _progress;
	
	@Override
	public void setContentView(int id)
	{
		// Adds to the MainContent container instead of replacing it, so repeated calls stack views
		// under each other.
		final LinearLayout mainContent = (LinearLayout)_main.findViewById(R.id.MainContent);
		mainContent.addView(getContentView(id));
	}
	
	
	/**
	 * Requires MainContent to be an EventView, because of the cast. It adds a logo strip, sets a
	 * gradient background and returns the container for the caller to fill.
	 */
	public EventView setContentView()
	{
		final EventView mainContent = (EventView)_main.findViewById(R.id.MainContent);
		
		LinearLayout logoLayout = new LinearLayout(this);
		// 50 dip is converted to pixels through UIHelper, so the strip has the same physical
		// height on every screen density.
		logoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, UIHelper.getInstance().getDipInPixel(50)));
		logoLayout.setBackgroundResource(R.drawable.main_background_logo_bg);
		logoLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		logoLayout.setPadding(UIHelper.getInstance().getDipInPixel(5), 0, 0, 0);
		mainContent.addView(logoLayout);

		ImageView logo = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		logo.setLayoutParams(params);
		logo.setImageResource(R.drawable.main_background_logo);
		logoLayout.addView(logo);
		
		mainContent.setBackgroundResource(R.drawable.gradient);
		// Dithering softens the colour banding of the gradient on displays with few colours.
		mainContent.getBackground().setDither(true);
		
		mainContent.setGravity(Gravity.CENTER);		
		
		return mainContent;
	}
	
	
	@Override
	public void setContentView(View view)
	{
		final LinearLayout mainContent = (LinearLayout)_main.findViewById(R.id.MainContent);
		mainContent.addView(view);
	}
	
	
	/**
	 * gibt eine View passend für die aktuelle Activity zurück
	 * @param id
	 */
	public View getContentView(int id)
	{
		return View.inflate(this, id, null);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#setTitle(java.lang.CharSequence)
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		final TextView mainTitle = (TextView)_main.findViewById(R.id.MainTitle);
		// Example: a 16-character title is drawn at size 17, while a 15-character title keeps the
		// layout's size.
		if (title.length() > 15 )
		{
			mainTitle.setTextSize(17);
		}
		
		mainTitle.setText(title);		
	}
	
	
	/**
	 * aktualisiert die Anzeige der aktuellen Zeit
	 */
	public void refreshTime()
	{
        Date now = new Date();
        // %1$ makes both tH and tM read the same Date argument. The result is 24-hour time with a
        // leading space, such as " 09:05".
        String nowText = String.format(" %1$tH:%1$tM", now);
        refreshTime(nowText);
	}
	
	
	/**
	 * aktualisiert die Anzeige der aktuellen Zeit bzw. blendet den Text aus
	 * @param time
	 */
	public void refreshTime(String time)
	{
		final TextView refreshTime = (TextView)_main.findViewById(R.id.RefreshTime);
		// An empty string clears the label instead of showing the prefix alone.
		if (!"".equals(time))
		{
			// With text from refreshTime(), the prefix, a space and " 09:05" are joined, so two
			// spaces come before the time.
			refreshTime.setText(getStringFromRessource(R.string.refresh_data_prefix) + " " + time);
		}
		else
		{
			refreshTime.setText("");
		}
	}
	
	
	public void setTitleLeftButton(View view)
	{
		final LinearLayout leftTitle = (LinearLayout)_main.findViewById(R.id.MainTitleLeft);
		leftTitle.addView(view);
	}
	
	
	public void setTitleRightButton(View view)
	{
		final LinearLayout rightTitle = (LinearLayout)_main.findViewById(R.id.MainTitleRight);
		
		// Exact class comparison, so only a plain TitleButton is switched to RIGHT. Subclasses are
		// added without a position change.
		if (view.getClass() == TitleButton.class)
		{
			TitleButton button = (TitleButton)view;
			button.setPosition(TitleButton.Position.RIGHT);
		}
		
		rightTitle.addView(view);
	}

	
	public void setNavigationMenuHide(boolean value)
	{
		LinearLayout navigationMenu = (LinearLayout)_main.findViewById(R.id.NavigationMenu);
		
		if (value == true)
		{
			navigationMenu.setVisibility(View.GONE);
		}	
		else
		{
			navigationMenu.setVisibility(View.VISIBLE);
		}
	}
	

	public void setTitleBarHide(boolean value)
	{
		LinearLayout titleBar = (LinearLayout)_main.findViewById(R.id.Title);
		
		if (value == true)
		{
			titleBar.setVisibility(View.GONE);
		}	
		else
		{
			titleBar.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * The root view that holds _main and any overlays. _main is the inflated R.layout.main.
	 */
	private FrameLayout _mainLayout = null;
	private View _main;
	
	
	/**
	 * Ergänzt die Activity um eine Overlay
	 * @param view
	 */
	public void setOverlay(View view)
	{
		// FrameLayout draws later children on top, so the overlay covers the whole frame, footer
		// and title included.
		_mainLayout.addView(view);
	}
	
	
	public void showProgressDialog()
	{
		// Each call makes a new Progress and keeps only the newest, so hideProgressDialog reaches
		// only that one.
		_progress = new Progress(this);
		_progress.show();
	}
	
	
	public void hideProgressDialog()
	{
		if (_progress != null)
			_progress.hide();
	}
	
	
	/**
	 * gibt den Intent entsprechend für die zu startene Activity zurück
	 * @param clazz
	 */
	public Intent getIntent(Class<?> clazz)
	{
		Intent intent = new Intent(this, clazz);
		
		// Forwards the current "ActiveView" so the footer highlight carries over to the next
		// screen. MenuButtonClickListener then replaces it with the id of the clicked button.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{
			int viewID = extras.getInt("ActiveView");
			if (viewID > 0)
			{
				intent.putExtra("ActiveView", viewID);
			}
		}
		
		return intent;
	}

	
	protected boolean isNullOrEmpty(String term) 
	{
		// Example: null and "" give true, and " " gives false because whitespace counts as
		// content.
		return (term == null) || (term.length() == 0);
	}

	
	//Handler für die aktuelle Activtiy
	protected Handler _handler = new Handler();
	
	
	  
    // gibt an, ob eine Internetverbindung besteht
    protected boolean _isConnected = true;
    
    
	// gibt an, ob eine Internetverbindung besteht
	protected boolean _hasInternetConnection = false;
    
    
    /**
     * überprüfung auf Internetverbindung
     */
    private void checkInternetConnection()
    {
    	// Abfrage ob WLAN oder UDMS vorhanden ist
    	ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	// getActiveNetworkInfo returns null when no network is active, which the next line treats
    	// the same as not connected.
    	NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
    	if (networkInfo == null || networkInfo.isConnected() != true)
    	{
    		// _isConnected starts as true and _hasInternetConnection as false. Each is changed
    		// only on its own branch, so before this check runs they disagree.
    		_isConnected = false;
    		
    		// Meldungsfenster öffnen
    		AlertDialog.Builder message = new AlertDialog.Builder(this);
        	message.setIcon(0);
        	message.setTitle(R.string.no_internet_connection_title);
        	message.setMessage(R.string.no_internet_connection_message);

        	// Captured because, inside the anonymous listener, this refers to the listener and not
        	// to the activity.
        	final Activity activity = this;
        	message.setPositiveButton(R.string.no_internet_connection_button, new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int whichButton) 
        		{
        			//Fenster schließen
        			activity.setResult(MainActivity.REKRUSIV_CLOSE);
       				// The REKRUSIV_CLOSE result also closes every MainActivity that started this
       				// one.
       				activity.finish();             
        		}
        	});
        	message.create().show();
    	}
    	else
    	{
    		_hasInternetConnection = true;
    	}
    }

    /**
     * gibt einen String aus den Ressourcen zurück
     * @param resID
     * @return
     */
    protected String getStringFromRessource(int resID)
    {
    	Resources res = getResources();
    	return res.getString(resID);
    }
    
    
    
    @Override
    public void onStart() 
    {
    	super.onStart();
    	    
        // Opens a session on each start. onStop closes it.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        
        //Nutzerverhalten in den einzelnen Views speichern
        String className = getClass().getName();
        // The event name is the runtime class, so each subclass screen is counted under its own
        // fully qualified name.
        FlurryAgent.onEvent(className);
    }
    
       
    
    @Override
    public void onStop() 
    {
      super.onStop();
      
      FlurryAgent.onEndSession(this);
    }
    
    
    public void handleException(Exception e, String additionalInformation)
    {
    	// A null exception is ignored completely, with no event and no dialog.
    	if (e != null)
    	{
    		//Fehler protokollieren
        	Map<String, String> data = new HashMap<String, String>();
        	data.put("AdditionalInformation", additionalInformation);
        	data.put("Message", e.getMessage());
        	String stackTrace = "";
        	
        	StackTraceElement[] elements = e.getStackTrace();
        	for (int i=0; i<elements.length; i++)
        	{
        		// Builds class and method names only. Example: two frames in A.run and B.call give
        		// " => A.run => B.call".
        		stackTrace += " => " + elements[i].getClassName() + "." + elements[i].getMethodName();
        	}
        	
        	data.put("StackTrace", stackTrace);
        	FlurryAgent.onEvent("ErrorOccured", data);
    		
    		//Fehlermeldung anzeigen
    		AlertDialog.Builder message = new AlertDialog.Builder(this);
        	message.setIcon(0);
        	message.setTitle(R.string.error_message_title);
        	message.setMessage(R.string.error_message_content);

        	message.setPositiveButton(R.string.error_message_positive_button, new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int whichButton) 
        		{
        			//Activity zurücksetzen
        			resetActivityAfterError();
        		}
        	});
        	// Confirming the dialog calls resetActivityAfterError, which subclasses can override.
        	message.create().show();		
    	}
    }
    
    
    /**
     * speichere ein Ereignis im Flurry Reporting Tool
     * @param eventName
     * @param key
     * @param value
     */
    public void setFlurryEvent(String eventName, String key, String value)
    {
    	Map<String, String> eventData = new HashMap<String, String>();
    	eventData.put(key, value);
    	FlurryAgent.onEvent(eventName, eventData);
    }
    
    
    /**
     * setzt die Activity nach einem Fehler zurück
     */
    protected void resetActivityAfterError()
    {
    	// The base version only hides the progress dialog. Subclasses may override it to restore
    	// more state.
    	hideProgressDialog();
    }
    
    
    /**
     * gibt die DisplayMetrice zurück
     * @return
     */
    public DisplayMetrics getDisplayMetrics()
    {
    	DisplayMetrics metrics = new DisplayMetrics();
    	// Fills the empty metrics object with the values of the default display.
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	return metrics;
    }
    
    
    /**
     * gibt die Displaybreite zurück
     * @return
     */
    public int getDisplayWidth()
    {
    	return getDisplayMetrics().widthPixels;
    }
    
    
    /**
     * Gibt die Displayhöhe zurück
     * @return
     */
    public int getDisplayHeight()
    {
    	return getDisplayMetrics().heightPixels;
    }
    
    
    /**
     * gibt den Skalierungsfaktor aus Auflösung und physischer Bildschirmgröße zurück
     */
    public float getDisplayScaleFaktor()
    {
    	return getDisplayMetrics().density;
    }
    
    
    /**
     * sollte statt direkten Pixelzahlen bei der Zuweisung von absoluten Größen verwendet werden
     */
    public int getDipInPixel(int dip)
    {
    	// Multiplies by the density and truncates. Example: 50 dip at density 1.5 gives 75, and 5
    	// dip gives 7 because 7.5 is cut off.
    	return (int)(dip * getDisplayScaleFaktor());
    }
    
    
    public void configureLanguage(boolean updateMenu)
	{
		//Sprache aus den Settings ermitteln
		SettingsManager settings = SettingsManager.getInstance();
		// If no settings instance exists, neither the locale, the menu nor the hint is touched.
		if (settings != null)
		{
			String language = settings.getSetting("Language");
	
		    // An empty setting leaves the current locale unchanged.
		    if (!language.equals(""))
		    {
				Resources res = getResources(); 
			    DisplayMetrics dm = res.getDisplayMetrics(); 
			    Configuration conf = res.getConfiguration(); 
		        // Any value other than "DE" selects Locale.US.
		        if (language.contentEquals("DE"))
		        {
		        	conf.locale = Locale.GERMANY; 
		        }
		        else
		        {        
		        	conf.locale = Locale.US; 
		        }
		        
		        // Changes the resources, so strings loaded from here on use the new locale. Views
		        // already shown keep their text until they are refreshed.
		        res.updateConfiguration(conf, dm);            
		    }
		    
		    if (updateMenu)
		    	setMenuTranslations(true);
		    
		    //zeige Info an bei der Auswahl der englischen Sprache
		    if (!getResources().getConfiguration().locale.getLanguage().equals(Locale.GERMANY.getLanguage()))
		    {
		    	// The English hint is shown once. The stored "1" suppresses it from then on.
		    	if (!settings.getSetting("NewOption_Language_EN_Hint").equals("1"))
		    	{
			    	Toast.makeText(getApplicationContext(), getStringFromRessource(R.string.menu_language_en_hint), Toast.LENGTH_SHORT).show();
			    	settings.addSettings("NewOption_Language_EN_Hint", "1");
		    	}
		    }
		}
	}
    
    
    public void Log(String message)
    {
    	// The tag is the simple name of the runtime class, so log lines show which subclass wrote
    	// them.
    	Log.v(this.getClass().getSimpleName(), message);
    }
    
    
    private class MenuButtonClickListener implements View.OnClickListener
    {
		public void onClick(View v)
		{
			MenuButton button = (MenuButton)v;           
            // A click on the button that is already active does nothing.
            if (!button.getActive())
            {
            	Intent intent = null;
            	
            	switch (v.getId()) 
            	{
            		case R.id.MenuNews:
            		{            			
            			intent = getIntent(NewsActivity.class);
            			break;
            		}
            		
            		case R.id.Movie:
            		{            			
            			intent = getIntent(MovieActivity.class);
            			break;
            		}
            		
            		case R.id.MarketOverview:
            		{            			
            			intent = getIntent(MarketOverviewActivity.class);
            			break;
            		}            		

            		case R.id.Search:
            		{            			
            			intent = getIntent(SearchActivity.class);
            			break;
            		}

            		case R.id.Favs:
            		{            			
            			intent = getIntent(PortfolioActivity.class);
            			break;
            		}
            	}
            	
            	// Stays null for an id that matches no case, so nothing is started.
            	if (intent != null)
            	{
            		intent.putExtra( "ActiveView", v.getId());
        		    // REORDER_TO_FRONT brings an existing instance of the target activity forward
        		    // instead of creating a second one. Starting it for a result lets
        		    // REKRUSIV_CLOSE come back to onActivityResult.
        		    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        			startActivityForResult(intent, 0);				
            	}
            }
		}
    }
}
