/*
 * Adds no behaviour to MainActivity, because its onStop only calls the base onStop.
 */
package de.britera.finanzennet.android.Activitys.Base;

public class PushableActivity extends MainActivity
{
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
}
