/*
 * Turns an index-detail XML document into one DataGroup titled "Detail" in the inherited
 * _currentList, with one DataItem per "m" element. startDocument must run first to create the
 * group and the shared _builder. Each opening "m" adds an item seeded with its attributes, and
 * each closing element stores its text under its upper-cased local name in the latest item.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IndexDetailXmlHandler extends DefaultDataObjectsHandler {
	private DataItem _currentInstrument;
	private DataGroup _currentGroup;
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		// Before the first "m" nothing is kept; afterwards every closing tag, "m" included, writes
		// into the latest item.
		if (_currentInstrument != null){
			_currentInstrument.add(localName.toUpperCase(), _builder.toString());
		}
		
		_builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		_currentList = new ArrayList<DataGroup>();
		_currentGroup = new DataGroup();
		_currentGroup.setTitle("Detail");
		_currentList.add(_currentGroup);
		_builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("m")){
			_currentInstrument = new DataItem();
			_currentGroup.addItem(_currentInstrument);
			for (int i=0;i<attributes.getLength();i++){
				_currentInstrument.add(attributes.getLocalName(i), attributes.getValue(i));
			}
		}
	}

}
