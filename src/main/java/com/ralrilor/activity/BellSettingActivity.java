/*
 * Fills the doorbell settings screen from the intent and hands a result back on exit. The device
 * name comes from Config.woanDeviceList at "position". DID, version, SSID and TF card text come
 * straight from string extras. Both the back key and goBack set the same result before finishing.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.ralrilor.application.WoanDevice;
import com.cylatro.ralrilor.R;

/**
 * The doorbell's settings, opened from the call screen: shows the device it was handed (name,
 * DID, firmware, Wi-Fi, TF card) and returns lockNum, "-1" as nothing here changes the locks.
 */
public class BellSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bell_setting);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(
				R.id.LinearLayout_title).getLayoutParams();
		p.topMargin = MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(p);
		Intent intent = getIntent();
		// Falls back to -1 when the extra is absent. For any index outside the list, the name
		// field keeps its layout text.
		int position = intent.getIntExtra("position", -1);
		if (position >= 0 && position < Config.woanDeviceList.size()) {
			WoanDevice device = Config.woanDeviceList.get(position);
			((TextView) findViewById(R.id.bell_setting_name)).setText(device.getLocalName());
		}
		((TextView) findViewById(R.id.bell_setting_did)).setText(intent.getStringExtra("DID"));
		((TextView) findViewById(R.id.bell_setting_version)).setText(intent.getStringExtra("VersionString"));
		((TextView) findViewById(R.id.bell_setting_ssid)).setText(intent.getStringExtra("connectSSID"));
		((TextView) findViewById(R.id.bell_setting_tf)).setText(getString(R.string.live_tf_card,
				intent.getStringExtra("tfCard")));
	}

	public void goBack(View view) {
		// The caller always receives RESULT_OK with lockNum "-1".
		setResult(RESULT_OK, new Intent().putExtra("lockNum", "-1"));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Routed through goBack so the hardware back key also sets the result. Returning true
			// stops the default handling, which would finish without it.
			goBack(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
