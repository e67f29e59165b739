/*
 * Settings screen for notifications, with sound and vibration switches, a push ringtone picker and
 * a link to the version screen. Both switches are loaded from the "sanzhonghuichuang" preferences
 * in onCreate and written back on every toggle. Choosing a ringtone opens the system picker
 * through doPickRingtone; onActivityResult takes the picked URI, and saveData stores it under
 * "mCustomRingtone" and confirms with a toast.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrilor.application.MyApplication;
import com.cylatro.ralrilor.R;

public class AppSettingActivity extends Activity implements View.OnClickListener {

	private LinearLayout ll_back,set_push_ring,app_version_info;
	private ImageView back,img_voice_switch,img_vibrate_switch;
	/**
	 * In-memory copies of the stored switches, loaded in onCreate and flipped in onClick; the icon
	 * always follows the flag.
	 */
	private boolean  voiceNotice=false;
	private boolean  vibrateNotice=false;
	private static final int RINGTONE_PICKED = 1;
	/**
	 * URI string of a non-default ringtone picked on this screen, or null; it starts as null on
	 * each creation and is set only in onActivityResult.
	 */
	private String mCustomRingtone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_setting);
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
		
		
		
		ll_back=(LinearLayout) findViewById(R.id.ll_back);
		set_push_ring=(LinearLayout) this.findViewById(R.id.set_push_ring);
		app_version_info=(LinearLayout) this.findViewById(R.id.app_version_info);
		img_voice_switch=(ImageView) this.findViewById(R.id.img_voice_switch);
		img_vibrate_switch=(ImageView) this.findViewById(R.id.img_vibrate_switch);
		img_voice_switch.setOnClickListener(this);
		img_vibrate_switch.setOnClickListener(this);
		set_push_ring.setOnClickListener(this);
		app_version_info.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		MyApplication.getInstance().addActivity(this);
		
		// Both switches default to on when nothing has been stored yet.
		SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",MODE_MULTI_PROCESS);
		voiceNotice=sharedPreferences.getBoolean("voiceNotice", true);
		if(voiceNotice){
			img_voice_switch.setImageResource(R.drawable.switch_on);
		}else{
			img_voice_switch.setImageResource(R.drawable.switch_off);
		}
	    vibrateNotice=sharedPreferences.getBoolean("vibrateNotice", true);
	    if(vibrateNotice){
			img_vibrate_switch.setImageResource(R.drawable.switch_on);
		}else{
			img_vibrate_switch.setImageResource(R.drawable.switch_off);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			//返回
			finish();
			break;
		case R.id.img_voice_switch:
			// Flips the flag, swaps the icon, then commits synchronously so the new value is on
			// disk before the click returns.
			if(voiceNotice==false){
	    		voiceNotice=true;
	    		img_voice_switch.setImageResource(R.drawable.switch_on);
	    	}else{
	    		voiceNotice=false;
	    		img_voice_switch.setImageResource(R.drawable.switch_off);
	    	}
			SharedPreferences  sp = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
			SharedPreferences.Editor edt = sp.edit();
			edt.putBoolean("voiceNotice", voiceNotice);
			edt.commit();
			break;
		case R.id.img_vibrate_switch:
			// Same toggle-and-commit as the voice switch, under the "vibrateNotice" key.
			if(vibrateNotice==false){
				vibrateNotice=true;
	    		img_vibrate_switch.setImageResource(R.drawable.switch_on);
	    	}else{
	    		vibrateNotice=false;
	    		img_vibrate_switch.setImageResource(R.drawable.switch_off);
	    	}
			SharedPreferences  prefs = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("vibrateNotice", vibrateNotice);
			prefsEditor.commit();
			break;
		case R.id.set_push_ring:
			//设置推送声音
			doPickRingtone();
			break;
		case R.id.app_version_info:
		  Intent intent=new Intent(this,AppVersionActivity.class);
		  startActivity(intent);
		  break;
		}
	}

	/**
	 * Opens the system ringtone picker showing a "default" entry but no "silent" entry,
	 * preselecting the stored ringtone when there is one.
	 */
	private void doPickRingtone(){
		// Launch the Ringtone Picker
		Intent it = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		it.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
		it.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);
		it.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,false);
		// Fallback selection: this instance's picked ringtone, or else the system default
		// ringtone.
		Uri uri = null;
		if(mCustomRingtone != null){
			uri = Uri.parse(mCustomRingtone);
		}else{
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
		// When the key is absent the default ringtone URI string is returned, so a fresh install
		// preselects the default.
		String mUriStr = sp.getString("mCustomRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
		  
		// An empty value or the literal string "R.raw.doorbell" cannot be parsed as a picker URI,
		// so the fallback uri is preselected instead.
		if(TextUtils.isEmpty(mUriStr) || mUriStr.equals("R.raw.doorbell")){
			it.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri);
		}
		else{
			Uri uri_temp = Uri.parse(mUriStr);
			it.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri_temp);
		}
		Log.i("url", "Launch");
		// The result comes back to onActivityResult with request code RINGTONE_PICKED (1).
		startActivityForResult(it,RINGTONE_PICKED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  
		Log.i("url", "requestCode: "+requestCode+"  ----resultCode:"+resultCode);  
 		// RESULT_CANCELED: the picker was dismissed and the setting is left as it
 		// was.
 		if(resultCode==RESULT_CANCELED){
 			// failed return;    
 		}else{
 			switch (requestCode) {  
 			case RINGTONE_PICKED:
 				// A pick of the default entry or of nothing sets mCustomRingtone to null.
 				Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
 				if (pickedUri != null && !RingtoneManager.isDefault(pickedUri)) {
 					mCustomRingtone = pickedUri.toString();
 				} else {
 					mCustomRingtone = null;
 				}
 				saveData();
 				break;
 			}
 		}
	}

	/**
	 * Saves the choice and shows a confirmation toast. Putting null removes the "mCustomRingtone"
	 * key, so the next doPickRingtone falls back to the default ringtone URI.
	 */
	private void saveData(){
		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("mCustomRingtone",mCustomRingtone);
		editor.commit();
		
		Toast.makeText(AppSettingActivity.this,getString(R.string.ring_success),Toast.LENGTH_SHORT).show();
	}
}
