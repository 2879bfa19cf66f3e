package de.britera.finanzennet.android.QuoteStream;

import android.util.Log;

import java.util.LinkedList;

/**
 * The update listeners are static, so every table listener forwards to one shared list, and
 * clearAllListener affects all of them.
 */
public class SimpleTableListener implements com.soldanor.ls_client.SimpleTableListener {

	private static LinkedList<UpdateItemListener> _updateItemListener = new LinkedList<UpdateItemListener>();
	
	public static void addUpdateItemListener(UpdateItemListener middlehandler){
		_updateItemListener.add(middlehandler);
	}
	
	public static void clearAllListener(){
		_updateItemListener.clear();
	}
	
	private LinkedList<String> _pushIdentifierList = new LinkedList<String>();
	
	public SimpleTableListener(LinkedList<String> list){
		_pushIdentifierList = list;
	}
	
	@Override
	public void onRawUpdatesLost(int item, int lostUpdates) {
	}

	@Override
	public void onSnapshotEnd(int item) {
	}

	@Override
	public void onUnsubscrAll() {
	}

	@Override
	public void onUpdate(int item, String[] values) {
		Log.v("TableListener", String.valueOf(_pushIdentifierList.get(item -1)) +" - " + String.valueOf(values[0]));
		
		if(_pushIdentifierList.size() >= item){
			for(UpdateItemListener listener : _updateItemListener){
				listener.onUpdateItem(_pushIdentifierList.get(item -1), values);
			}
		}
	}
	
	public interface UpdateItemListener{
		public void onUpdateItem(String instrument, String [] values);
	}
}
