package com.alnolor.pdf.render;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.alnolor.pdf.document.codec.CodecPage;

/**
 * A page of a PdfDocument; its size is in points, and it is drawn at once, so it is never decoding.
 */
public class PdfPage implements CodecPage
{
    private long pageHandle;

    PdfPage(long pageHandle)
    {
        this.pageHandle = pageHandle;
    }

    public int getWidth()
    {
        return (int) getSize(pageHandle, 0);
    }

    public int getHeight()
    {
        return (int) getSize(pageHandle, 1);
    }

    public boolean isDecoding()
    {
        return false;
    }

    public void waitForDecode()
    {
    }

    /**
     * The slice of the page given in fractions of its size, scaled into width x height on white.
     */
    public Bitmap renderBitmap(int width, int height, RectF pageSliceBounds)
    {
        int[] pixels = new int[width * height];
        render(pageHandle, pixels, width, height, pageSliceBounds.left, pageSliceBounds.top,
                pageSliceBounds.right, pageSliceBounds.bottom);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public Bitmap getbitMap(int width, int height)
    {
        return renderBitmap(width, height, new RectF(0, 0, 1, 1));
    }

    public Bitmap getbitMap()
    {
        return getbitMap(getWidth(), getHeight());
    }

    public void recycle()
    {
        if (pageHandle != 0)
        {
            free(pageHandle);
            pageHandle = 0;
        }
    }

    private static native double getSize(long pageHandle, int which);
    private static native void render(long pageHandle, int[] pixels, int width, int height,
            float left, float top, float right, float bottom);
    private static native void free(long pageHandle);
}
