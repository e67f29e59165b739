/*
 * Wraps a database that the caller opened and still owns. Nothing here opens or closes it, so it
 * must stay open across every call. Rows are keyed by id, and update and deleteDevice change
 * nothing when the id is unknown.
 */
package com.ralrilor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilor.application.WoanDevice;

/**
 * Reads and writes DeviceList rows on an open Device.db.
 */
public class DeviceListDatabaseManager {

	private SQLiteDatabase db;

	public DeviceListDatabaseManager(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Stores the device, replacing a row with the same id.
	 */
	public void addDevice(WoanDevice device) {
		ContentValues values = new ContentValues();
		values.put("id", device.getID());
		values.put("name", device.getNAME());
		values.put("did", device.getDID());
		values.put("devtype", device.getTYPE());
		values.put("bind", device.getBIND());
		values.put("gateway", device.getGATE());
		values.put("devstatus", device.getSTATUS());
		values.put("devKey", device.getDevKey());
		values.put("localName", device.getLocalName());
		values.put("localKey", device.getLocalKey());
		values.put("checkCode", device.getCheck());
		values.put("push", device.getPush());
		values.put("version", device.getVersion());
		// replace removes any row with the same id and inserts this one, so any column not put
		// here would come back empty. Every column is put.
		db.replace("DeviceList", null, values);
	}

	/**
	 * column must name one of DeviceList's columns.
	 */
	public void update(String id, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		db.update("DeviceList", values, "id = ?", new String[] { id });
	}

	public void deleteDevice(String id) {
		db.delete("DeviceList", "id = ?", new String[] { id });
	}

	/**
	 * The column's value for the device, or null when the device or the value is not there.
	 */
	public String queryLocal(String id, String column) {
		Cursor cursor = db.query("DeviceList", new String[] { column }, "id = ?", new String[] { id },
				null, null, null);
		try {
			// The cursor is closed in finally even when getString throws. Because id is the
			// primary key, there is at most one row to read.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
