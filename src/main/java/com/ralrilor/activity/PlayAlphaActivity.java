/*
 * Wakes the screen and finishes at once. The window flags let it show over the lock screen, and
 * the wake lock brightens the screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

/**
 * Started over the call screen when the screen is off: turns the screen on, then finishes.
 */
public class PlayAlphaActivity extends Activity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is held for at most 3000 ms and then released by itself, so no release
		// call is needed.
		pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"url:alpha").acquire(3000);
		finish();
	}
}
