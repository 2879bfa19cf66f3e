/*
 * Tells one optional delegate about every size change, not just the first, through onFinish. This
 * happens after LinearLayout has processed the change.
 */
package de.britera.finanzennet.android.Activitys.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The LinearLayout behind MainContent. It tells its delegate when the view has got its size, so
 * the size can be read from getWidth and getHeight.
 */
public class EventView extends LinearLayout
{
	public interface EventViewDelegate
	{
		public void onFinish();
	}
	
	private EventViewDelegate _eventViewDelegate = null;
	
	public EventView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setEventViewDelegate(EventViewDelegate eventViewDelegate)
	{
		_eventViewDelegate = eventViewDelegate;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The superclass runs first, so getWidth and getHeight already return the new size when
		// the delegate is called.
		super.onSizeChanged(w, h, oldw, oldh);
		
		// With no delegate set, size changes go unreported.
		if (_eventViewDelegate != null)
			_eventViewDelegate.onFinish();
	}
}
