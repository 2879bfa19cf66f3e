/*
 * Collects news-detail XML into one DataGroup titled "Root". Each "n" element opens a DataItem
 * filled with its attributes, and the text of each closing "h" and "c" element is added to the
 * most recent item under the same key. startDocument must run first, creating the inherited list,
 * the group and the buffer.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NewsDetailXmlHandler extends DefaultDataObjectsHandler {
	private DataItem _currentNews;
	private DataGroup _currentGroup;
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("h")){
			_currentNews.add("h", _builder.toString());	
		}
		if (localName.equalsIgnoreCase("c")){
			_currentNews.add("c", _builder.toString());	
		}
		
		// Clearing after every closing tag keeps one element's text from leaking into the next
		// element's value.
		_builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		_currentList = new ArrayList<DataGroup>();
		_currentGroup = new DataGroup();
		_currentGroup.setTitle("Root");
		_currentList.add(_currentGroup);
		_builder = new StringBuilder();
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equalsIgnoreCase("n")){
			_currentNews = new DataItem();
			_currentGroup.addItem(_currentNews);
			for (int i=0;i<attributes.getLength();i++){
				_currentNews.add(attributes.getLocalName(i), attributes.getValue(i));
			}
		}
	}

}
