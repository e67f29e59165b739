/*
 * Keeps the context only to reach the Wi-Fi system service through the application context.
 */
package com.ralrilor.smartlink;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the Wi-Fi network the phone is on, for the smart-link run.
 */
public class EspWifiAdminSimple {

	private final Context mContext;

	public EspWifiAdminSimple(Context context) {
		mContext = context;
	}

	/**
	 * The SSID to send: the given one, or the connected network's (without its quotes) when none
	 * is given.
	 */
	public String getWifiConnectedSsidAscii(String ssid) {
		if (ssid != null) {
			return ssid;
		}
		// A null ssid means none was given. getSSID wraps names in double quotes, which are
		// stripped here, e.g. "\"Home\"" becomes Home. An unquoted value is returned unchanged.
		WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String connected = wifiInfo == null ? null : wifiInfo.getSSID();
		if (connected != null && connected.length() > 1 && connected.startsWith("\"") && connected.endsWith("\"")) {
			connected = connected.substring(1, connected.length() - 1);
		}
		return connected;
	}
}
