/*
 * Holds currency exchange rates in a lazily created singleton, filled from a remote data feed.
 * parseCurrencyExchanges builds the feed URL from a string resource and registers a listener
 * before starting the parse. The listener then stores one rate per item and notifies the delegate,
 * if one is set.
 */
package de.britera.finanzennet.android.Manager;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;
import de.britera.finanzennet.android.DataProvider.FeedParser;
import de.britera.finanzennet.android.DataProvider.Handler.CurrencyExchangeXmlHandler;
import de.britera.finanzennet.android.R;

import java.util.HashMap;
import java.util.List;

public class CurrencyManager {

	private static CurrencyManager _instance=null;
	private HashMap<String,Float> _currencys=new HashMap<String,Float>();
	private CurrencyManagerDelegate _currencyManagerDelegate;
	
	public static CurrencyManager getInstance()
	{
		if(_instance==null)
		{
			_instance=new CurrencyManager();
		}
		return _instance;
	}
	
	public void setCurrencyManagerDelegate(CurrencyManagerDelegate currencyManagerDelegate)
	{
		_currencyManagerDelegate=currencyManagerDelegate;
	}
	
	/**
	 * The key is looked up exactly as given. An unknown currency yields 0f rather than null.
	 */
	public Float getCurrencyExchange(String currency)
	{
		if(_currencys.containsKey(currency))
		{
			return _currencys.get(currency);
		}
		else
		{
			return 0f;
		}
	}
	
	/**
	 * Unlike getCurrencyExchange, this upper-cases the key before the lookup, so it finds a
	 * currency only if the feed stored it in upper case.
	 */
	public boolean isCurrencyIsRateAvailable(String currency)
	{
		return _currencys.containsKey(currency.toUpperCase());
	}
	
	public void parseCurrencyExchanges(MainActivity activity)
	{
		String url = activity.getResources().getString(R.string.script_data_url);
		url += "?intype=3&inMT=4&inComplete=1";
		FeedParser feedParser = new FeedParser(activity, url);
		// The listener is set before parseDataObjects is called, so the finished result has
		// somewhere to go.
		feedParser.setDataObjectsParserListener(new FeedParser.DataObjectsParserListener() {
			
			@Override
			public void onFinish(final List<DataGroup> instruments) {		
				if(instruments!=null)
				{
					for(DataGroup group : instruments)
					{
						for(DataItem item : group.getItems())
						{							
							// Each item maps its "sn" field to the float in "k". A repeated key
							// overwrites the earlier rate, and old entries are never removed.
							_currencys.put(item.get("sn"), item.getFloat("k"));
						}
					}
				}
				// The delegate is notified even when the result is null and nothing was stored.
				if(_currencyManagerDelegate!=null)
				{
					_currencyManagerDelegate.onFinish();
				}
			}
		});
		CurrencyExchangeXmlHandler myXmlHandler = new CurrencyExchangeXmlHandler();
		feedParser.parseDataObjects(myXmlHandler);
	}
	
	public interface CurrencyManagerDelegate
	{
		public void onFinish();
	}
}
