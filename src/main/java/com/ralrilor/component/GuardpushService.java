/*
 * Runs as a sticky background service that listens for a broadcast announcing that pushService was
 * killed, and restarts it. When this service is destroyed, it unregisters that listener and
 * broadcasts its own killed action, so a peer listening for that action can restart it in turn.
 */
package com.ralrilor.component;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class GuardpushService extends Service {

	private static final String ACTION = "com.pushservice.iskilled";
	public static String TAG = "MonitorReceiver";
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Calling startService on a service that is already running only delivers a new start command,
	 * so repeated broadcasts do not create duplicate instances.
	 */
	private BroadcastReceiver reStartPushServiceReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i(TAG, "reStartPushServiceReceiver pushService is killed.");
        	Intent stickService = new Intent(context, pushService.class);
			context.startService(stickService);
        }
    };

	/**
	 * Returns null, so the service cannot be bound and can only be used through startService.
	 */
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "GuardpushService onBind");
		return null;
	}

	public void onCreate() {
		IntentFilter filter=new IntentFilter();
    	filter.addAction(ACTION);
    	registerReceiver(reStartPushServiceReceiver, filter);
		Log.i(TAG, "GuardpushService onCreate");
		super.onCreate();
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed to reclaim memory.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	public void onDestroy() {
		unregisterReceiver(reStartPushServiceReceiver);
	    Intent intent= new Intent();
	    intent.setAction("com.guardpushservice.iskilled");
	    sendBroadcast(intent);
	    super.onDestroy();
	}
}
