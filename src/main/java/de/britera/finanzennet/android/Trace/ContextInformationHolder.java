/*
 * Static app and device details used in crash reports, set at registration; "unknown" or null
 * until then.
 */
package de.britera.finanzennet.android.Trace;

public class ContextInformationHolder {
	
	public static String FilesPath = null;
	public static String AppVersion = "unknown";
	public static String AppPackage = "unknown";
	public static String PhoneModel = "unknown";
	public static String AndroidVersion = "unknown";
	
}
