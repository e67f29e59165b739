/*
 * Lists the device categories that can be added and sends each choice to the screen that handles
 * it. onCreate draws the window under the status bar and moves the title down to clear it. onClick
 * maps the tapped view's id to a target activity and, for most choices, a "type" extra that the
 * target reads.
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

public class AddDeviceTypeActivity extends Activity {
    
	private LinearLayout ll_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_type);
		// On API 21 and up content goes under a transparent status bar; on 19 and 20 the
		// translucent status flag is used; below 19 the window is left unchanged.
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
		// The cast needs the title's parent to be a LinearLayout; the status-bar-height top margin
		// keeps the title out from under the bar.
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		params.topMargin=MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(params);
		ll_back=(LinearLayout) findViewById(R.id.ll_back);
	
	}

	public void onClick(View v) {
        // Ids not listed fall through and do nothing.
        switch (v.getId()) {
		case R.id.add_doorbell:
			Intent intent=new Intent(this,AddDeviceActivity.class);
			intent.putExtra("type", "normal");
			startActivity(intent);
			break;
		case R.id.add_wifi_doorbell:
			Intent i=new Intent(this,AddDeviceActivity.class);
			i.putExtra("type", "wifi_door");
			startActivity(i);
			break;
		case R.id.add_camera:
			Intent icamera=new Intent(this,AddDeviceActivity.class);
			icamera.putExtra("type", "camera");
			startActivity(icamera);
			break;
		// Gateway and alarm share one pairing screen, told apart only by the "gateway" or "pir"
		// value of "type".
		case R.id.add_gateway:
			Intent igw=new Intent(this,AddGwDeviceActivity.class);
			igw.putExtra("type", "gateway");
			startActivity(igw);
			break;
		case R.id.add_alarm:
			Intent ipir=new Intent(this,AddGwDeviceActivity.class);
			ipir.putExtra("type", "pir");
			startActivity(ipir);
			break;
		// No "type" extra is sent here, because AddMcDeviceActivity sets its own.
		case R.id.add_menci:
			Intent imencici=new Intent(this,AddMcDeviceActivity.class);
			startActivity(imencici);
			break;
		case R.id.ll_back:
			//退出此对话框
			finish();
			break;
		}
	}
	   
}
