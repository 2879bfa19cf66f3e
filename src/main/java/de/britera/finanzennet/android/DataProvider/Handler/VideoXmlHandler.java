/*
 * SAX handler that turns a video feed into a list of maps. startElement opens a new map at each
 * "v" element and adds it to the result at once. endElement stores each closing child's buffered
 * text under its local name until the "v" element closes. startDocument must run first, because it
 * creates the list and the buffer.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each "v" element becomes one map; the text of each element inside it ("name", "video_lo",
 * "video_hi") is stored under that element's name.
 */
public class VideoXmlHandler extends DefaultHandler {
	private List<HashMap<String, Object>> _result;
	private HashMap<String, Object> _currentVideo;
	private StringBuilder _builder;
	
	public List<HashMap<String, Object>> getResultList(){
		return _result;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		_builder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("v")){
			// With no map open, text of elements outside any "v" element is dropped.
			_currentVideo = null;
		}else if (_currentVideo != null){
			// A child name repeated within one video overwrites its earlier value, as HashMap.put
			// does.
			_currentVideo.put(localName, _builder.toString());
		}
		// Clearing the buffer at every closing tag keeps text from leaking into the next element's
		// value.
		_builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		_result = new ArrayList<HashMap<String, Object>>();
		_builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("v")){
			_currentVideo = new HashMap<String, Object>();
			_result.add(_currentVideo);
		}
	}

}
