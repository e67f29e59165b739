/*
 * Screen that shows the app's version name. onCreate sets up the window under the status bar,
 * offsets the title and wires the back row to finish(). It then fills the version text with "V"
 * followed by the name that getVersionName reads from the package manager for this app's own
 * package.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.application.MyApplication;
import com.cylatro.ralrilor.R;

public class AppVersionActivity extends Activity {
	private LinearLayout ll_back;
	private ImageView back;
	private TextView versionName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_version);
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
		// The title's top margin equals the status bar height, so the title sits just below the
		// bar the content now draws under.
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) findViewById(R.id.LinearLayout_title).getLayoutParams();
		params.topMargin=MyApplication.getInstance().getStatusBarHeight();
		findViewById(R.id.LinearLayout_title).setLayoutParams(params);
		
		ll_back=(LinearLayout) findViewById(R.id.ll_back);
		//设置点击事件返回
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		versionName=(TextView) this.findViewById(R.id.versionName);
		// A version name of 2.0 shows as "V2.0"; if the lookup fails the text is only "V".
		versionName.setText("V"+getVersionName());
		MyApplication.getInstance().addActivity(this);
	}
	/**
	 * Looks up this app's own PackageInfo and returns its versionName, or an empty string if the
	 * package is not found.
	 */
	public String getVersionName(){
		 // 获取packagemanager的实例
		     PackageManager packageManager = getPackageManager();
		     String versionName="";
		     try {
				// Flags 0 asks for no extra package data; only the basic fields such as
				// versionName are needed.
				PackageInfo packInfo= packageManager.getPackageInfo(getPackageName(), 0);
			     versionName=packInfo.versionName;
		     } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
		     }
		     return versionName;
	}

}
