/*
 * onCreate runs only when the database file does not exist yet and makes the single table. Every
 * column is text and id is the primary key, so a second row with the same id is refused by insert
 * and swapped in by replace.
 */
package com.ralrilor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Device.db: the devices added on this phone, one row in DeviceList each.
 */
public class DeviceListDatabaseHelper extends SQLiteOpenHelper {

	public static final String CREATE_DEVICE_LIST = "create table DeviceList ("
			+ "id text primary key, name text, did text, devtype text, bind text, gateway text, "
			+ "devstatus text, devKey text, localName text, localKey text, checkCode text, "
			+ "push text, version text)";

	public DeviceListDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DEVICE_LIST);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
