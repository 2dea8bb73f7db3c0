package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {

	public static boolean isWifiConnected(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return isWifiConnected(wifiManager);
	}
	
	/**
	 * Only an enabled radio with connection info carrying a non-null SSID and a valid network id
	 * counts as connected; enabling, disabling or unknown states all report false.
	 */
	public static boolean isWifiConnected(WifiManager wifiManager) {
		boolean isConnected = false;
		int wifiState = wifiManager.getWifiState();
		if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
			WifiInfo wi = wifiManager.getConnectionInfo();
			if(wi != null && wi.getSSID() != null && wi.getNetworkId() != -1){
				isConnected = true;
			}
		}
		return isConnected;
	}

	private static final String[][] settings = { { "com.android.settings",
			"com.android.settings.TetherSettings" },
			{ "com.android.settings.wifi", "WifiApSettings" },
			{ "com.htc.WifiRouter", "com.htc.WifiRouter.Intro" },
			{ "com.android.settings",
					"com.android.settings.WirelessSettings" } };

}
