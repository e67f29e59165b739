/*
 * Shows a toast and cancels it after a chosen delay.
 */
package com.ralrilor.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Shows the toast for the given number of milliseconds, then cancels it.
	 */
	public static void showMyToast(final Toast toast, int ms) {
		toast.show();
		// The cancel is posted on the main looper whichever thread calls this; it can only cut the
		// toast short, not make it last longer.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, ms);
	}
}
