package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics library, which no registry here serves. It keeps the members the app
 * calls and writes each call to the log under the tag "FlurryAgent" instead of sending it.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * The context and apiKey are ignored here, while the real agent uses the key to open a session
	 * for the app.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.v(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.v(TAG, "session ended");
	}

	public static void onEvent(String eventName) {
		Log.v(TAG, "event " + eventName);
	}

	public static void onEvent(String eventName, Map<String, String> parameters) {
		Log.v(TAG, "event " + eventName + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.v(TAG, "error " + errorId + " " + message + " " + errorClass);
	}
}
