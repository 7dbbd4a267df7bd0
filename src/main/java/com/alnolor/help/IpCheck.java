package com.alnolor.help;

public class IpCheck {
	/**
	 * True for a dotted quad whose four parts are 0 to 255, e.g. "192.168.1.1".
	 */
	public static boolean checkIP(String ip) {
		return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}
}
