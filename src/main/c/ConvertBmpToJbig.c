/*
 * Native half of com.alnolor.help.ConvertBmpToJbig: encodes packed 1-bit rows (MSB first,
 * 1 = black, each row padded to whole bytes) as a JBIG1 image with JBIG-KIT's encoder, in its
 * standard options (one plane, sequential, no resolution layers). The image is written to
 * path + ".part" and renamed to path, so a reader polling for path sees only a whole file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jbig.h>

static void data_out(unsigned char *start, size_t len, void *file)
{
	fwrite(start, 1, len, (FILE *) file);
}

/* 0 on success, -1 when the file can't be created, -2 when it can't be written or renamed. */
JNIEXPORT jint JNICALL Java_com_alnolor_help_ConvertBmpToJbig_writeJbig(JNIEnv *env,
		jclass cls, jbyteArray rows, jint width, jint height, jstring path)
{
	const char *out = (*env)->GetStringUTFChars(env, path, NULL);
	char *tmp = malloc(strlen(out) + 6);
	int status = 0;
	sprintf(tmp, "%s.part", out);
	FILE *f = fopen(tmp, "wb");
	if (f == NULL) {
		status = -1;
	} else {
		jbyte *bits = (*env)->GetByteArrayElements(env, rows, NULL);
		unsigned char *planes[1] = { (unsigned char *) bits };
		struct jbg_enc_state s;
		jbg_enc_init(&s, width, height, 1, planes, data_out, f);
		jbg_enc_out(&s);
		jbg_enc_free(&s);
		(*env)->ReleaseByteArrayElements(env, rows, bits, JNI_ABORT);
		if (ferror(f) | fclose(f) || rename(tmp, out) != 0) {
			remove(tmp);
			status = -2;
		}
	}
	free(tmp);
	(*env)->ReleaseStringUTFChars(env, path, out);
	return status;
}
