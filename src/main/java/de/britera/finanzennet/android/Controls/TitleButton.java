/*
 * Builds a pill-shaped title bar button from an inflated three-part layout: a left cap image, a
 * text middle and a right cap image. For each side, the Corner setting picks a square-corner or a
 * rounded cap drawable. setBackgrounds runs in init and again on every setCorner, and the text
 * length sets the font size.
 */
package de.britera.finanzennet.android.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.britera.finanzennet.android.R;

public class TitleButton extends LinearLayout {
	
	public enum Position 
	{
		LEFT,
		RIGHT
	};
	
	public enum Corner 
	{
		LEFT, 
		RIGHT,
		BOTH
	};
	
	private Context _context = null;
	private View _layout = null;
	private ImageView _left = null;
	private TextView _middle = null;
	private ImageView _right = null;
	/**
	 * Null until setCorner runs, which leaves both caps rounded.
	 */
	private Corner _corner;
	private Position _position;

	
	public TitleButton(Context context) {
		super(context);
		this._context = context;
		init();
	}
	
	public TitleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._context = context;
		init();
	}
	
	public void setCorner(Corner corner)
	{
		_corner = corner;
		this.setBackgrounds();		
	}
	
	public void setPosition(Position position)
	{
		_position = position;
		// LEFT leaves the current gravity unchanged.
		if(_position == Position.RIGHT)
			this.setGravity(Gravity.RIGHT);
	}
	
	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_layout = inflater.inflate(R.layout.title_button, null);
		
		_left = (ImageView) _layout.findViewById(R.id.TitleButtonLeft);
		_middle = (TextView) _layout.findViewById(R.id.TitleButtonMiddle);
		_right = (ImageView) _layout.findViewById(R.id.TitleButtonRight);
		
		this.setBackgrounds();
		
		this.addView(_layout);
	}
	
	private void setBackgrounds()
	{
		if(this._corner == Corner.LEFT || this._corner == Corner.BOTH)
			_left.setImageResource(R.drawable.titlebutton_gray_left_corner);
		else
			_left.setImageResource(R.drawable.titlebutton_gray_left_round);
		
		_middle.setBackgroundResource(R.drawable.titlebutton_gray_middle);
		
		if(_corner == Corner.RIGHT || _corner == Corner.BOTH)
			_right.setImageResource(R.drawable.titlebutton_gray_right_corner);
		else
			_right.setImageResource(R.drawable.titlebutton_gray_right_round);
	}
	
	public void setText(CharSequence text)
	{
		// Texts longer than 8 characters get 10sp, shorter ones 13sp; e.g. a 9-character word gets
		// 10sp, an 8-character one 13sp.
		if(text != null && text.length() > 8)
			this.setTextSize(10);
		else
			this.setTextSize(13);
		
		_middle.setText(text);
	}
	
	public void setText(int resId)
	{
		
		// The string is resolved only to measure its length; the middle view is then set from the
		// resource id.
		String text = this.getResources().getString(resId);
		
		if(text != null && text.length() > 8)
			this.setTextSize(10);
		else
			this.setTextSize(13);
		
		_middle.setText(resId);
	}

	public void setTextSize(float value)
	{
		// Sizes are in scaled pixels, so they follow the user's font scale setting.
		_middle.setTextSize(TypedValue.COMPLEX_UNIT_SP  , value);
	}

}
