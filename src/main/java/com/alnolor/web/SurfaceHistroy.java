/*
 * Plain bean with two String properties; FileUpdaterUtils uses dzmc as its key name.
 */
package com.alnolor.web;

public class SurfaceHistroy {

	private String dzmc;
	private String realAddress;
	public String getDzmc() {
		return dzmc;
	}
	public void setDzmc(String dzmc) {
		this.dzmc = dzmc;
	}
	public String getRealAddress() {
		return realAddress;
	}
	public void setRealAddress(String realAddress) {
		this.realAddress = realAddress;
	}
}
