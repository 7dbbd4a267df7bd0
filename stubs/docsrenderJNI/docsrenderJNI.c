/*
 * Stand-in for docsrenderJNI, the outside office-document renderer whose natives are
 * com.torrofen.printershare.K2render (called by com.alnolor.filesconverter.PrintDocument).
 * It does not read the office format; it lays the file out plainly:
 *   - openFile: 0 when the file can be opened for reading, else 2 (PrintDocument's callers treat
 *     1 as the format error of spreadsheets and every other nonzero code as "can't open"); a file
 *     that can't be read leaves 0 pages.
 *   - page count: 1 + file size / 4096 bytes (a 10000-byte file has 3 pages).
 *   - page size: A4 (210 x 297 mm) at the dpi getPageSize is given, rounded to pixels.
 *   - drawPage: a white page of outwidth x outheight with a black border and, as text (cairo's toy
 *     text API), the file's name and "page n / N"; the pixels go into the Java Bitmap through its
 *     setPixels(int[], int, int, int, int, int, int). setDPI is accepted and not needed, since
 *     sizes come from getPageSize's dpi and drawPage's out size.
 * Pages are numbered from 1. One file is open at a time (the library's state is global).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <cairo.h>

#define BYTES_PER_PAGE 4096
#define OPEN_ERROR 2

static int initialized;
static int page_count;
static char file_name[1024];

JNIEXPORT jint JNICALL
Java_com_torrofen_printershare_K2render_init(JNIEnv *env, jclass clazz, jobjectArray args,
                                              jstring path, jint cancel_read_know)
{
    initialized = 1;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_torrofen_printershare_K2render_closeFile(JNIEnv *env, jclass clazz)
{
    page_count = 0;
    file_name[0] = 0;
    return 0;
}

/* 0 while there was something to release; callers repeat it until it gives nonzero. */
JNIEXPORT jint JNICALL
Java_com_torrofen_printershare_K2render_destroy(JNIEnv *env, jclass clazz)
{
    if (!initialized)
        return -1;
    initialized = 0;
    Java_com_torrofen_printershare_K2render_closeFile(env, clazz);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_torrofen_printershare_K2render_openFile(JNIEnv *env, jclass clazz, jstring filename,
                                                  jint win_handle, jstring password, jobject callback)
{
    Java_com_torrofen_printershare_K2render_closeFile(env, clazz);
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *f = fopen(path, "rb");
    struct stat st;
    int ok = f != NULL && fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode);
    if (ok) {
        page_count = 1 + (int)(st.st_size / BYTES_PER_PAGE);
        const char *slash = strrchr(path, '/');
        snprintf(file_name, sizeof file_name, "%s", slash ? slash + 1 : path);
    }
    if (f)
        fclose(f);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return ok ? 0 : OPEN_ERROR;
}

JNIEXPORT jint JNICALL
Java_com_torrofen_printershare_K2render_getPageCount(JNIEnv *env, jclass clazz)
{
    return page_count;
}

JNIEXPORT jint JNICALL
Java_com_torrofen_printershare_K2render_setDPI(JNIEnv *env, jclass clazz, jint dpi)
{
    return 0;
}

/* size[0] x size[1]: A4 in pixels at dpi; -1 for a page that does not exist. */
JNIEXPORT jint JNICALL
Java_com_torrofen_printershare_K2render_getPageSize(JNIEnv *env, jclass clazz, jint pageno,
                                                     jint dpi, jintArray size)
{
    if (pageno < 1 || pageno > page_count)
        return -1;
    jint wh[2] = { (jint)(210 / 25.4 * dpi + 0.5), (jint)(297 / 25.4 * dpi + 0.5) };
    (*env)->SetIntArrayRegion(env, size, 0, 2, wh);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_torrofen_printershare_K2render_drawPage(JNIEnv *env, jclass clazz, jint pageno, jint dstx,
                                                  jint dsty, jint inwidth, jint inheight,
                                                  jint outwidth, jint outheight, jboolean fitable,
                                                  jobject bitmap)
{
    if (pageno < 1 || pageno > page_count || outwidth <= 0 || outheight <= 0)
        return -1;
    cairo_surface_t *surface = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, outwidth, outheight);
    cairo_t *cr = cairo_create(surface);
    cairo_set_source_rgb(cr, 1, 1, 1);
    cairo_paint(cr);

    double margin = outwidth / 20.0;
    cairo_set_source_rgb(cr, 0, 0, 0);
    cairo_set_line_width(cr, outwidth / 100.0);
    cairo_rectangle(cr, margin, margin, outwidth - 2 * margin, outheight - 2 * margin);
    cairo_stroke(cr);

    char text[64];
    snprintf(text, sizeof text, "page %d / %d", pageno, page_count);
    cairo_select_font_face(cr, "sans-serif", CAIRO_FONT_SLANT_NORMAL, CAIRO_FONT_WEIGHT_BOLD);
    cairo_set_font_size(cr, outwidth / 24.0);
    cairo_move_to(cr, 2 * margin, 3 * margin);
    cairo_show_text(cr, file_name);
    cairo_move_to(cr, 2 * margin, 5 * margin);
    cairo_show_text(cr, text);
    cairo_destroy(cr);
    cairo_surface_flush(surface);

    unsigned char *data = cairo_image_surface_get_data(surface);
    int stride = cairo_image_surface_get_stride(surface);
    jintArray pixels = (*env)->NewIntArray(env, outwidth * outheight);
    for (int y = 0; y < outheight; y++)
        (*env)->SetIntArrayRegion(env, pixels, (jsize)y * outwidth, outwidth,
                                  (const jint *)(data + (size_t)y * stride));
    cairo_surface_destroy(surface);

    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, outwidth, 0, 0, outwidth, outheight);
    (*env)->DeleteLocalRef(env, pixels);
    (*env)->DeleteLocalRef(env, bitmapClass);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
