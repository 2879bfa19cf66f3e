/*
 * Keeps a single push subscription in step with a list of instrument names, using static state
 * shared across the process. updateQuoteStream drives everything: a non-empty list connects if
 * needed, drops the previous table and subscribes a new one. An empty or null list unsubscribes
 * and closes the connection. The connected flag is set after a fixed wait instead of by a
 * callback, and it is cleared by onClose or by disconnecting.
 */
package de.britera.finanzennet.android.QuoteStream;

import android.util.Log;

import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.SimpleTableInfo;
import com.soldanor.ls_client.SubscribedTableKey;

import de.britera.finanzennet.android.Manager.SettingsManager;

import java.util.LinkedList;

/**
 * Static wrapper around a single Soldanor connection with at most one subscribed table. All
 * state is shared process-wide.
 */
public class SmarthouseQuoteStreamClient {
	
	private static boolean _isConnected = false;
	private static SubscribedTableKey _subscribedTableKey = null;
	private static LSClient _lsClient = new LSClient();
	private static ConnectionInfo _connectionInfo = new ConnectionInfo();
	
	static{
		// Runs once when the class loads, so a later change to the quotestream_url setting is not
		// picked up.
		_connectionInfo.adapter = getAdapterSet();
		_connectionInfo.pushServerUrl = getQuoteStreamUrl();
	}
	
	
	private static String getQuoteStreamUrl(){
		return SettingsManager.getInstance().getStringStaticSetting("quotestream_url");
	}
	
	/**
	 * Always returns true, so every enabled check in this class passes.
	 */
	private static boolean getQuoteStreamIsEnabled(){
		return true;
	}
	
	
	
	public static boolean getQuoteStreamIsConnected(){
		return _isConnected;
	}
	
	private static String getAdapterName(){
		return "DA32";
	}
	
	private static String getAdapterSet(){
		return "SmarthouseFeed";
	}
	
	
	/**
	 * Opens a connection only while the flag says none is open; an exception is printed and leaves
	 * the flag false.
	 */
	private static void connectQuoteStream(){
		if(getQuoteStreamIsEnabled() == true){
			if(_isConnected == false){
				try {
					// A connection that ends clears the flag, so the next update connects again.
					_lsClient.openConnection(_connectionInfo, new SimpleConnectionListener() {
						@Override
						public void onClose() {
							super.onClose();
							_isConnected = false;
						}
					});
					
					// Blocks the calling thread for two seconds, then marks the connection as open
					// whether or not onConnectionEstablished has fired.
					Thread.sleep(2000);
					
					_isConnected = true;
					Log.v("QuoteStream", "Connected");
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}	
			}
		}
	}
	
	private static void disconnectQuoteStream(){
		if(getQuoteStreamIsEnabled() == true){
			if(_isConnected == true){
				try {
					_lsClient.closeConnection();
					_isConnected = false;
					
					Log.v("QuoteStream", "Connection closed");
				} catch (Exception ex) {
					ex.printStackTrace();
				}	
			}
		}
	}
	
	/**
	 * Needs both the connected flag and a stored key; the key is cleared only if the unsubscribe
	 * call does not throw.
	 */
	private static void unsubscribeElements(){
		//elements already subscribed?
		if(getQuoteStreamIsEnabled() == true){
			if(_isConnected == true){
				if(_subscribedTableKey != null){
					try {
						_lsClient.unsubscribeTable(_subscribedTableKey);
						_subscribedTableKey = null;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Example: the list ["A", "", "B"] gives the item string "A B" and the name list [A, B]. Empty
	 * names are skipped in both, so item 1 maps to A and item 2 to B.
	 */
	public static void updateQuoteStream(LinkedList<String> instruments){
		if(getQuoteStreamIsEnabled() == true){
			try {
				String elementsToSubscribe = "";
				// The names subscribed, in item order, for the table listener.
				LinkedList<String> subscribed = new LinkedList<String>();
				
				if(instruments != null && instruments.size() > 0){
					// Connect comes first because unsubscribeElements does nothing while the flag
					// is false.
					connectQuoteStream();
					unsubscribeElements();
					
					for(String instrument : instruments){
						if(instrument.length() > 0){
							if(elementsToSubscribe.length() >0){
								elementsToSubscribe += " ";
							}
							
							elementsToSubscribe += instrument;
							subscribed.add(instrument);
						}
					}
					
					// If every name is empty, no table is subscribed, but the connection stays
					// open and the old table is already gone.
					if(elementsToSubscribe != null && elementsToSubscribe.length() > 0){
						SimpleTableInfo table = new SimpleTableInfo(elementsToSubscribe, "MERGE", "bid quotetime", true);
						table.setDataAdapter(getAdapterName());
						// The key is kept so the next update or the empty-list path can
						// unsubscribe this table.
						_subscribedTableKey = _lsClient.subscribeTable(table, new SimpleTableListener(subscribed));
					}
				}
				else{
					// An empty or null list drops the table before closing, since unsubscribing
					// needs the connected flag.
					unsubscribeElements();
					disconnectQuoteStream();
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
