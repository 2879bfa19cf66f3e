/*
 * An uncaught-exception handler that records the crash as a FlurryAgent event. The event carries
 * the app and device details from ContextInformationHolder and a condensed stack trace. It then
 * passes the same thread and throwable to the handler it wraps, so the usual crash handling still
 * runs afterwards.
 */
package de.britera.finanzennet.android.Trace;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * The handler that was the default before this one, called after the report is sent.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/**
	 * constructor called in order to save the default uncaught 
	 * exception handler.
	 * @param pDefaultExceptionHandler
	 */
	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler){
		defaultExceptionHandler = pDefaultExceptionHandler;
	}
	/**
	 *  here we got control and submit our stacktrace.
	 */
	public void uncaughtException(Thread t, Throwable e) {	
		Map<String, String> reportDetails = new HashMap<String, String>();
		
		reportDetails.put("AdditionalInformation", "Unhandled Exception");
		// getMessage can return null, and HashMap stores that null as the value.
		reportDetails.put("Message", e.getMessage());
		reportDetails.put("Android Version", ContextInformationHolder.AndroidVersion);
		reportDetails.put("AppPackage", ContextInformationHolder.AppPackage);
		reportDetails.put("AppVersion", ContextInformationHolder.AppVersion);
		reportDetails.put("FilesPath", ContextInformationHolder.FilesPath);
		reportDetails.put("PhoneModel", ContextInformationHolder.PhoneModel);
		String stackTrace = "";
		StackTraceElement [] stackArray = e.getStackTrace();
		for(int i = 0 ; i < stackArray.length ;i++)
		{
			// Each frame becomes " => Class.method", so two frames give " => a.B.run => a.C.call".
			// File names, line numbers and causes are dropped.
			stackTrace += " => " +stackArray[i].getClassName() + "." + stackArray[i].getMethodName();
		}
		
		reportDetails.put("StackTrace", stackTrace);	
		
		FlurryAgent.onEvent("ErrorOccured", reportDetails);
		
		
		// Runs last, after the event is queued, so the earlier default still decides what happens
		// to the process.
		defaultExceptionHandler.uncaughtException(t,e);
	}
}
