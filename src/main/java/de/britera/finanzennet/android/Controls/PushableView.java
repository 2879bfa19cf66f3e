/*
 * Shows one live quote value that flashes when a pushed update arrives. Each instance listens to
 * SimpleTableListener, keeps only updates that match its push identifier, and passes the first
 * field to setPushValue. setPushValue stores the value in the attached SeparatedItem and, if the
 * value changed, posts a green or red background flash to the UI thread. The text shown depends on
 * the DataType: the raw price, or a change derived from the SeparatedItem's "k" and "a" fields.
 * After _highlightTime milliseconds a delayed task restores the transparent background and the
 * stored text color.
 */
package de.britera.finanzennet.android.Controls;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.britera.finanzennet.android.Controls.SeparatedList.SeparatedItem;
import de.britera.finanzennet.android.DataProvider.Instrument;
import de.britera.finanzennet.android.Helper.FormatHelper;
import de.britera.finanzennet.android.QuoteStream.SimpleTableListener;
import de.britera.finanzennet.android.R;

public class PushableView extends LinearLayout {
	
	private Handler _handler = new Handler();
	private String _pushIdentifier = null;
	private Double _oldValue = null;
	private DataType _dataType = DataType.PRICE;
	private View _background = null;
	private TextView _label = null;
	private SeparatedItem _seperatedItem = null;
	private UpdateItemListener _updateListener;
	/**
	 * Color resource restored after each flash; setTextColor and the sign of a CHANGE_PERCENT
	 * value both update it.
	 */
	private int _textColor = R.color.White;
	private SimpleTableListener.UpdateItemListener _pushListener;
	/**
	 * Length of the background flash in milliseconds before the delayed task clears it.
	 */
	private int _highlightTime = 700;
	
	public enum DataType
	{		
		PRICE,
		CHANGE_PERCENT,
		CHANGE_ABSOLUTE, 
		DATE
	};
	
	public interface UpdateItemListener  {
		public void onUpdatedItem();
		public String onFormatItem(Double value);
	}
	
	public PushableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View _layout = inflater.inflate(R.layout.pushable_view_layout,null);
		this.addView(_layout);
		
		_label = (TextView) _layout.findViewById(R.id.PushableLabel);
		_background = _layout.findViewById(R.id.PushableBackground);
    	
		// Every instance registers in its constructor, so each one sees all pushed updates and
		// must filter them by identifier. It leaves the list when detached from its window and
		// joins again when attached.
		SimpleTableListener.addUpdateItemListener(_pushListener = new SimpleTableListener.UpdateItemListener(){

			@Override
			public void onUpdateItem(String pushIdentifier, String[] newValues) {
				if(TextUtils.equals(_pushIdentifier, pushIdentifier))
				{
					// Every type except DATE parses newValues[0] as a double; DATE only logs, so
					// date updates never change the label.
					switch (_dataType) 
					{
						case PRICE:
							setPushValue(Double.parseDouble(newValues[0]));
							break;
						case CHANGE_PERCENT:
							setPushValue(Double.parseDouble(newValues[0]));
							break;
						case CHANGE_ABSOLUTE:
							setPushValue(Double.parseDouble(newValues[0]));
							break;
						case DATE:
							Log.v("PushableView", pushIdentifier + " - " + newValues[0] + " - " + newValues[0]);
							break;							
						default:
							setPushValue(Double.parseDouble(newValues[0]));
							break;
					}

					Log.v("PushableView",pushIdentifier + " - " + newValues[0]);
				}
				
			}				
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SimpleTableListener.addUpdateItemListener(_pushListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SimpleTableListener.removeUpdateItemListener(_pushListener);
	}

	public void setUpdateItemListener(UpdateItemListener updateListener) 
	{
		_updateListener = updateListener;
	}

	public void setPushValue(Double value)
	{
		if(_seperatedItem != null)
			_seperatedItem.setValue("updatedPrice", FormatHelper.getStringFromFloat(value.floatValue()));
		
		// Only a first or changed value triggers a flash. A fall gives red, while a rise or a
		// first value gives green; e.g. 10.5 after 10.2 is green.
		if(this._oldValue == null || !this._oldValue.equals(value))
		{
			int color = (_oldValue != null && _oldValue > value) ? R.color.Red  : R.color.Green ;
			this._oldValue = value;
			// The color is captured as a final copy, but _oldValue is read only when the runnable
			// runs, so a newer value that arrives first is the one displayed.
			final int colorBreak = color;
			post(new Runnable() {
			    public void run() {
					changeBackground(colorBreak);
					Float toShow = getValueToShow(_oldValue);
					setValue(FormatHelper.getStringFromFloat(toShow) + (_dataType == DataType.CHANGE_PERCENT ? "%" : ""));
					
					// For percentage changes the label turns white during the flash, and its later
					// color follows the sign: -0.5 leaves it red, 0 or more green.
					if(_dataType == DataType.CHANGE_PERCENT)
					{
						_label.setTextColor(PushableView.this.getResources().getColor(R.color.White));
						if(toShow < 0)
							_textColor = R.color.Red;
						else
							_textColor = R.color.Green;
					}
					
					_handler.postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							_label.setTextColor(PushableView.this.getResources().getColor(_textColor));
							changeBackground(android.R.color.transparent);
							Log.v("PushableView","Clear " + _pushIdentifier);
						}						
					}, _highlightTime);
			    }
			});	

		}
	}
	
	private Float getValueToShow(Double value)
	{
		float toShow;
		// Both change types need a SeparatedItem and take k minus a as the reference. Example: k
		// 105 and a 5 give 100, so a value of 103 shows 3.0 as a percent and 3.0 as an absolute
		// change. A reference of zero makes the float percentage infinite or NaN.
		if(_dataType == DataType.CHANGE_PERCENT)
		{
			Float begin = FormatHelper.getFloatFromString(_seperatedItem.get("k")) - FormatHelper.getFloatFromString(_seperatedItem.get("a"));
			return (value.floatValue() - begin) / begin * 100;
		}
		else if(_dataType == DataType.CHANGE_ABSOLUTE)
		{
			Double begin = Double.parseDouble(_seperatedItem.get("k")) - Double.parseDouble(_seperatedItem.get("a"));
			Double toCalc = (value - begin);
			toShow = toCalc.floatValue();
		}
		else
			toShow = value.floatValue();
		
		return toShow;
	}
	
	private void changeBackground(int color)
	{
		_background.setBackgroundResource(color);
	}
	
	public void setValue(String value)
	{
		_label.setText(value);
	}
	
	public String getValue()
	{
		return (String) _label.getText();
	}
	
	public void setPushIdentifier(Instrument instrument)
	{
		_pushIdentifier = instrument.PushIdentifier;
	}
	
	public void setPushIdentifier(String identifier)
	{
		_pushIdentifier = identifier;
	}
	
	public String getPushIdentifier()
	{
		return _pushIdentifier;
	}

	public void setSeparatedItem(SeparatedItem seperatedItem) 
	{

		_seperatedItem = seperatedItem;
	}
	
	public void setDataType(DataType dataType)
	{
		_dataType = dataType;
	}

	public void setTextColor(int color) 
	{
		_textColor = color;
		// Also stored so the flash-clearing task restores this color.
		_label.setTextColor(this.getResources().getColor(color));		
	}
}
