/*
 * Shows no layout. It fills in missing preferences, rebuilds the shared in-memory device list from
 * the database, then starts HomeActivity and finishes, so back does not return here. The order
 * matters: the list is filled before HomeActivity starts.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ralrilor.application.Config;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.util.MyUtils;

/**
 * The launcher: stores the phone's token and the server address the first time, loads the saved
 * devices into Config.woanDeviceList, then opens the home screen.
 */
public class WoanLauchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Each key is written only when absent, so a value stored on an earlier launch or
		// elsewhere is kept and not replaced by a new ID or Config.serverip.
		if (preferences.getString("szImei", null) == null) {
			editor.putString("szImei", MyUtils.getUniqueID(this));
		}
		if (preferences.getString("TMS_IP", null) == null) {
			editor.putString("TMS_IP", Config.serverip);
		}
		// commit is synchronous, so both values are stored before the database is read and the
		// home screen starts.
		editor.commit();
		loadDevices();
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	private void loadDevices() {
		// Opening through the helper runs its onCreate on first use, which makes the DeviceList
		// table, so this query never finds the table missing.
		SQLiteDatabase db = new DeviceListDatabaseHelper(this, "Device.db", null, 1).getWritableDatabase();
		Cursor cursor = db.query("DeviceList", null, null, null, null, null, null);
		// Cleared first so that a second launch in the same process does not append a duplicate of
		// every device.
		Config.woanDeviceList.clear();
		while (cursor.moveToNext()) {
			WoanDevice device = new WoanDevice();
			// Columns are read by name. A name missing from the cursor would give index -1 and
			// make getString fail.
			device.setID(cursor.getString(cursor.getColumnIndex("id")));
			device.setNAME(cursor.getString(cursor.getColumnIndex("name")));
			device.setDID(cursor.getString(cursor.getColumnIndex("did")));
			device.setTYPE(cursor.getString(cursor.getColumnIndex("devtype")));
			device.setBIND(cursor.getString(cursor.getColumnIndex("bind")));
			device.setGATE(cursor.getString(cursor.getColumnIndex("gateway")));
			device.setSTATUS(cursor.getString(cursor.getColumnIndex("devstatus")));
			device.setDevKey(cursor.getString(cursor.getColumnIndex("devKey")));
			device.setLocalName(cursor.getString(cursor.getColumnIndex("localName")));
			device.setLocalKey(cursor.getString(cursor.getColumnIndex("localKey")));
			device.setCheck(cursor.getString(cursor.getColumnIndex("checkCode")));
			device.setPush(cursor.getString(cursor.getColumnIndex("push")));
			device.setVersion(cursor.getString(cursor.getColumnIndex("version")));
			Config.woanDeviceList.add(device);
		}
		cursor.close();
		db.close();
	}
}
