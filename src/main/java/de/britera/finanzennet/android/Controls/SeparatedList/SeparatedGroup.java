/*
 * Holds one section of a SeparatedList: its name, its header view and its rows. The header view is
 * made once in the constructor through the owning list, so a header renderer must be set on the
 * list before groups are created. A later setName only shows after refreshView runs for the
 * header.
 */
package de.britera.finanzennet.android.Controls.SeparatedList;

import android.view.View;

import de.britera.finanzennet.android.DataProvider.DataObjects.DataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SeparatedGroup {
	private String _name = null;
	private SeparatedList _separatedList = null;
	private View _view = null;
	private ArrayList<SeparatedItem> _items = new ArrayList<SeparatedItem>();
	
	public SeparatedGroup(SeparatedList separatedList, String name) {
		_separatedList = separatedList;
		_name = name;
		_view = _separatedList.createHeaderView(name);
	}
	
	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public SeparatedItem addItem() {
		SeparatedItem item = new SeparatedItem(_separatedList);
		_items.add(item);
		return item;
	}
	
	public void addItems(List<DataItem> items) {
		for(DataItem i : items) {
			SeparatedItem item = new SeparatedItem(_separatedList);
			_items.add(item);
			// Each DataItem's data must be a HashMap; otherwise the cast throws after the row has
			// already been added.
			item.setValues((HashMap<String, Object>)i.getData());
		}
	}
	
	public void clearItems() {
		_items.clear();
	}
	
	public View getView() {
		return _view;
	}
	
	public void refreshView(HashMap<String, View> viewInfos) {
		_separatedList.updateHeaderView(viewInfos, this);
	}
	
	public int getItemCount() {
		return _items.size();
	}
	
	public SeparatedItem getItem(int idx) {		
		// Throws IndexOutOfBoundsException for idx outside 0 to getItemCount() - 1.
		return _items.get(idx);
	}
	
	public ArrayList<SeparatedItem> getItems() {
		return _items;
	}
}
