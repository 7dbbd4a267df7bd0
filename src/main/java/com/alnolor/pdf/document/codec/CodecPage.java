/*
 * One document page: its size, decode status, and rendering to bitmaps, whole or as a slice.
 */
package com.alnolor.pdf.document.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface CodecPage
{
    int getHeight();
    int getWidth();
    boolean isDecoding();
    void waitForDecode();
    Bitmap renderBitmap(int width, int height, RectF pageSliceBounds);
	Bitmap getbitMap(int width, int height);
	Bitmap getbitMap();
	void recycle();
}
