/*
 * Groups market XML into DataGroups by the value of their "mt" attribute. Each "m" element is
 * added to the current group as a DataItem holding its attributes plus the text of its "sn" child.
 * startDocument must run first to create the inherited list and buffer.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MarketXmlHandler extends DefaultDataObjectsHandler {
	
	private DataGroup _currentGroup;
	private DataItem _currentInstrument;

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("sn")){
			_currentInstrument.add("sn", _builder.toString());
		}
		_builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		_currentList = new ArrayList<DataGroup>();
		_builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		for (int i=0;i<attributes.getLength();i++){
			if (attributes.getLocalName(i).equalsIgnoreCase("mt")){
				// A new group starts only when the value differs, ignoring case, from the current
				// group's title, and earlier groups are not looked up: mt values A, a, B, A give
				// groups A, B, A.
				if (_currentGroup == null || !attributes.getValue(i).equalsIgnoreCase(_currentGroup.getTitle())){
					_currentGroup = new DataGroup();
					_currentGroup.setTitle(attributes.getValue(i));
					_currentList.add(_currentGroup);					
				}
			}
		}
		
		if (localName.equalsIgnoreCase("m")){
			_currentInstrument = new DataItem();
			_currentGroup.addItem(_currentInstrument);
			for (int i=0;i<attributes.getLength();i++){
				_currentInstrument.add(attributes.getLocalName(i), attributes.getValue(i));
			}
		}
	}

}
