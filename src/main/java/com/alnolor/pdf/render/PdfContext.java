package com.alnolor.pdf.render;

import android.content.ContentResolver;

import com.alnolor.pdf.document.VuDroidLibraryLoader;
import com.alnolor.pdf.document.codec.CodecContext;
import com.alnolor.pdf.document.codec.CodecDocument;

/**
 * Opens PDF files through the vudroidplus natives; the documents it returns hold their own native
 * memory, so recycle here has nothing to free.
 */
public class PdfContext implements CodecContext
{
    static
    {
        VuDroidLibraryLoader.load();
    }

    public void setContentResolver(ContentResolver contentResolver)
    {
    }

    /**
     * A file that can't be opened gives a document of 0 pages.
     */
    public CodecDocument openDocument(String fileName)
    {
        return new PdfDocument(PdfDocument.open(fileName));
    }

    public void recycle()
    {
    }
}
