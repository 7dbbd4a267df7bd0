/*
 * Declares static JNI entry points whose code lives in a native library, so any open-file or page
 * state is held there rather than in Java fields; ReadingCallback lets native code report int
 * progress.
 */
package com.torrofen.printershare;

import android.graphics.Bitmap;

public class K2render {
	public interface ReadingCallback {
		public void on_reading(int progress);
	}

	public static native int init(String[] args, String path, int cancel_read_know);
	public static native int destroy();
	public static native int openFile(String filename, int win_handle, String password, ReadingCallback reading_callback);
	public static native int closeFile();
    public static native int getPageCount();
    public static native int setDPI(int dpi);
    /**
     * The caller allocates the size array, which native code can write into.
     */
    public static native int getPageSize(int pageno, int dpi, int[] size);
    public static native int drawPage(int pageno, int dstx, int dsty, int inwidth, int inheight, int outwidth, int outheight, boolean fitable, Bitmap bitmap);

}
