package de.britera.finanzennet.android.QuoteStream;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The update listeners are static, so every table listener forwards to one shared list, and
 * clearAllListener affects all of them. Views add and remove theirs on the UI thread while updates
 * are forwarded on the push thread, so the list is copied on write, and holds each listener once.
 */
public class SimpleTableListener implements com.soldanor.ls_client.SimpleTableListener {

	private static CopyOnWriteArrayList<UpdateItemListener> _updateItemListener = new CopyOnWriteArrayList<UpdateItemListener>();
	
	public static void addUpdateItemListener(UpdateItemListener middlehandler){
		_updateItemListener.addIfAbsent(middlehandler);
	}
	
	public static void removeUpdateItemListener(UpdateItemListener middlehandler){
		_updateItemListener.remove(middlehandler);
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
