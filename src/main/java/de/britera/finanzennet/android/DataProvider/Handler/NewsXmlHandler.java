/*
 * Splits news-list XML into DataGroups. Each "g" element starts a group appended to the inherited
 * list, and the text of its "gn" element becomes the group's title. Each "n" element opens a
 * DataItem with its attributes, and its own text is stored under "n" when it closes. Items always
 * go to the most recently opened group.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NewsXmlHandler extends DefaultDataObjectsHandler {
	
	private DataGroup _currentGroup;
	private DataItem _currentNews;

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("gn")){
			// The title is assigned only when "gn" closes, after the group was already added to
			// the list.
			_currentGroup.setTitle(_builder.toString());
		}else if (localName.equalsIgnoreCase("n")){
			_currentNews.add("n", _builder.toString());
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
		if (localName.equalsIgnoreCase("g")){
			_currentGroup = new DataGroup();
			_currentList.add(_currentGroup);
		}else if (localName.equalsIgnoreCase("n")){
			_currentNews = new DataItem();
			_currentGroup.addItem(_currentNews);
			for (int i=0;i<attributes.getLength();i++){
				_currentNews.add(attributes.getLocalName(i), attributes.getValue(i));
			}
		}
	}

}
