/*
 * Plays the video URL passed in the "video" extra in a VideoView with media controls, inside a
 * black full-screen container. A progress dialog stays up until the player is prepared, and then
 * playback starts. onConfigurationChanged sizes the video box for the current rotation and hides
 * the title bar and menu when the screen is rotated. onCreate also calls it once to set the
 * starting layout.
 */
package de.britera.finanzennet.android;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import de.britera.finanzennet.android.Activitys.Base.MainActivity;

public class MovieDetailActivity extends MainActivity {

	private LinearLayout _container;
	private LinearLayout _videoContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		String videoUrl = extras.getString("video");
						
		// Container
		this._container = new LinearLayout(this);
		this._container.setOrientation(LinearLayout.VERTICAL);		
		this._container.setPadding(0, 0, 0, 0);
		this._container.setBackgroundColor(getResources().getColor(R.color.Black));
		this._container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
		// VideoContainer
		this._videoContainer = new LinearLayout(this);
		this._videoContainer.setOrientation(LinearLayout.VERTICAL);		
		this._videoContainer.setPadding(0, 0, 0, 0);
		this._videoContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// This call must come after _videoContainer and its layout params are created, because it
		// writes the width and height into those params.
		this.onConfigurationChanged(null);
		
		VideoView videoView = new VideoView(this);
		videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        videoView.setPadding(0, 0, 0, 0);
        videoView.setVideoPath(videoUrl);
        
        MediaController controller = new MediaController(this);
        videoView.setMediaController(controller);
        videoView.requestFocus();
        
        this.showProgressDialog();
        // Playback starts only once the stream is prepared, and the progress dialog covers the
        // loading time.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				hideProgressDialog();
				mp.start();
			}
        });
                
        this._videoContainer.addView(videoView);
		this._container.addView(this._videoContainer);		
		setContentView(this._container);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE )).getDefaultDisplay();
		// Any rotation other than the natural one counts as turned, so both 90 and 270 degrees use
		// the larger layout.
		boolean orientation = (display.getOrientation() != Surface.ROTATION_0);
				
		if(orientation) {	
			this.setTitleBarHide(true);
			this.setNavigationMenuHide(true);
			
			// Turned screens use a 400x300 dp box centred horizontally, with the title bar and
			// menu hidden. Both sizes keep a 4:3 aspect ratio.
			this._videoContainer.getLayoutParams().width = this.getDipInPixel(400);
			this._videoContainer.getLayoutParams().height = this.getDipInPixel(300);
			this._container.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			this.setTitleBarHide(false);
			this.setNavigationMenuHide(false);
			
			// The natural rotation uses a 320x240 dp box, shows the bars again and sets the title.
			this._videoContainer.getLayoutParams().width = this.getDipInPixel(320);
			this._videoContainer.getLayoutParams().height = this.getDipInPixel(240);			
			this._container.setGravity(Gravity.CENTER_VERTICAL);
			
			this.setTitle(this.getStringFromRessource(R.string.movie_detail_title));
		}	
	}
}
