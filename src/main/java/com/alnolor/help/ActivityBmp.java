package com.alnolor.help;

import android.app.Application;

/**
 * The application: keeps the chosen printer (IP, name and the BSSID of the network it was found
 * on) while the app runs.
 */
public class ActivityBmp extends Application {
	private String printerIp;
	private String printerName;
	private String BSSID;

	public String getPrinterIp() {
		return printerIp;
	}

	public void setPrinterIp(String printerIp) {
		this.printerIp = printerIp;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public String getBSSID() {
		return BSSID;
	}

	public void setBSSID(String BSSID) {
		this.BSSID = BSSID;
	}
}
