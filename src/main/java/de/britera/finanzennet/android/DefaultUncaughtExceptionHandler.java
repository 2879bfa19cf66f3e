/*
 * Logs each uncaught exception to Flurry as both an error and an event, then passes the same
 * thread and throwable on to the wrapped previous handler.
 */
package de.britera.finanzennet.android;

import com.flurry.android.FlurryAgent;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;

public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	MainActivity _activity = null;
	Thread.UncaughtExceptionHandler _ueh = null;
	
	public DefaultUncaughtExceptionHandler(MainActivity activity, Thread.UncaughtExceptionHandler ueh) {
		_activity = activity;
		_ueh = ueh;
	}

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
   
    	FlurryAgent.onError("Error occured", ex.getMessage(), ex.getClass().getName());
    	FlurryAgent.onEvent("Error occured");
    	
        // Delegating keeps the previous crash behaviour; _ueh must be non-null here.
        _ueh.uncaughtException(thread, ex);
    }
}
