/*
 * ListView that shows groups of rows separated by header rows, backed by a SeparatedAdapter.
 * Callers add groups with addGroup, fill them, and call updateDataSource so the adapter rebuilds
 * its flat list. Headers and items are built and refreshed through optional renderer interfaces;
 * without one, a plain TextView is made whose tag is a holder map, and the update methods look its
 * child up in that map by key. A renderer's views need the same kind of HashMap tag, or the
 * adapter never calls the update methods for them.
 */
package de.britera.finanzennet.android.Controls.SeparatedList;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.britera.finanzennet.android.Helper.UIHelper;
import de.britera.finanzennet.android.R;

import java.util.HashMap;

public class SeparatedList extends ListView {
	public interface ViewRendererHeader
	{
		/**
		 * A null result falls back to the built-in header view.
		 */
		View CreateHeaderView(Context context, String headerName);
	    void UpdateHeaderView(HashMap<String, View> viewInfo, SeparatedGroup item);
	}
	
	public interface ViewRendererItem
	{
		View CreateItemView(Context context, SeparatedItem separatedItem);
	    /**
	     * viewInfo is the holder map taken from the tag of the view made by CreateItemView,
	     * possibly recycled from another row.
	     */
	    void UpdateItemView(HashMap<String, View> viewInfo, SeparatedItem item);
	}
	
	
	/**
	 * Protected so subclasses can walk its groups; created in InitList when no adapter was passed
	 * in.
	 */
	protected SeparatedAdapter _adapter = null;
	private ViewRendererHeader _createHeaderViewRenderer = null;
	private ViewRendererItem _createItemViewRenderer = null;
	
	public SeparatedList(Context context) {
		super(context);
		// InitList is called from the constructor, so a subclass override runs before that
		// subclass's own fields are initialized.
		InitList(context);
	}

	public SeparatedList(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitList(context);
	}
	
	public SeparatedList(Context context, SeparatedAdapter separatedAdapter){
		super(context);
		// Set before InitList so that it keeps this adapter instead of creating one.
		_adapter = separatedAdapter;
		InitList(context);
	}
	
	public void SetViewRendererHeader(ViewRendererHeader viewRendererHeader)
	{
		_createHeaderViewRenderer = viewRendererHeader;
	}
	
	public void SetViewRendererItem(ViewRendererItem viewRendererItem)
	{
		_createItemViewRenderer = viewRendererItem;
	}
	
	public void setSeparatedAdapter(SeparatedAdapter adapter) {
		_adapter = adapter;
		// Replaces the adapter; groups added to the previous one are not carried over.
		setAdapter(_adapter);
	}

	protected void InitList(Context context)
	{
		if(_adapter == null) {
			_adapter = new SeparatedAdapter();
		}
	    setPadding(0, 0, 0, 0);
		setAdapter(_adapter);
	}
	
	public void updateDataSource() {
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * The new group only becomes visible after updateDataSource.
	 */
	public SeparatedGroup addGroup(String text) {
		SeparatedGroup group = new SeparatedGroup(this, text);
		_adapter.addGroup(group);
		return group;
	}
	
	public void clearGroupList()
	{
		// The list still shows the old rows until updateDataSource; clearData does both steps.
		_adapter.clearGroups();
	}
	
	public void clearData() {
		_adapter.clearGroups();
		_adapter.notifyDataSetChanged();
	}
	
	public View createHeaderView(String headerName)
	{
		View v = null;
		if(_createHeaderViewRenderer != null ) {
			v = _createHeaderViewRenderer.CreateHeaderView(getContext(), headerName);
		}
			
		if (v == null) {
			TextView headerViewText = new TextView(getContext());
			// This tag holder is what lets SeparatedAdapter.getView pass the view to
			// updateHeaderView; its key must match the one read there.
			HashMap<String, View> holder = new HashMap<String, View>();
			holder.put("HeaderName", headerViewText);
			headerViewText.setTag(holder);
			headerViewText.setPadding(UIHelper.getInstance().getDipInPixel(5), UIHelper.getInstance().getDipInPixel(5), 0, UIHelper.getInstance().getDipInPixel(2));
			headerViewText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UIHelper.getInstance().getDipInPixel(28)));
			headerViewText.setBackgroundResource(R.drawable.bar);
			v = headerViewText;
		}
		return v;
	}
	
	public void updateHeaderView(HashMap<String, View> viewInfo, SeparatedGroup item)
	{ 
		if(_createHeaderViewRenderer != null)  {
			_createHeaderViewRenderer.UpdateHeaderView(viewInfo, item);
		}
		else { // If Renderer not available
			// Reads the key stored by the fallback createHeaderView; a holder without it gives
			// null here.
			TextView headerView = (TextView) viewInfo.get("HeaderName");
			SpannableStringBuilder stext = new SpannableStringBuilder(item.getName());
			stext.setSpan(new StyleSpan(Typeface.BOLD), 0, stext.length(), 0);
			headerView.setText(stext);
			headerView.setTextColor(Color.WHITE);
		}
	}
	
	public View createItemView(SeparatedItem separatedItem)
	{
		View v = null;
		if(_createItemViewRenderer != null ) {
			v = _createItemViewRenderer.CreateItemView(getContext(), separatedItem);
		}
			
		if (v == null) {
			TextView itemViewText = new TextView(getContext());
			HashMap<String, View> holder = new HashMap<String, View>();
			holder.put("ItemText", itemViewText);
			itemViewText.setTag(holder);
			itemViewText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			itemViewText.setTextColor(Color.WHITE);
			// 10 dp of padding above and below the text.
			int zw = UIHelper.getInstance().getDipInPixel(10);
			itemViewText.setPadding(0, zw, 0, zw);
			v = itemViewText;
		}
		return v;
	}
	
	public void updateItemView(HashMap<String, View> viewInfo, SeparatedItem item)
	{
		if(_createItemViewRenderer != null) {
			_createItemViewRenderer.UpdateItemView(viewInfo, item);
		} else {
			TextView itemView = (TextView) viewInfo.get("ItemText");			
			// Rows without fields keep their previous text, which on a recycled view is another
			// row's name.
			if(item.getValuesSize() > 0 && item.getValue("name") !=null) {
				SpannableStringBuilder stext = new SpannableStringBuilder(item.getValue("name"));
				stext.setSpan(new StyleSpan(Typeface.BOLD), 0, stext.length(), 0);
				itemView.setText(stext);
			}
		}
	}
	
	public SeparatedItem getSeparatedItemFromContextMenu(MenuItem item) {		    
	    // Only valid for menus created for this list's rows, where the menu info is an
	    // AdapterContextMenuInfo.
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	    Integer listPosition = info.position;
	    Object sampleObject = _adapter.getItem(listPosition);
	    // Header positions give null.
	    if (sampleObject instanceof SeparatedItem) {
	    	sampleObject = (SeparatedItem) sampleObject;
	      } else {
	    	  sampleObject = null;
	      }
	    
	    return (SeparatedItem) sampleObject;
	}	
}
