/*
 * Process-wide singleton holding one close flag; it starts false, and the instance is created on
 * the first getInstance call.
 */
package de.britera.finanzennet.android.Helper;

public class ApplicationHelper {

	private static ApplicationHelper _instance=null;
	private boolean _isClose=false;
	
	public static ApplicationHelper getInstance()
	{
		if(_instance==null)
		{
			_instance=new ApplicationHelper();
		}
		return _instance;
	}
	
	public void setClose(boolean isclose)
	{
		_isClose=isclose;
	}
	
	public boolean isApplicationClose()
	{
		return _isClose;
	}
}
