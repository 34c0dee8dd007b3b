/*
 * Builds a full-screen VideoView in code, anchors a media controller to it, and starts playback of
 * the given url.
 */
package com.bralavik.core.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video whose url arrives in the VIDEO_URL extra, with the standard media controls.
 */
public class VideoActivity extends Activity {
	public final static String BUNDLE_KEY_VIDEO_URL = "VIDEO_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(BUNDLE_KEY_VIDEO_URL)));
		// start is called before the video is prepared; VideoView begins playing once the stream
		// is ready.
		videoView.start();
	}
}
