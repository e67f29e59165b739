/*
 * Pairing-method menu for gateway-style devices, offering four ways to add one. onCreate stores
 * the incoming "type" string, for example "gateway" or "pir" from AddDeviceTypeActivity. onClick
 * passes it on unchanged as the "type" extra of the activity for the chosen method, so later
 * screens know which device is being added. onCreate must run before any click, since it fills
 * both the row fields and type.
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

public class AddGwDeviceActivity extends Activity implements View.OnClickListener {

	private LinearLayout ll_smart_match,ll_lan_search,ll_ap_match,ll_scan_add,ll_back;
	private String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_gw_device);
		// Same status bar setup as the other add screens: transparent bar on API 21+, translucent
		// flag on 19–20.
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
		// Moves the title down by the status bar height so it is not covered once content extends
		// under the bar.
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		params.topMargin=MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(params);
		
		ll_smart_match=(LinearLayout) this.findViewById(R.id.ll_smart_match);
		ll_lan_search=(LinearLayout) this.findViewById(R.id.ll_lan_search);
		ll_ap_match=(LinearLayout) this.findViewById(R.id.ll_ap_match);
		ll_scan_add=(LinearLayout) this.findViewById(R.id.ll_scan_add);
		ll_back=(LinearLayout) this.findViewById(R.id.ll_back);
		
		// Read once here; if the caller sent no "type" this is null, and that null is forwarded to
		// every next screen.
		type=this.getIntent().getStringExtra("type");
		// All five rows share this activity as their listener, so onClick tells them apart by view
		// id.
		ll_smart_match.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		ll_lan_search.setOnClickListener(this);
		ll_ap_match.setOnClickListener(this);
		ll_scan_add.setOnClickListener(this);
		MyApplication.getInstance().addActivity(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			//返回
			finish();
			break;
		// AP matching, QR scanning, LAN search and smart match each open a different activity but
		// carry the same type value.
		case R.id.ll_ap_match:
			Intent intent=new Intent(this, SetWiFiNoticeActivity.class);
		    intent.putExtra("type", type);
			startActivity(intent);
			break;
		case R.id.ll_scan_add:
			Intent i=new Intent(this,MipCaptureActivity.class);
			i.putExtra("type", type);
			this.startActivity(i);
			break;	
		case R.id.ll_lan_search:
			Intent it=new Intent(this,OtherAddByLANActivity.class);
			it.putExtra("type", type);
			this.startActivity(it);
			break;
		case R.id.ll_smart_match:
			Intent ic=new Intent(this,OtherSmartLinekActivity.class);
			ic.putExtra("type", type);
			this.startActivity(ic);
			break;
		}
	}

	
}
