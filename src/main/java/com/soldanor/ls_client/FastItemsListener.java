/*
 * Receives table callbacks that address items by index rather than by name; UNCHANGED re-exports
 * the marker constant of ServerUpdateEvent so that implementations can compare values against it.
 */
package com.soldanor.ls_client;

public interface FastItemsListener {
	
	public static final String UNCHANGED=ServerUpdateEvent.UNCHANGED;
	
	public void onUpdate(int itemIndex, String[] values);
	
	public void onSnapshotEnd(int itemIndex);

	public void onUnsubscr(int itemIndex);
	
	public void onRawUpdatesLost(int itemIndex, int lostUpdates);
	
}
