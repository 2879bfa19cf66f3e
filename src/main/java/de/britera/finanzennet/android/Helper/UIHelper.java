/*
 * Converts density-independent sizes to pixels from the metrics of a window manager stored once in
 * a lazily created singleton. setWindowManager must run before any metric call, because each call
 * reads fresh metrics through that manager.
 */
package de.britera.finanzennet.android.Helper;

import android.util.DisplayMetrics;
import android.view.WindowManager;

public class UIHelper {

	private static UIHelper _instance=null;
	private WindowManager _windowManager;
	
	public static UIHelper getInstance()
	{
		if(_instance==null)
		{
			_instance=new UIHelper();
		}
		return _instance;
	}
	
	public void setWindowManager(WindowManager windowManager)
	{
		// Only the first non-null manager is kept; later calls leave it unchanged.
		if(_windowManager==null)
		{
			_windowManager=windowManager;
		}
	}
	
	public DisplayMetrics getDisplayMetrics()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		_windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	public int getDisplayWidth()
	{
		DisplayMetrics metrics = getDisplayMetrics();
		return metrics.widthPixels;
	}
	
	public int getDisplayHeight()
	{
		DisplayMetrics metrics = getDisplayMetrics();
		return metrics.heightPixels;
	}
	
	public float getDisplayScaleFaktor()
	{
		DisplayMetrics metrics = getDisplayMetrics();
		return metrics.density;
	}
	
	/**
	 * The product is truncated: 10 dip at density 1.5 gives 15, and 3 dip gives 4.5, which becomes
	 * 4.
	 */
	public int getDipInPixel(int dip)
	{
		return (int)(dip*getDisplayScaleFaktor());
	}
	
	public float getDipInPixelInFloat(float dip)
	{
		return (dip)*getDisplayScaleFaktor();
	}
}
