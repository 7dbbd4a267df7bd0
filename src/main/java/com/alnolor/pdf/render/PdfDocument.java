/*
 * Holds a native document handle from open and passes it to the native calls for the page count
 * and pages.
 */
package com.alnolor.pdf.render;

import com.alnolor.pdf.document.codec.CodecDocument;
import com.alnolor.pdf.document.codec.CodecPage;

public class PdfDocument implements CodecDocument
{
    private long documentHandle;

    PdfDocument(long documentHandle)
    {
        this.documentHandle = documentHandle;
    }

    public int getPageCount()
    {
        return getPageCount(documentHandle);
    }

    /**
     * null when the page does not exist.
     */
    public CodecPage getPage(int localPageIndex)
    {
        long pageHandle = getPage(documentHandle, localPageIndex);
        return pageHandle == 0 ? null : new PdfPage(pageHandle);
    }

    /**
     * Frees the handle once and zeroes it, so a second recycle does nothing.
     */
    public void recycle()
    {
        if (documentHandle != 0)
        {
            free(documentHandle);
            documentHandle = 0;
        }
    }

    /**
     * Package-private so PdfContext can open the file and pass the handle to the constructor.
     */
    static native long open(String fileName);
    private static native int getPageCount(long documentHandle);
    private static native long getPage(long documentHandle, int index);
    private static native void free(long documentHandle);
}
