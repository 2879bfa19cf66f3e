/*
 * Extends the grouped list so its rows can follow pushed quote values. registerPushListener puts a
 * listener into SimpleTableListener that finds the row whose push identifier matches an incoming
 * update and hands that row and the values to the listener set through setUpdatePushItemListener.
 * startQuoteStream collects the push identifiers of the rows currently in the adapter's groups and
 * sends them to SmarthouseQuoteStreamClient, while pauseQuoteStream sends an empty list. The
 * groups must therefore be filled before startQuoteStream runs, and window attach and detach add
 * and remove the registered listener.
 */
package de.britera.finanzennet.android.Controls.Pushable;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedGroup;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedList;
import de.britera.finanzennet.android.Manager.SettingsManager;
import de.britera.finanzennet.android.QuoteStream.SimpleTableListener;
import de.britera.finanzennet.android.QuoteStream.SmarthouseQuoteStreamClient;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class PushableSeparatedList extends SeparatedList {
	
	
	/**
	 * Called directly from inside the push callback with the matched row and the raw value array;
	 * nothing here posts to the UI thread.
	 */
	public interface UpdatePushItemListener {
		void onUpdatePushItem(SeparatedItem updatedItem, String[] values);
	}
	
	private Integer _updateCount = 0;
	private Timer _clearTimer = null;
	private TimerTask _clearTask = null;
	/**
	 * While null, updates are still matched against the rows but the result is dropped.
	 */
	private UpdatePushItemListener _updatePushItemListener = null;
	/**
	 * Kept so the same instance can be removed on re-registration and on detach; it stays null
	 * until registerPushListener runs.
	 */
	private SimpleTableListener.UpdateItemListener _pushListener = null;
	
	public PushableSeparatedList(Context context) {
		super(context);
	}
	
	public PushableSeparatedList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setUpdatePushItemListener(UpdatePushItemListener listener) {
		_updatePushItemListener = listener;
	}
	
	@Override
	protected void InitList(Context context) {
		super.InitList(context);
	}
	
	public void refreshData() {
		_updateCount++;
	}
	
	public void registerPushListener() {
		// Each call replaces this list's listener in SimpleTableListener. It leaves the list when
		// detached from its window and joins again when attached.
		SimpleTableListener.removeUpdateItemListener(_pushListener);
		SimpleTableListener.addUpdateItemListener(_pushListener = new SimpleTableListener.UpdateItemListener() {
			@Override
			public void onUpdateItem(String pushIdentifier, String[] values) {
				// values must hold at least one element, because values[0] is read before any row
				// is matched.
				Log.v("PushTable", values[0]);
				// Only the first item with a matching identifier is notified
				groups:
				for(SeparatedGroup separatedGroup : PushableSeparatedList.this._adapter.getGroups()) {
					for(SeparatedItem separatedItem : separatedGroup.getItems()) {
						// getPushIdentifier falls back to an empty string when a row has no
						// identifier, so every row is compared rather than skipped.
						if(separatedItem.getPushIdentifier().equals(pushIdentifier)) {
							if(_updatePushItemListener != null) {
								_updatePushItemListener.onUpdatePushItem(separatedItem, values);
							}
							break groups;
						}						
					}
				}
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Skipped until registerPushListener has created the listener.
		if(_pushListener != null)
			SimpleTableListener.addUpdateItemListener(_pushListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SimpleTableListener.removeUpdateItemListener(_pushListener);
	}

	public void startQuoteStream() {
		// Nothing is streamed unless the static setting "quotestream" is true.
		if(SettingsManager.getInstance().getBooleanStaticSetting("quotestream")) {
			// Final so the delayed Runnable below can send the same list.
			final LinkedList<String> pushIDs = new LinkedList<String>();
			for(SeparatedGroup group : _adapter.getGroups()) {
				for(SeparatedItem item : group.getItems()) {
					if(item.isPushItem()) {
						pushIDs.add(item.getPushIdentifier());
					}
				}
			}
			
			// With no identifiers the client is not called at all, so whatever it was subscribed
			// to before stays unchanged.
			if(pushIDs.size() > 0) {
				if(SmarthouseQuoteStreamClient.getQuoteStreamIsConnected()) {
					SmarthouseQuoteStreamClient.updateQuoteStream(pushIDs);
				} else {
					// When not connected, the update is sent once after 2000 ms without checking
					// the connection again.
					this.postDelayed(new Runnable() {					
						@Override
						public void run() {
							SmarthouseQuoteStreamClient.updateQuoteStream(pushIDs);
						}
					}, 2000);
				}
			}
		}
	}
	
	public void pauseQuoteStream() {		
		// Sends an empty identifier list; the connection itself is left to
		// SmarthouseQuoteStreamClient.
		SmarthouseQuoteStreamClient.updateQuoteStream(new LinkedList<String>());
	}	
}
