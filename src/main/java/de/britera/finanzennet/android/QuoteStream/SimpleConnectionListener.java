/*
 * Implements the push client's ConnectionListener by logging each connection event under the
 * "QuoteStream Connection" tag. Stall warnings go to standard output and failures print their
 * stack traces. It holds no state, so a subclass can override single callbacks, as the
 * quote-stream client does for onClose.
 */
package de.britera.finanzennet.android.QuoteStream;

import android.util.Log;

import com.soldanor.ls_client.ConnectionListener;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;

public class SimpleConnectionListener implements ConnectionListener {
	
	@Override
	public void onActivityWarning(boolean flag) {
		if (flag) {
			System.out.println("connection stalled");
		} else {
			System.out.println("connection no longer stalled");
		}
	}

	@Override
	public void onClose() {
		Log.v("QuoteStream Connection", "Connection closed");
	}

	@Override
	public void onConnectionEstablished() {
		Log.v("QuoteStream Connection", "Connection eastablished");
	}

	@Override
	public void onDataError(PushServerException e) {
		Log.v("QuoteStream Connection", "Data error");
	}

	/**
	 * The end cause code is not logged.
	 */
	@Override
	public void onEnd(int cause) {
		Log.v("QuoteStream Connection", "End");
	}

	@Override
	public void onFailure(PushServerException e) {
		e.printStackTrace();
	}

	@Override
	public void onFailure(PushConnException e) {
		e.printStackTrace();
	}

	/**
	 * Empty, so byte-count notifications produce no output.
	 */
	@Override
	public void onNewBytes(long bytes) {
	}

	@Override
	public void onSessionStarted(boolean isPolling) {
		Log.v("QuoteStream Connection", "Session started");
	}
}
