/*
 * Text view that shows the second value of matching push updates after today's date. Its listener
 * is created only in the attribute-set constructor and accepts updates whose identifier equals the
 * one given to setPushIdentifier. It posts the value to the UI thread, where the text is set to
 * the current date formatted as dd.MM.yyyy followed by that value.
 */
package de.britera.finanzennet.android.Controls.Pushable;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import de.britera.finanzennet.android.Controls.PushableView;
import de.britera.finanzennet.android.QuoteStream.SimpleTableListener;

import java.util.Date;

public class PushableTextView extends TextView {
	private String _pushIdentifier;
	private PushableView.DataType _dataType = PushableView.DataType.DATE;
	private SimpleTableListener.UpdateItemListener _pushListener;
	
	public PushableTextView(Context context) {
		super(context);
	}
	
	public PushableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		// Only this constructor registers for updates. A view built from a Context alone never
		// receives pushed values. It leaves the list when detached from its window and joins
		// again when attached.
		SimpleTableListener.addUpdateItemListener(_pushListener = new SimpleTableListener.UpdateItemListener() {			
			@Override
			public void onUpdateItem(String pushIdentifier, String[] values) {
				// TextUtils.equals treats two nulls as equal, so until setPushIdentifier runs only
				// updates with a null identifier match.
				if(TextUtils.equals(_pushIdentifier, pushIdentifier)) {
					// values needs at least two elements; only the second is displayed, the first
					// is logged.
					pushDateValue(values[1]);
					Log.v("PushableView", pushIdentifier + " - " + values[0] + " - " + values[1]);
				}
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(_pushListener != null)
			SimpleTableListener.addUpdateItemListener(_pushListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SimpleTableListener.removeUpdateItemListener(_pushListener);
	}

	private void pushDateValue(String dateValue) {
		final String postValue = dateValue;
		// post queues the text change on the view's UI thread instead of setting it inside the
		// push callback.
		post(new Runnable() {
			
			@Override
			public void run() {
				// The date is taken when the Runnable runs, not when the update arrived, and the
				// format ends with a space that separates it from the value.
				String initialValue = DateFormat.format("dd.MM.yyyy ", new Date()).toString();
				setText(initialValue + postValue);
			}
		});
	}
	
	public void setPushIdentifier(String pushIdentifier) {
		_pushIdentifier = pushIdentifier;
	}
}
