package com.alnolor.help;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Writes a bitmap as a 1-bit JBIG1 page (.jbg) at the out path: a pixel prints black when its
 * luminance is below the threshold, which the darkness flag raises. The file appears only whole.
 */
public class ConvertBmpToJbig implements Runnable {
	static {
		System.loadLibrary("ConvertBmpToJbig");
	}
	Bitmap bmp;
	String outPth;
	int darknessFlg;//1 深色, 0 浅色
	int boundary;
	int pictureSize;

	public ConvertBmpToJbig(Bitmap bmp) {
		this.bmp = bmp;
	}

	public void setOutPth(String outPth) {
		this.outPth = outPth;
	}

	public void setDarknessFlg(int darknessFlg) {
		this.darknessFlg = darknessFlg;
	}

	public void setBoundaryAndPictureSize(int boundary, int pictureSize) {
		this.boundary = boundary;
		this.pictureSize = pictureSize;
	}

	@Override
	public void run() {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// Mid-grey (128) is the pivot: dark (1) prints it black, light (0) white.
		int threshold = darknessFlg == 1 ? 160 : 96;
		int bytesPerRow = (w + 7) / 8;
		byte[] rows = new byte[bytesPerRow * h];
		int[] line = new int[w];
		for (int y = 0; y < h; y++) {
			bmp.getPixels(line, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				int c = line[x];
				int lum = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
				if (lum < threshold)
					rows[y * bytesPerRow + x / 8] |= 0x80 >> (x & 7);
			}
		}
		int status = writeJbig(rows, w, h, outPth);
		if (status != 0)
			Log.e("ConvertBmpToJbig", "writing " + outPth + " failed: " + status);
	}

	/** Encodes the packed rows (MSB first, 1 = black) as JBIG1 into path; 0 when written. */
	private static native int writeJbig(byte[] rows, int width, int height, String path);
}
