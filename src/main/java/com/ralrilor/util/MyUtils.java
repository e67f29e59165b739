/*
 * Gives an identifier for the phone, read from the system settings.
 */
package com.ralrilor.util;

import java.util.UUID;

import android.content.Context;
import android.provider.Settings;

public class MyUtils {

	/**
	 * An id for this phone: the Android id, or a random one when the system has none.
	 */
	public static String getUniqueID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			// The fallback is made anew on every call and never stored, so without an Android id
			// each call returns a different 32-character hex string.
			id = UUID.randomUUID().toString().replace("-", "");
		}
		return id;
	}
}
