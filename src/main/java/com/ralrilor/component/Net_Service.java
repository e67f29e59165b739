/*
 * Samples this app's received-byte total on a Handler and reposts the sample every second until
 * onDestroy removes it. The rate is the difference between two consecutive samples.
 */
package com.ralrilor.component;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;

/**
 * While running, broadcasts the app's receive rate once a second as com.weilian.fmscms.speed
 * with the String extra speed.
 */
public class Net_Service extends Service {

	private Handler handler = new Handler();
	private long lastBytes = -1;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			// A negative total, which the call reports when unsupported, is clamped to 0. The
			// first tick has no earlier sample and reports 0.
			long bytes = Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()));
			long rate = lastBytes < 0 ? 0 : Math.max(0, bytes - lastBytes);
			lastBytes = bytes;
			Intent intent = new Intent("com.weilian.fmscms.speed");
			// Uses integer division: 3000 bytes in one second gives "2KB/s".
			intent.putExtra("speed", rate / 1024 + "KB/s");
			sendBroadcast(intent);
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler.post(tick);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
