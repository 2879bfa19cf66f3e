/*
 * Once MarketXmlHandler has read the whole list, replaces each item's "k" text with the Float that
 * FormatHelper.getFloatFromString makes of it. All other values stay as read.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;
import de.britera.finanzennet.android.Helper.FormatHelper;

import org.xml.sax.SAXException;

/**
 * Reads the exchange rates, a market list whose items name the currency in "sn" and give the rate
 * in "k"; the rate is stored as a Float.
 */
public class CurrencyExchangeXmlHandler extends MarketXmlHandler {

	@Override
	public void endDocument() throws SAXException {
		// The superclass finishes first, so every item is in _currentList before the conversion
		// runs.
		super.endDocument();
		for (DataGroup group : _currentList){
			for (DataItem item : group.getItems()){
				item.add("k", FormatHelper.getFloatFromString(item.get("k")));
			}
		}
	}

}
