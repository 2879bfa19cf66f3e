/*
 * Builds a modal busy dialog whose only content is a custom title view: a bold white progress_text
 * caption above the app logo, in a 270dp-wide vertical LinearLayout. The constructor creates the
 * dialog once. show and hide then open and dismiss that same instance, so one Progress can be
 * shown many times.
 */
package de.britera.finanzennet.android.Controls;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.britera.finanzennet.android.Helper.UIHelper;
import de.britera.finanzennet.android.R;

public class Progress 
{
	private Context _context;
	private AlertDialog.Builder _builder;
	private AlertDialog _alertDialog;
	
	public Progress(Context context)
	{
		_context = context;

		LinearLayout linearMain = new LinearLayout(context);	
		linearMain.setLayoutParams(new ViewGroup.LayoutParams(UIHelper.getInstance().getDipInPixel(270), ViewGroup.LayoutParams.FILL_PARENT));
		linearMain.setOrientation(LinearLayout.VERTICAL);
		int p = (int)UIHelper.getInstance().getDipInPixelInFloat(5);
		linearMain.setPadding((int)UIHelper.getInstance().getDipInPixelInFloat(10), p, p, p);
				
		TextView text = new TextView(context); 
	    SpannableStringBuilder stext = new SpannableStringBuilder(context.getResources().getString(R.string.progress_text));    
	    stext.setSpan(new StyleSpan(Typeface.BOLD),0,stext.length(), 0);
	    text.setText(stext);   
	    text.setTextColor(Color.argb(255, 255, 255, 255));
	    text.setTextSize(TypedValue.COMPLEX_UNIT_SP  , 20);
	    linearMain.addView(text);

		LinearLayout subLayout = new LinearLayout(context);	
		subLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		subLayout.setOrientation(LinearLayout.VERTICAL);	
		// The 90dp left and 15dp top padding place the logo under the caption, toward the middle
		// of the 270dp panel.
		subLayout.setPadding((int)UIHelper.getInstance().getDipInPixelInFloat(90),(int)UIHelper.getInstance().getDipInPixelInFloat(15),0, 0);
		
		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.finanzen_logo);
		subLayout.addView(image);
		
		linearMain.addView(subLayout);

		_builder = new AlertDialog.Builder(_context);
		// The layout is passed as the custom title rather than as a body view, and no message or
		// buttons are set, so the title is all the dialog shows.
		_builder.setCustomTitle(linearMain);
		_alertDialog = _builder.create();
	}
	
	public void show()
	{
		if(_context != null)
		
			_alertDialog.show();		
	}

	public void hide()
	{
		_alertDialog.dismiss();
	}
}
