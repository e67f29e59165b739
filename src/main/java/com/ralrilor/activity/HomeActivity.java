/*
 * Starts the app's main screen. It sets PATH_APP and adds FragmentDevice to home_content the first
 * time. It also starts pushService and registers a receiver for screen on, screen off and unlock
 * events, which stays registered until onDestroy.
 */
package com.ralrilor.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cylatro.ralrilor.R;
import com.ralrilor.application.MyApplication;
import com.ralrilor.component.OnePixelReceiver;
import com.ralrilor.component.pushService;
import com.ralrilor.fragment.FragmentDevice;

/**
 * The home screen: hosts the device pages.
 */
public class HomeActivity extends FragmentActivity {

	/**
	 * The app's files folder, without a trailing slash; snapshots and recordings go below it. Set
	 * when the class is first used, so a push that comes before the home screen opens has it too.
	 */
	public static String PATH_APP = MyApplication.getAppContext().getFilesDir().getAbsolutePath();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set again from the activity; this is the same folder the static initializer used.
		PATH_APP = getFilesDir().getAbsolutePath();
		setContentView(R.layout.activity_home);
		// After a recreation the fragment manager restores FragmentDevice itself, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.home_content, new FragmentDevice()).commit();
		}
		MyApplication.getInstance().addActivity(this);
		startKeepAlive();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the register in startKeepAlive, which onCreate always runs, so the receiver
		// is set by this point.
		unregisterReceiver(onePixelReceiver);
		super.onDestroy();
	}

	private OnePixelReceiver onePixelReceiver;

	/** Starts the keep-alive pair and the one-pixel window for screen off (nothing else does). */
	private void startKeepAlive() {
		startService(new Intent(this, pushService.class));
		onePixelReceiver = new OnePixelReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(onePixelReceiver, filter);
	}
}
