package com.ralrilor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cylatro.ralrilor.R;
import com.ralrilor.application.MyApplication;
import com.ralrilor.fragment.FragmentDevice;

/**
 * The home screen: hosts the device pages.
 */
public class HomeActivity extends FragmentActivity {

	/** The app's files folder, without a trailing slash; snapshots and recordings go below it. */
	public static String PATH_APP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PATH_APP = getFilesDir().getAbsolutePath();
		setContentView(R.layout.activity_home);
		getSupportFragmentManager().beginTransaction().add(R.id.home_content, new FragmentDevice()).commit();
		MyApplication.getInstance().addActivity(this);
	}
}
