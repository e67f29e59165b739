/*
 * Reads a device id typed by the user and passes it to MipCaptureActivity. onCreate sets up the
 * edge-to-edge title bar and finds the id field. onNext sends the trimmed text as "devId" and
 * finishes, while goBack only finishes.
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
 * Typing the device id instead of scanning it: the id goes back to MipCaptureActivity (extra
 * "devId"), which takes it as a scanned one.
 */
public class AddDeviceManullyActivity extends Activity {

	private EditText idEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_manully);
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
		idEdit=(EditText) findViewById(R.id.device_id_edit);
		MyApplication.getInstance().addActivity(this);
	}

	public void onNext(View view) {
		Intent intent=new Intent(this, MipCaptureActivity.class);
		// Only surrounding spaces are removed, and no length or format check is made here; an
		// empty field sends an empty string.
		intent.putExtra("devId", idEdit.getText().toString().trim());
		startActivity(intent);
		// Finishing removes this screen, so leaving MipCaptureActivity does not come back to the
		// typed id.
		finish();
	}

	public void goBack(View view) {
		finish();
	}
}
