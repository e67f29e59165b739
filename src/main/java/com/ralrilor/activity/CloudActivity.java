/*
 * Shows which doorbell the cloud screen belongs to. onCreate sets up the edge-to-edge title and
 * the back row. It then looks in Config.woanDeviceList for the device whose id equals the "id"
 * extra to show its local name, and always shows the id itself.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.cylatro.ralrilor.R;

/**
 * The cloud storage screen of a doorbell: shows the device it was opened for (extra "id").
 */
public class CloudActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		params.topMargin=MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(params);
		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String id = getIntent().getStringExtra("id");
		// Every device is checked, so with repeated ids the last match sets the name. With no
		// match, including a null id, the name keeps its layout text.
		for (WoanDevice device : Config.woanDeviceList) {
			if (device.getID().equals(id)) {
				((TextView) findViewById(R.id.cloud_device_name)).setText(device.getLocalName());
			}
		}
		((TextView) findViewById(R.id.cloud_device_id)).setText(getString(R.string.home_device_id) + ": " + id);
		MyApplication.getInstance().addActivity(this);
	}
}
