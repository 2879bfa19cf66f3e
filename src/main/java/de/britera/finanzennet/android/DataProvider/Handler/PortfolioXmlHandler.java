/*
 * Once IndexDetailXmlHandler has finished the document, converts the text of the quote "k", change
 * "a" and percent "r" of every item into Floats with FormatHelper.getFloatFromString. Every other
 * value stays text.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;
import de.britera.finanzennet.android.Helper.FormatHelper;

import org.xml.sax.SAXException;

/**
 * Reads the quotes of portfolio positions: one group with one item per requested instrument, in
 * request order, holding the attributes of its "m" element. Quote "k", change "a" and percent "r"
 * are stored as Floats, the rest as text.
 */
public class PortfolioXmlHandler extends IndexDetailXmlHandler {

	@Override
	public void endDocument() throws SAXException {
		// The superclass runs first, so all items are in _currentList before the conversion.
		super.endDocument();
		for (DataGroup group : _currentList){
			for (DataItem item : group.getItems()){
				for (String key : new String[] {"k", "a", "r"}){
					item.add(key, FormatHelper.getFloatFromString(item.get(key)));
				}
			}
		}
	}

}
