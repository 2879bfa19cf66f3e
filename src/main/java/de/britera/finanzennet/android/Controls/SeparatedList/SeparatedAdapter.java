/*
 * Flattens a list of groups into one list adapter in which each group's header is followed by its
 * items. Groups are kept in _groupList, but positions come from _itemList, which is rebuilt only
 * in notifyDataSetChanged, so until then getCount and getItem reflect the old layout. Views come
 * from the groups and items themselves, and a view's tag, when it is a HashMap of named child
 * views, is handed back to them for refreshing.
 */
package de.britera.finanzennet.android.Controls.SeparatedList;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class SeparatedAdapter extends BaseAdapter implements ListAdapter {	
	private LinkedList<SeparatedGroup> _groupList = new LinkedList<SeparatedGroup>();
	/**
	 * Example: group A with two items and group B with one give [A, a1, a2, B, b1], a count of 5.
	 */
	private ArrayList<Object> _itemList = new ArrayList<Object>(); // Headers and Items
	private static final int TYPE_GROUP = 0;
	private static final int TYPE_ITEM = 1;
	
	@Override
	public boolean areAllItemsEnabled() {
	    // Group headers are disabled, see isEnabled.
	    return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
	    boolean retVal = false;
	    // Headers are never enabled; items follow their own selectable flag.
	    Object elem = _itemList.get(position);
	    if(elem instanceof SeparatedItem)
	    {
	    	retVal = ((SeparatedItem)elem).getSelectable();
	    }
	    return retVal;
	}
	
	@Override
	public int getCount() {
	    return _itemList.size();
	}
	
	@Override
	public Object getItem(int position) {
	    return _itemList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
	    return position;
	}
	
	@Override
	public int getItemViewType(int position) {		
		int itemType = TYPE_GROUP;
		// A position past the end reports the header type instead of throwing.
		if(position < _itemList.size())
		{
			Object elem = _itemList.get(position);
			
			if(elem instanceof SeparatedItem)
			{
				itemType = TYPE_ITEM;
			}
		}
	    return itemType;
	}
	
	@Override
	public int getViewTypeCount() {
	    // Must match the two type constants above, which ListView uses as indexes into its
	    // recycler.
	    return 2;
	}
	
	protected boolean isReuseViewInvalide(View convertView) {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		HashMap<String, View> viewInfos = null;
		View o = convertView;
	    // A recycled item view is reused as it is. Only its tagged holder map gets refreshed. A
	    // header is never taken from another group, whose own view it still is.
	    if (o == null || type == TYPE_GROUP) { 
	    	if(type == TYPE_GROUP) {
	    		SeparatedGroup group = (SeparatedGroup) _itemList.get(position);
	    		o = group.getView();
	    	} else if(type == TYPE_ITEM) {
	    		SeparatedItem item = (SeparatedItem) _itemList.get(position);
	    		o = item.createView();
	    	}
	    }
	    // Views without a HashMap tag are returned unrefreshed, so a renderer's view must carry
	    // such a holder to receive its data.
	    if(o != null && o.getTag() instanceof HashMap) {
	    	viewInfos = (HashMap<String, View>) o.getTag();
	    }
	    
	    if(viewInfos != null) {
			if(type == TYPE_ITEM) {
				SeparatedItem item = (SeparatedItem) _itemList.get(position);
				// A recycled view gets this position's data only here, so updateItemView has to
				// overwrite every field it shows.
				item.refreshView(viewInfos);
			} else if(type == TYPE_GROUP) {
				SeparatedGroup group = (SeparatedGroup) _itemList.get(position);
				group.refreshView(viewInfos);
			}
		}		
	    return o;
	}
	
	private void generateMetaList() {
		// Rebuilt from scratch, so items added to a group after the last call stay hidden until
		// the next notifyDataSetChanged.
		_itemList.clear();
		for(SeparatedGroup group : _groupList) {
			_itemList.add(group);
			for(SeparatedItem item : group.getItems()) {
				_itemList.add(item);
			}
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The flat list must be rebuilt before the base class notifies observers, who then read
		// the new count.
		generateMetaList();
		super.notifyDataSetChanged();
	}
	
	public void addGroup(SeparatedGroup section) {
	    _groupList.add(section);
	}
	
	public void clearGroups() {
		// Only the groups are cleared; the flat list keeps its old entries until
		// notifyDataSetChanged.
		_groupList.clear();
	}
	
	public LinkedList<SeparatedGroup> getGroups() {
		// Returns the live list; changes made through it also need notifyDataSetChanged.
		return _groupList;
	}
}
