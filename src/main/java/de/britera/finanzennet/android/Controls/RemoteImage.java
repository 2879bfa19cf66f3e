/*
 * Shows a spinner in place of an image until a drawable fetched from a URL is ready. loadImage
 * hides the image and starts a background thread that opens the URL and decodes its stream. The
 * result goes to a Handler created on the calling thread, which swaps the spinner for the image. A
 * failure yields a null drawable, which is still set and still hides the spinner.
 */
package de.britera.finanzennet.android.Controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Calls a URL Resource to get an image
 */
public class RemoteImage extends RelativeLayout 
{
	private ImageView _image;
	private ProgressBar _progressBar;

	public RemoteImage(Context context) 
	{
		super(context);
		init();
	}

	public RemoteImage(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	private void init() 
	{		
		this.setPadding(0, 0, 0, 0);		
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));		
		this.setGravity(Gravity.CENTER);
		
		_image = new ImageView(getContext());
		_image.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		_image.setVisibility(View.GONE);
		
		_progressBar = new ProgressBar(getContext());
		_progressBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		_progressBar.setVisibility(View.VISIBLE);
				
		addView(_image);
		addView(_progressBar);		
	}

	public void loadImage(final String url) 
	{
		// The no-argument Handler binds to the calling thread's Looper, so loadImage must run on a
		// Looper thread, normally the UI thread; views are touched only inside handleMessage.
		final Handler handler = new Handler() 
		{
			@Override
			public void handleMessage(Message message) 
			{
				_image.setImageDrawable((Drawable) message.obj);
				_progressBar.setVisibility(View.GONE);
				_image.setVisibility(View.VISIBLE);
			}
		};
		// Resetting visibility first makes a repeated call show the spinner again while the new
		// image loads.
		_image.setVisibility(View.GONE);
		_progressBar.setVisibility(View.VISIBLE);
		new Thread() 
		{
			@Override
			public void run() 
			{
				Drawable drawable = imageOperations(url);
				Message message = handler.obtainMessage(1, drawable);
				handler.sendMessage(message);
			}
		}.start();
	}

	private Drawable imageOperations(String url) 
	{
		InputStream is;
		Drawable d = null;
		try 
		{
			is = (InputStream) this.fetchUrl(url);
			d = Drawable.createFromStream(is, "src");
			is.close();
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return d;
	}

	private Object fetchUrl(String urlString) 
			throws MalformedURLException, IOException 
	{
		URL url = new URL(urlString);
		// getContent returns an Object; imageOperations casts it to an InputStream before
		// decoding.
		return url.getContent();
	}

}
