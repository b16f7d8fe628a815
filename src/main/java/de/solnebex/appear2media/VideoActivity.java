/*
 * Plays the URI from EXTRA_VIDEO_URL full-screen in a VideoView with a MediaController.
 * StandardContentHandler sends both video and sound content here.
 */
package de.solnebex.appear2media;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of EXTRA_VIDEO_URL with media controls.
 */
public class VideoActivity extends Activity {

	protected VideoView videoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		videoView = new VideoView(this);
		setContentView(videoView);

		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("EXTRA_VIDEO_URL")));
		// start may be called before the media is prepared; VideoView begins playback once it is
		// ready.
		videoView.start();
	}
}
