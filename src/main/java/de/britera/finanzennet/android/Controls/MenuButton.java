/*
 * Draws a tab-style menu button straight onto the canvas: a centered icon raised 6dp, a caption
 * near the bottom edge and, while active, a translucent rounded background. init reads the caption
 * and icon resource ids from the MenuButton styleable. dispatchDraw loads the drawables lazily,
 * because centering needs the measured size, and keeps their bounds. The active flag, set by
 * setActive or setChecked, picks the background, the caption color (white or gray) and whether the
 * selected icon replaces the normal one.
 */
package de.britera.finanzennet.android.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import de.britera.finanzennet.android.Helper.UIHelper;
import de.britera.finanzennet.android.R;

public class MenuButton extends View{

	private Paint _hoverBackground;
	private Paint _textPaint;
	private String _text;
	private Drawable _image;
	private Drawable _imageSelected;
	/**
	 * Resource ids read in init; -1 when the attribute is absent, so a positive value means an
	 * icon was configured.
	 */
	private Integer _icon;
	private Integer _selectIcon;
	private boolean _isButtonPressed;
	/**
	 * Cached bounds of the normal icon: _imageWidth and _imageHeight hold the right and bottom
	 * edges, not sizes, and a left of zero or less means not yet computed.
	 */
	private int _imageLeft;
	private int _imageTop;
	private int _imageWidth;
	private int _imageHeight;
	private int _imageLeftSelected;
	private int _imageTopSelected;
	private int _imageWidthSelected;
	private int _imageHeightSelected;
	
	public MenuButton(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(attrs);
	}	
	
	/**
	 * Sets the flag without invalidating, so the change shows on the next redraw; setChecked
	 * redraws at once.
	 */
	public void setActive() 
	{ 
		_isButtonPressed = true;
	}
	
	public void setActive(boolean bActive)
	{_isButtonPressed = bActive;}
	
	public boolean getActive() { return _isButtonPressed;}
	
	public void setText(String text)
	{ this._text = text;
	}
		
	private void init(AttributeSet attrs) {
				
		_hoverBackground = new Paint();		
		// Alpha 100 of 255 gives a translucent dark gray behind the active button.
		_hoverBackground.setARGB(100, 75, 75, 75);
		_hoverBackground.setAntiAlias(true);
		
		_textPaint = new Paint();
		_textPaint.setAntiAlias(true);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MenuButton);		
		_text = a.getString(R.styleable.MenuButton_Text);
		_icon = a.getResourceId(R.styleable.MenuButton_Icon, -1);
		_selectIcon = a.getResourceId(R.styleable.MenuButton_SelectIcon, -1);
		a.recycle();
	}	
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{		
		float textSize = UIHelper.getInstance().getDipInPixelInFloat(11);
		_textPaint.setTextSize(textSize);

		// Bounds are computed here rather than in init because they need the measured size.
		// Example: width 101 and a 40px-wide icon give startWidth 50 and half 20, so left is 30
		// and the right edge is 70.
		if(_imageLeft <= 0 && _icon > 0)
		{
			_image = this.getResources().getDrawable(_icon);
			float startWidth = (float) ((this.getMeasuredWidth() - 1) / 2.0);
			float halfPictureWidth =  (float)(_image.getIntrinsicWidth() / 2.0);
			float startHeight = (float) ((this.getMeasuredHeight() - 1) / 2.0);
			float halfPictureHeight =  (float)(_image.getIntrinsicHeight() / 2.0);
			_imageLeft = (int) (startWidth - halfPictureWidth);
			_imageTop = (int) (startHeight - halfPictureHeight);
			_imageWidth = _image.getIntrinsicWidth() + _imageLeft;		
			_imageHeight = _image.getIntrinsicHeight() + _imageTop;	
		}
		
		if(_imageLeftSelected <= 0 && _selectIcon > 0)
		{
			_imageSelected = this.getResources().getDrawable(_selectIcon);
			float startWidth = (float) ((this.getMeasuredWidth() - 1) / 2.0);
			float halfPictureWidth =  (float)(_imageSelected.getIntrinsicWidth() / 2.0);
			float startHeight = (float) ((this.getMeasuredHeight() - 1) / 2.0);
			float halfPictureHeight =  (float)(_imageSelected.getIntrinsicHeight() / 2.0);
			_imageLeftSelected = (int) (startWidth - halfPictureWidth);
			_imageTopSelected = (int) (startHeight - halfPictureHeight);
			_imageWidthSelected = _imageSelected.getIntrinsicWidth() + _imageLeftSelected;
			_imageHeightSelected = _imageSelected.getIntrinsicHeight() + _imageTopSelected;
		}
		
		if(this._isButtonPressed)
		{
			RectF drawRect = new RectF();
			drawRect.set(0,0,this.getMeasuredWidth() - 1,this.getMeasuredHeight() -1);
			int radi = UIHelper.getInstance().getDipInPixel(10);
			canvas.drawRoundRect(drawRect, radi, radi, _hoverBackground);
		}
			
		if(_text != null)
		{
			if(this._isButtonPressed)
				_textPaint.setColor(Color.WHITE);
			else
				_textPaint.setColor(0xFFA0A0A0);
			
			float startWidth = (float) ((this.getMeasuredWidth() - 1) / 2.0);
			float halfTextWidth =  (float)(_textPaint.measureText(_text) / 2.0);
			// The caption is centered by subtracting half its measured width from the midpoint;
			// its baseline sits 5dp above the bottom edge.
			canvas.drawText(_text, startWidth - halfTextWidth, this.getMeasuredHeight() - UIHelper.getInstance().getDipInPixel(5), _textPaint);
		}
		
		// An active button with no selected icon (-1) falls through to the normal icon; either
		// icon is drawn 6dp above center to leave room for the caption.
		if(this._isButtonPressed && _selectIcon >= 0)
		{
			if(_selectIcon > 0)
			{
				_imageSelected.setBounds(_imageLeftSelected,_imageTopSelected - UIHelper.getInstance().getDipInPixel(6),_imageWidthSelected,_imageHeightSelected - UIHelper.getInstance().getDipInPixel(6));
				_imageSelected.draw(canvas);
			}
		}
		else
		{
			if(_icon > 0)
			{
				_image.setBounds(_imageLeft,_imageTop - UIHelper.getInstance().getDipInPixel(6),_imageWidth,_imageHeight - UIHelper.getInstance().getDipInPixel(6));
				_image.draw(canvas);
			}
		}
			
		super.dispatchDraw(canvas);
	}

	public void setChecked(Boolean checked) 
	{		
		_isButtonPressed = checked;
		this.invalidate();		
	}
}
