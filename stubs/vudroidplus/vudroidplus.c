/*
 * Stand-in for vudroidplus, the outside PDF renderer behind com.alnolor.pdf.render.PdfContext
 * (its PdfDocument and PdfPage). It hands on to Debian's poppler-glib: the document is opened with
 * poppler_document_new_from_file, and a page is drawn with poppler_page_render onto a white cairo
 * image surface, scaled so that the page (or the slice of it asked for) fills width x height.
 * The pixels go back to Java as an int[] of ARGB values (cairo's ARGB32 on an opaque page).
 * Handles are the PopplerDocument / PopplerPage pointers, held as Java longs.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <poppler.h>
#include <cairo.h>

JNIEXPORT jlong JNICALL
Java_com_alnolor_pdf_render_PdfDocument_open(JNIEnv *env, jclass clazz, jstring fileName)
{
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    char *uri = g_filename_to_uri(path, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    PopplerDocument *doc = NULL;
    if (uri) {
        doc = poppler_document_new_from_file(uri, NULL, NULL);
        g_free(uri);
    }
    return (jlong)(intptr_t)doc;
}

/* A file poppler could not open (handle 0) has no pages. */
JNIEXPORT jint JNICALL
Java_com_alnolor_pdf_render_PdfDocument_getPageCount(JNIEnv *env, jclass clazz, jlong handle)
{
    if (!handle)
        return 0;
    return poppler_document_get_n_pages((PopplerDocument *)(intptr_t)handle);
}

/* 0 when the index is out of range. */
JNIEXPORT jlong JNICALL
Java_com_alnolor_pdf_render_PdfDocument_getPage(JNIEnv *env, jclass clazz, jlong handle, jint index)
{
    PopplerDocument *doc = (PopplerDocument *)(intptr_t)handle;
    if (!doc || index < 0 || index >= poppler_document_get_n_pages(doc))
        return 0;
    return (jlong)(intptr_t)poppler_document_get_page(doc, index);
}

JNIEXPORT void JNICALL
Java_com_alnolor_pdf_render_PdfDocument_free(JNIEnv *env, jclass clazz, jlong handle)
{
    g_object_unref((PopplerDocument *)(intptr_t)handle);
}

/* Page size in points: which 0 width, 1 height. */
JNIEXPORT jdouble JNICALL
Java_com_alnolor_pdf_render_PdfPage_getSize(JNIEnv *env, jclass clazz, jlong handle, jint which)
{
    double w, h;
    poppler_page_get_size((PopplerPage *)(intptr_t)handle, &w, &h);
    return which == 0 ? w : h;
}

/* Renders the slice (left, top, right, bottom as fractions of the page) into pixels[width * height]. */
JNIEXPORT void JNICALL
Java_com_alnolor_pdf_render_PdfPage_render(JNIEnv *env, jclass clazz, jlong handle, jintArray pixels,
                                           jint width, jint height, jfloat left, jfloat top,
                                           jfloat right, jfloat bottom)
{
    PopplerPage *page = (PopplerPage *)(intptr_t)handle;
    double pw, ph;
    poppler_page_get_size(page, &pw, &ph);

    cairo_surface_t *surface = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, width, height);
    cairo_t *cr = cairo_create(surface);
    cairo_set_source_rgb(cr, 1, 1, 1);
    cairo_paint(cr);
    cairo_scale(cr, width / (pw * (right - left)), height / (ph * (bottom - top)));
    cairo_translate(cr, -left * pw, -top * ph);
    poppler_page_render(page, cr);
    cairo_destroy(cr);
    cairo_surface_flush(surface);

    unsigned char *data = cairo_image_surface_get_data(surface);
    int stride = cairo_image_surface_get_stride(surface);
    for (int y = 0; y < height; y++)
        (*env)->SetIntArrayRegion(env, pixels, (jsize)y * width, width, (const jint *)(data + (size_t)y * stride));
    cairo_surface_destroy(surface);
}

JNIEXPORT void JNICALL
Java_com_alnolor_pdf_render_PdfPage_free(JNIEnv *env, jclass clazz, jlong handle)
{
    g_object_unref((PopplerPage *)(intptr_t)handle);
}
