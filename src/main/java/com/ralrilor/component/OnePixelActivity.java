/*
 * In onCreate it shrinks its window to a single pixel in the top-left corner and registers for the
 * OnePixelActivityFinish broadcast to close itself. The receiver is registered in onCreate and
 * unregistered in onDestroy, so the two calls always pair.
 */
package com.ralrilor.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A one-pixel window OnePixelReceiver opens while the screen is off; it finishes on
 * OnePixelActivityFinish.
 */
public class OnePixelActivity extends Activity {

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Top-left gravity makes the x and y offsets count from the corner, so 0,0 puts the pixel
		// exactly there.
		window.setGravity(Gravity.START | Gravity.TOP);
		WindowManager.LayoutParams params = window.getAttributes();
		params.x = 0;
		params.y = 0;
		params.width = 1;
		params.height = 1;
		window.setAttributes(params);
		registerReceiver(finishReceiver, new IntentFilter("OnePixelActivityFinish"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
