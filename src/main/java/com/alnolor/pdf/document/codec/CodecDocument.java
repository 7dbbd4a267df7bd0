/*
 * Exposes page count and indexed pages of an opened document, plus release.
 */
package com.alnolor.pdf.document.codec;

public interface CodecDocument
{
    int getPageCount();
    CodecPage getPage(int localPageIndex);
    void recycle();
}
