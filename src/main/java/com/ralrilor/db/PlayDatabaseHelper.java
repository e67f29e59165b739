/*
 * The constructor fixes the file name and version 1. onCreate makes the receive table once, with
 * an autoincrement id so that every answered call gets its own row of time text.
 */
package com.ralrilor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * play.db: the times of the calls answered on this phone, one row in receive each.
 */
public class PlayDatabaseHelper extends SQLiteOpenHelper {

	public PlayDatabaseHelper(Context context) {
		super(context, "play.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table receive (id integer primary key autoincrement, time text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
