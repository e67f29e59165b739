/*
 * One half of a pair with GuardpushService: each side starts the other and broadcasts its own
 * destruction so the other side can start it again. START_STICKY asks the system to recreate this
 * service after it is killed. onBind returns null, so the service cannot be bound.
 */
package com.ralrilor.component;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * The keep-alive service GuardpushService watches: starts GuardpushService when created, restarts
 * it on com.guardpushservice.iskilled, and sends com.pushservice.iskilled when it is destroyed.
 */
public class pushService extends Service {

	private static final String ACTION = "com.guardpushservice.iskilled";
	public static String TAG = "MonitorReceiver";

	private BroadcastReceiver reStartGuardServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "reStartGuardServiceReceiver GuardpushService is killed.");
			context.startService(new Intent(context, GuardpushService.class));
		}
	};

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		registerReceiver(reStartGuardServiceReceiver, new IntentFilter(ACTION));
		startService(new Intent(this, GuardpushService.class));
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	public void onDestroy() {
		// The receiver is removed before the broadcast goes out, so an instance that is shutting
		// down no longer starts GuardpushService.
		unregisterReceiver(reStartGuardServiceReceiver);
		sendBroadcast(new Intent("com.pushservice.iskilled"));
		super.onDestroy();
	}
}
