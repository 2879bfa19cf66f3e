/*
 * Shares a result list and a text buffer among the feed handlers. characters appends every chunk
 * of element text to _builder, and getResultList returns _currentList as the subclass filled it.
 */
package de.britera.finanzennet.android.DataProvider.Handler;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataGroup;

import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the handlers that read a feed into DataGroups. Subclasses create _currentList and
 * _builder in startDocument; the element text is collected in _builder.
 */
public class DefaultDataObjectsHandler extends DefaultHandler {
	protected List<DataGroup> _currentList;
	protected StringBuilder _builder;
	
	public List<DataGroup> getResultList(){
		return _currentList;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// SAX may split one text node over several calls, so chunks are appended rather than
		// assigned.
		_builder.append(ch, start, length);
	}
}
