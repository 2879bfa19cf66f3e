/*
 * Parses search-result XML into a map from each "m" element's "mt" value to the list of hits
 * inside it. startElement opens a list for each "m" and a map for each "i", seeded with its "id"
 * attribute and the current type. The text of "n" becomes the hit's "name". endElement adds each
 * closed "i" to the current list and stores the list when "m" closes. Results are read through
 * getSearchResult.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchXmlHandler extends DefaultHandler {
	private Map<String, List<Map<String, String>>> _result;
	private List<Map<String, String>> _currentList;
	private Map<String, String> _currentMap;
	private StringBuilder _builder;
	private String _currentType;
	
	public Map<String, List<Map<String, String>>> getSearchResult(){
		return _result;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			super.characters(ch, start, length);
			_builder.append(ch, start, length);
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("m")){
			// Two "m" elements with the same "mt" value leave only the later list in the map.
			_result.put(_currentType, _currentList);
		}else if (localName.equalsIgnoreCase("i")){
			_currentList.add(_currentMap);
		}else if (localName.equalsIgnoreCase("n")){
			_currentMap.put("name", _builder.toString());
		}
		
		_builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		_result = new HashMap<String, List<Map<String,String>>>();
		_builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Text between tags, such as indentation before "n", belongs to no element.
		_builder.setLength(0);
		if (localName.equalsIgnoreCase("m")){
			_currentType = attributes.getValue("mt");
			_currentList = new ArrayList<Map<String,String>>();
		}else if (localName.equalsIgnoreCase("i")){
			_currentMap = new HashMap<String, String>();
			_currentMap.put("id", attributes.getValue("id"));		
			// Each hit carries a copy of its enclosing type, which is null if "m" had no mt
			// attribute.
			_currentMap.put("mt", _currentType);		
		}
	}

}
