/*
 * Lets the user rename a device and change its stored key. onCreate loads the id, name and key of
 * the device at "position", and save() checks the name. A worker thread then writes both fields to
 * Device.db and to the Config.woanDeviceList entry and posts MSG_SAVE_OK. The handler turns that
 * message into a toast and finish on the main thread.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;
import com.cylatro.ralrilor.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Edits the local name and the password kept for the device at extra "position"; both are stored
 * in this phone's Device.db only.
 */
public class DeviceEditActivity extends Activity {
	private static final int MSG_SAVE_OK = 1;
	/**
	 * Index into Config.woanDeviceList, 0 when the extra is missing; the worker thread reads it
	 * again.
	 */
	private int position;
	private EditText nameEdit, keyEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_edit);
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
		position = getIntent().getIntExtra("position", 0);
		((TextView) findViewById(R.id.edit_device_id)).setText(getString(R.string.home_device_id) + ": "
				+ Config.woanDeviceList.get(position).getID());
		nameEdit = (EditText) findViewById(R.id.edit_device_name);
		keyEdit = (EditText) findViewById(R.id.edit_device_key);
		nameEdit.setText(Config.woanDeviceList.get(position).getLocalName());
		keyEdit.setText(Config.woanDeviceList.get(position).getLocalKey());
		findViewById(R.id.edit_device_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		MyApplication.getInstance().addActivity(this);
	}

	private void save() {
		String name = nameEdit.getText().toString();
		try {
			// Percent escapes and plus signs are decoded with the gb2312 charset, so
			// "Front%20Door" is stored as "Front Door". If decoding throws, the name keeps its
			// untrimmed text.
			name = URLDecoder.decode(name.trim(), "gb2312");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Length is counted after decoding. 1 to 32 characters pass; anything else shows a toast
		// and saves nothing. The key is saved without any check.
		if (name.length() < 1 || name.length() > 32) {
			Toast.makeText(this, R.string.device_length, Toast.LENGTH_SHORT).show();
			return;
		}
		final String newName = name;
		final String newKey = keyEdit.getText().toString();
		// The database work runs off the main thread, and the toast and finish wait for its
		// message.
		new Thread() {
			public void run() {
				SQLiteDatabase db = new DeviceListDatabaseHelper(DeviceEditActivity.this, "Device.db", null, 1)
						.getWritableDatabase();
				DeviceListDatabaseManager dbManager = new DeviceListDatabaseManager(db);
				String id = Config.woanDeviceList.get(position).getID();
				dbManager.update(id, "localName", newName);
				dbManager.update(id, "localKey", newKey);
				db.close();
				// The list is updated after the database, so screens reading Config see the new
				// values without a reload.
				Config.woanDeviceList.get(position).setLocalName(newName);
				Config.woanDeviceList.get(position).setLocalKey(newKey);
				handler.sendMessage(handler.obtainMessage(MSG_SAVE_OK));
			}
		}.start();
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may show the toast and finish
	 * the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SAVE_OK) {
				Toast.makeText(DeviceEditActivity.this, R.string.home_saved, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
}
