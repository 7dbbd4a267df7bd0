package com.alnolor.help;

/**
 * The stop flag that the preview screen shares with the converter threads: true asks them to stop.
 */
public class FlagStop {
	private volatile boolean flag;

	public FlagStop(boolean flag) {
		this.flag = flag;
	}

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
