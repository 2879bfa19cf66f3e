/*
 * SAX handler that builds one AdvertData per document. startDocument creates the advert and a text
 * buffer, and characters collects element text into the buffer. endElement copies the buffered
 * text into the advert when a scripturl or template element closes.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.AdvertData;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one advert: the script address from "scripturl" and the page template from "template".
 */
public class AdvertXmlHandler extends DefaultHandler {
	private AdvertData _advert;
	private StringBuilder _builder;
	
	public AdvertData getAdvert(){
		return _advert;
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
		if (localName.equalsIgnoreCase("scripturl")){
			// The script address is trimmed, but the template keeps its whitespace as parsed.
			_advert.setScriptUrl(_builder.toString().trim());
		}else if (localName.equalsIgnoreCase("template")){
			_advert.setTemplate(_builder.toString());
		}
		// The buffer is cleared at every closing tag, so each value holds only the text read since
		// the previous closing tag.
		_builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		_advert = new AdvertData();
		_builder = new StringBuilder();
	}

}
