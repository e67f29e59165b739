/*
 * Collects the router's SSID and password and moves on to OtherWifiConfigActivity. onCreate sets
 * up the edge-to-edge title, finds both fields and keeps the "type" extra. onNext sends "SSID",
 * "PWD" and "type" and finishes this screen, while goBack only finishes.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrilor.application.MyApplication;
import com.cylatro.ralrilor.R;

/**
 * Access-point setup, first step: the user gives the home router's SSID and password, which
 * OtherWifiConfigActivity then hands to the device on its own access point. The "type" received
 * is forwarded unchanged.
 */
public class SetWiFiNoticeActivity extends Activity {

	private EditText ssidEdit, pwdEdit;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_wifi_notice);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				View decorView=getWindow().getDecorView();
				int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				decorView.setSystemUiVisibility(option);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
			}else{
			  getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		params.topMargin=MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(params);

		ssidEdit=(EditText) findViewById(R.id.ssid_edit);
		pwdEdit=(EditText) findViewById(R.id.pwd_edit);
		type=getIntent().getStringExtra("type");
		MyApplication.getInstance().addActivity(this);
	}

	public void onNext(View view) {
		Intent intent=new Intent(this, OtherWifiConfigActivity.class);
		// Both values are sent untrimmed and unchecked, and an empty field sends an empty string.
		intent.putExtra("SSID", ssidEdit.getText().toString());
		intent.putExtra("PWD", pwdEdit.getText().toString());
		intent.putExtra("type", type);
		startActivity(intent);
		// Finishing removes this step from the back stack, so backing out of the next screen skips
		// it.
		finish();
	}

	public void goBack(View view) {
		finish();
	}
}
