package com.alnolor.help;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads an image file into a Bitmap, scaled down when too large to hold, and writes a Bitmap as a
 * 24-bit .bmp file.
 */
public class BmpFactory {
	/** Larger images are decoded at half size, again and again, until they fit. */
	private static final int MAX_PIXELS = 2416 * 3520;

	private String filePthAndName;
	private Bitmap bmp;

	public BmpFactory(String filePth) {
		this.filePthAndName = filePth;
	}

	public BmpFactory(Bitmap bmp) {
		this.bmp = bmp;
	}

	/**
	 * The decoded image, or null when the file can't be read as an image.
	 */
	public Bitmap getBitMap() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePthAndName, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while ((long) (options.outWidth / sample) * (options.outHeight / sample) > MAX_PIXELS) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(filePthAndName, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public void setFilePthAndName(String filePthAndName) {
		this.filePthAndName = filePthAndName;
	}

	public String getFilePthAndName() {
		return filePthAndName;
	}

	/**
	 * Writes bm as a bottom-up 24-bit BMP at the path set by setFilePthAndName.
	 */
	public void saveBmp(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int rowSize = (w * 3 + 3) & ~3;
		int imageSize = rowSize * h;
		byte[] header = new byte[54];
		putInt(header, 0, 0x4D42, 2);
		putInt(header, 2, 54 + imageSize, 4);
		putInt(header, 10, 54, 4);
		putInt(header, 14, 40, 4);
		putInt(header, 18, w, 4);
		putInt(header, 22, h, 4);
		putInt(header, 26, 1, 2);
		putInt(header, 28, 24, 2);
		putInt(header, 34, imageSize, 4);
		int[] pixels = new int[w];
		byte[] row = new byte[rowSize];
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePthAndName))) {
			out.write(header);
			for (int y = h - 1; y >= 0; y--) {
				bm.getPixels(pixels, 0, w, 0, y, w, 1);
				for (int x = 0; x < w; x++) {
					row[x * 3] = (byte) pixels[x];
					row[x * 3 + 1] = (byte) (pixels[x] >> 8);
					row[x * 3 + 2] = (byte) (pixels[x] >> 16);
				}
				out.write(row);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void putInt(byte[] b, int off, int value, int len) {
		for (int i = 0; i < len; i++) {
			b[off + i] = (byte) (value >> (8 * i));
		}
	}
}
