package de.britera.finanzennet.android.Trace;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class ExceptionHandler {

	private final static String Tag = "de.britera.andoird.Trace";
	
	/**
	 * May be called multiple times
	 * here there was a modification in order to create a thread
	 * with the new handler DefaultExceptionHandler that will
	 * send report to server and use the old handler in order 
	 * to display errors to user and blocks app. 
	 * @param context
	 */
	public static boolean register(Context context){
		Log.i(Tag,"Registering default exceptions handler");
		
		
		PackageManager packageManager = context.getPackageManager();
		PackageInfo info;
		// The package lookup fills ContextInformationHolder. On NameNotFoundException the defaults
		// stay and registration continues anyway.
		try {
			info = packageManager.getPackageInfo(
					context.getPackageName(), 0);
		
			ContextInformationHolder.AppVersion = info.versionName;
			ContextInformationHolder.AppPackage = info.packageName;
			ContextInformationHolder.FilesPath = context.getFilesDir()
					.getAbsolutePath();
			ContextInformationHolder.PhoneModel = Build.MODEL;
			ContextInformationHolder.AndroidVersion = Build.VERSION.RELEASE;
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The handler is installed on a new thread, so it may not be in place yet when register
		// returns true.
		new Thread(){
			public void run(){
				
				Thread.UncaughtExceptionHandler curHandler = Thread.getDefaultUncaughtExceptionHandler();
				if(curHandler != null){
					Log.d(Tag, "current handler class="+curHandler.getClass().getName()); 
				}
				
				// The instanceof check keeps repeated calls from wrapping one
				// DefaultExceptionHandler inside another.
				if(!(curHandler instanceof DefaultExceptionHandler)){
					Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(curHandler));
				}
			}
		}.start();
		
		return true;
		
	}
	
}
