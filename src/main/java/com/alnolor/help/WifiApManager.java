package com.alnolor.help;

import android.net.wifi.WifiManager;

/**
 * Asks WifiManager whether the phone's own hotspot is on (a hidden call, made by reflection).
 */
public class WifiApManager {
	private final WifiManager mWifiManager;

	public WifiApManager(WifiManager wifiManager) {
		mWifiManager = wifiManager;
	}

	public boolean isWifiApEnabled() {
		try {
			return (Boolean) mWifiManager.getClass().getMethod("isWifiApEnabled").invoke(mWifiManager);
		} catch (Exception e) {
			return false;
		}
	}
}
