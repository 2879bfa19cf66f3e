/*
 * An EditText that draws a fixed icon on its own canvas and, while empty, a gray watermark text,
 * before the normal text is drawn. The watermark text and icon come from the TextBox styleable.
 * The 40dp left padding keeps typed text clear of the 25dp icon drawn at (10dp, 10dp). Input
 * starts as TYPE_NULL and switches to plain text on touch; hideKeyboard and showKeyboard control
 * the soft keyboard through InputMethodManager.
 */
package de.britera.finanzennet.android.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.britera.finanzennet.android.Helper.UIHelper;
import de.britera.finanzennet.android.R;

public class TextBox extends EditText {

	private Paint _textPaint;
	private String _watermark;
	private Drawable _image;
	private Integer _icon;
	/**
	 * Field initializers run after the superclass constructor and before init, so these pixel
	 * sizes are ready when init sets the padding.
	 */
	private Integer _iconLeft = UIHelper.getInstance().getDipInPixel(10);
	private Integer _iconTop = UIHelper.getInstance().getDipInPixel(10);
	private Integer _iconWidth = UIHelper.getInstance().getDipInPixel(25);
	
	private Integer _iconHeight = UIHelper.getInstance().getDipInPixel(25);
	private Integer _textPaddingLeft = UIHelper.getInstance().getDipInPixel(40);
	private Context _context;
	
	public TextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		init(attrs);
	}
	
	public void setWatermark(String watermark) 
	{
		this._watermark = watermark;
	}
	
	private void init(AttributeSet attrs) {
		
		_textPaint = new Paint();
		_textPaint.setAntiAlias(true);
		_textPaint.setTextSize(UIHelper.getInstance().getDipInPixel(20));
		_textPaint.setColor(0xFFA0A0A0);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextBox);
		_watermark = a.getString(R.styleable.TextBox_WatermarkText);
		_icon = a.getResourceId(R.styleable.TextBox_WatermarkIcon, -1);
		a.recycle();
		// The WatermarkIcon attribute must be set: with the -1 default, getDrawable finds no
		// resource and throws.
		_image = this.getResources().getDrawable(_icon);
		
		setSingleLine();
		// TYPE_NULL keeps the soft keyboard from opening until the box is touched.
		setInputType(InputType.TYPE_NULL);
		setPadding(_textPaddingLeft, 0, 0, 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		if(_watermark != null && _watermark.length() > 0 && this.getText().length() == 0)
		{	
			// The watermark starts 5dp past the text padding, at 45dp, with its baseline fixed at
			// 31dp rather than taken from the view height.
			canvas.drawText(_watermark, _textPaddingLeft + UIHelper.getInstance().getDipInPixel(5), UIHelper.getInstance().getDipInPixel(31), _textPaint);		
		}
		
		_image.setBounds(_iconLeft, _iconTop, _iconLeft + _iconWidth, _iconTop + _iconHeight);
		_image.draw(canvas);
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Each touch switches the input type to TYPE_CLASS_TEXT so the keyboard can open.
		setInputType(InputType.TYPE_CLASS_TEXT);
		return super.onTouchEvent(event);
	}
	
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	
	}

	public void showKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);		
	}
}
