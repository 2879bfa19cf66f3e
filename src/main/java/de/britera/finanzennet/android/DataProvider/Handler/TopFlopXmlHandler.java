package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;
import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Every "m" element becomes one DataItem of a single group, seeded with its attributes; the text
 * of each element inside it, such as "sn", is stored under that element's name.
 */
public class TopFlopXmlHandler extends DefaultDataObjectsHandler {
	private DataGroup _currentGroup;
	private DataItem _currentItem;

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("m")){
			_currentItem = null;
		}else if (_currentItem != null){
			_currentItem.add(localName, _builder.toString());
		}
		_builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		_currentList = new ArrayList<DataGroup>();
		_currentGroup = new DataGroup();
		_currentList.add(_currentGroup);
		_builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("m")){
			_currentItem = new DataItem();
			_currentGroup.addItem(_currentItem);
			for (int i=0;i<attributes.getLength();i++){
				_currentItem.add(attributes.getLocalName(i), attributes.getValue(i));
			}
		}
	}

}
