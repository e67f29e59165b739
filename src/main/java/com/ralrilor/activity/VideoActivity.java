/*
 * Builds a VideoView from the layout, attaches standard media controls, starts the file at once
 * and registers itself with MyApplication so exit() can finish it. Its only state shared with
 * other screens is the boolean that stopPlay writes to the preferences file.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralrilor.application.MyApplication;
import com.cylatro.ralrilor.R;

/**
 * Plays the recording at the "path" extra. The grid set "isPlay" before opening this screen; it
 * is set false again when the video ends or the screen closes.
 */
public class VideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlay();
			}
		});
		videoView.setVideoPath(getIntent().getStringExtra("path"));
		videoView.start();
		MyApplication.getInstance().addActivity(this);
	}

	private void stopPlay() {
		// commit writes synchronously, so the flag is stored before this returns. When completion
		// and destroy both happen, it is written false twice and keeps the same value.
		getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS).edit()
				.putBoolean("isPlay", false).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPlay();
	}
}
