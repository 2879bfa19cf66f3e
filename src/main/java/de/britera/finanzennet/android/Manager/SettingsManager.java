package de.britera.finanzennet.android.Manager;

import android.app.Activity;
import android.content.Context;

import de.britera.finanzennet.android.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

public class SettingsManager {
	
	//region singleton
	private static SettingsManager _instance;
	
	/**
	 * The activity is used only when the instance is first created. Later calls ignore it.
	 */
	public static SettingsManager getInstance(Activity activity){
		if( _instance == null )
			_instance = new SettingsManager(activity);
		return _instance;
	}
	
	/**
	 * Returns null until the activity overload has run, and again after Clear.
	 */
	public static SettingsManager getInstance(){
		return _instance;
	}
	
	public static void Clear(){
		_instance = null;
	}
	//endregion
	
	private HashMap<String, String> _settings = new HashMap<String, String>();
	private Activity _activity;
	
	public SettingsManager(Activity activity){
		this._activity = activity;
		loadSettings();
	}
	
	private void loadSettings(){
	    BufferedReader inputStream = null;
	    FileInputStream stream=null;
	    InputStreamReader streamreader=null;
	    
    	try {
			// A missing file lands in the catch and leaves the settings empty.
			stream = _activity.openFileInput("settings.dat");
			streamreader = new InputStreamReader(stream);
			inputStream = new BufferedReader(streamreader);
			String line;
			while( (line = inputStream.readLine()) != null)
			{
				// Each line has the form key=value, as written by saveSettings; the value may be
				// empty, e.g. the name of a list saved without one.
				String[] settings = line.split("=", 2);
				_settings.put(settings[0], settings[1]);
			}
			// Close all streams!
			inputStream.close();
			streamreader.close();
			stream.close();
		} catch (IOException e) {
			// Missing file or can't read from file
		}
	}
	
	private void saveSettings(HashMap<String, String> settings){
		FileOutputStream stream=null;
		OutputStreamWriter streamWriter=null;
		BufferedWriter outputStream=null;
		try {
			stream = _activity.openFileOutput("settings.dat", Context.MODE_PRIVATE);
			streamWriter = new OutputStreamWriter(stream);
			outputStream = new BufferedWriter(streamWriter);
			for(String key : settings.keySet()){
				String value = settings.get(key);
				outputStream.write(key + "=" + value);
				outputStream.newLine();
			}
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			// Can't write to file
		}
	}
	
	public void addSettings(String key, String value){
		_settings.put(key, value);
		// The whole file is rewritten on every change. A copy is written, so later changes to the
		// map do not affect the snapshot being saved.
		saveSettings((HashMap<String,String>)_settings.clone());
	}
	
	public String getSetting(String key){
		// A missing key returns an empty string, never null.
		String returnValue = "";
		if(_settings.containsKey(key)){
			returnValue = _settings.get(key);
		}
		return returnValue;
	}
	
	/** Returns a setting that is not read from the manager but directly from static string resources */
	public Boolean getBooleanStaticSetting(String key){
		String returnValue = null;
		if (key.equalsIgnoreCase("quotestream"))
		{
			returnValue = _activity.getResources().getString(R.string.quotestream_enabled);
		}
		
		// An unknown key leaves null, which parses as false. Otherwise the result is true only for
		// "true", ignoring case.
		return Boolean.parseBoolean(returnValue);
	}
	
	/** Returns a text setting that is not read from the manager but directly from static string resources */
	public String getStringStaticSetting(String key){
		String returnValue = null;
		if (key.equalsIgnoreCase("quotestream_url"))
		{
			returnValue = _activity.getResources().getString(R.string.quotestream_url);
		}
		return returnValue;
	}
	
	public void removeSetting(String key){
		_settings.remove(key);
		saveSettings((HashMap<String,String>)_settings.clone());
	}
}
