/*
 * One row of a SeparatedList that keeps its fields in a String-keyed map and leaves view creation
 * and refresh to the owning list. The "rs" field holds the push identifier that incoming push
 * updates are matched against, and the typed getters turn missing or mismatched values into
 * defaults instead of null.
 */
package de.britera.finanzennet.android.Controls.SeparatedList;

import android.view.View;

import de.britera.finanzennet.android.Helper.FormatHelper;

import java.util.HashMap;

public class SeparatedItem {
	private SeparatedList _separatedList = null;
	private HashMap<String, Object> _data = new HashMap<String, Object>();
	private boolean _isSelectable = true; 
	
	public SeparatedItem(SeparatedList separatedList) {
		_separatedList = separatedList;
	}
	
	public View createView() {
		return _separatedList.createItemView(this);
	}
	
	public void refreshView(HashMap<String, View> viewInfos) {
		_separatedList.updateItemView(viewInfos, this);
	}

	public String getPushIdentifier() {		
		return get("rs");
	}
	
	/**
	 * Example: a row whose "rs" is unset, not a String or Float, or "" gives false.
	 */
	public Boolean isPushItem() {
		String pushID = getPushIdentifier();
		if(pushID != null && !pushID.contentEquals("")) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getValuesSize() {
		return (_data != null) ? _data.size() : 0; 
	}
	
	public void setValue(String name, String value) {
		_data.put(name, value);
	}

	public void setObject(String name, Object value) {
		_data.put(name, value);
	}
	
	public void setValues(HashMap<String, Object> attributes) {
		// putAll merges, so keys already present but missing from attributes keep their values.
		_data.putAll(attributes);
	}
	
	public HashMap<String, Object> getValues() {
		return _data;
	}

	public String getValue(String name) {		
		return get(name);
	}
	
	public Float getFloat(String name) {
		// Missing or non-Float values give 0, not null.
		Float retVal = 0f;
		Object obj = _data.get(name);
		if(obj instanceof Float) {
			retVal = (Float)obj;
		}	
		return retVal;
	}
	
	public Object getObject(String name) {		
		return _data.get(name);
	}
	
	public Boolean hasValue(String name) {
		return _data.containsKey(name);
	}
	
	public boolean getSelectable() {
		return _isSelectable;
	}
	
	public void setSelectable(boolean value) {
		_isSelectable = value;
	}

	public String get(String key) {
		// Missing keys and values of other types yield an empty string; Floats are formatted by
		// FormatHelper.
		String retVal = "";
		Object obj = _data.get(key);
		if(obj instanceof String) {
			retVal = (String)obj;
		} else if(obj instanceof Float) {
			retVal = FormatHelper.getStringFromFloat((Float)obj);
		}
		return retVal;
	}
}
