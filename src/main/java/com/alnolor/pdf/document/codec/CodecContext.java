/*
 * Opens documents by file name and releases the decoding context when done.
 */
package com.alnolor.pdf.document.codec;

import android.content.ContentResolver;

public interface CodecContext
{
    void setContentResolver(ContentResolver contentResolver);
    CodecDocument openDocument(String fileName);
    void recycle();
}
