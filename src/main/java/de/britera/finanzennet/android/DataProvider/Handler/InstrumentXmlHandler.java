/*
 * Builds one Instrument from instrument XML, which getInstrument returns after parsing.
 * startDocument creates the Instrument and the text buffer, and characters collects text into that
 * buffer. startElement reads the attributes of "i" and the id of each "nh". endElement maps "n" to
 * Name, "p" to Desciption and "nh" to a news DataItem, then clears the buffer after every closing
 * tag so each element sees only its own text.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;
import de.britera.finanzennet.android.DataProvider.Instrument;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InstrumentXmlHandler extends DefaultHandler {
	
	private Instrument _item;
	private StringBuilder _builder;
	/**
	 * Id of the latest opening "nh"; it stays set until the next "nh" replaces it.
	 */
	private String _currentNewsIdentifier = "";
	
	public Instrument getInstrument(){
		return _item;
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
		if (_item != null){
			if (localName.equalsIgnoreCase("n")){
				_item.Name = _builder.toString().trim();
			}else if (localName.equalsIgnoreCase("p")){
				_item.Desciption = _builder.toString().trim();
			}else if (localName.equalsIgnoreCase("nh")){
				// SAX getValue returns null when "nh" has no id attribute; such entries, and ones
				// with an empty id, are skipped.
				if (_currentNewsIdentifier != null && _currentNewsIdentifier.length() != 0){
					DataItem item = new DataItem();
					item.add("id", _currentNewsIdentifier);
					item.add("name", _builder.toString());
					_item.News.add(item);
				}
			}
		}
		_builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		_item = new Instrument();
		_builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("i")){
			// Only the attributes of the last "i" element survive.
			_item.Attributes.clear();
			for (int i=0;i<attributes.getLength();i++){
				_item.Attributes.put(attributes.getLocalName(i), attributes.getValue(i));
			}
		}else if (localName.equalsIgnoreCase("nh")){
			_currentNewsIdentifier = attributes.getValue("id");
		}
	}

}
