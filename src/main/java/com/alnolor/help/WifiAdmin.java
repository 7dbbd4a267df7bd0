package com.alnolor.help;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi: its state, the connection's BSSID and IP address, and a Wi-Fi lock held while
 * printing.
 */
public class WifiAdmin {
	private final WifiManager mWifiManager;
	private final WifiManager.WifiLock mWifiLock;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiLock = mWifiManager.createWifiLock("ToecPrinter");
	}

	/**
	 * WifiManager's state: 3 enabled, 4 unknown, 0 to 2 disabling, disabled, enabling.
	 */
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public String getBSSID() {
		return mWifiManager.getConnectionInfo().getBSSID();
	}

	/**
	 * WifiInfo's address, lowest byte first.
	 */
	public int getIpAddress() {
		return mWifiManager.getConnectionInfo().getIpAddress();
	}

	public void acquireWifiLock() {
		mWifiLock.acquire();
	}

	public void releaseWifiLock() {
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	public boolean isHeld() {
		return mWifiLock.isHeld();
	}
}
