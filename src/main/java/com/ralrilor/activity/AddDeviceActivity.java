/*
 * Lets the user pick how a device is added and opens that flow. onCreate draws the layout under
 * the status bar, pushes the title down by the bar's height and reads the "type" extra. It then
 * wires the three rows to onClick, which either finishes or starts WifiConfigActivity or
 * MipCaptureActivity with the same type.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralrilor.application.MyApplication;
import com.cylatro.ralrilor.R;

/**
 * Chooser for how to add a doorbell, Wi-Fi doorbell or camera: Wi-Fi setup (multicast config)
 * or scanning the QR code. The "type" received is forwarded unchanged.
 */
public class AddDeviceActivity extends Activity implements View.OnClickListener {

	private LinearLayout ll_smart_match,ll_scan_add,ll_back;
	private String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		// From Lollipop on, the content is laid out behind a transparent status bar. On KitKat the
		// bar is made translucent instead, and older versions keep the default bar.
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
		// The content now starts under the status bar, so the title's top margin is set to the
		// bar's height to keep it just below the bar.
		params.topMargin=MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(params);
		
		ll_smart_match=(LinearLayout) this.findViewById(R.id.ll_smart_match);
		ll_scan_add=(LinearLayout) this.findViewById(R.id.ll_scan_add);
		ll_back=(LinearLayout) this.findViewById(R.id.ll_back);
		// Null when the caller sent no type; it is forwarded as it is.
		type=this.getIntent().getStringExtra("type");
		ll_smart_match.setOnClickListener(this);
		ll_scan_add.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		MyApplication.getInstance().addActivity(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_smart_match:
			Intent intent=new Intent(this,WifiConfigActivity.class);
			intent.putExtra("type", type);
			startActivity(intent);
			break;
		case R.id.ll_scan_add:
			Intent i=new Intent(this,MipCaptureActivity.class);
			i.putExtra("type", type);
			startActivity(i);
			break;
		}
	}
}
