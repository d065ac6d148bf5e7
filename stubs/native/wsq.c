/*
 * Stand-in for libWSQ_library_android, the Cognaxon WSQ encoder (not served anywhere). It writes a
 * WSQ-framed stream (markers, frame header with the image size and ppi, the comment) around the
 * uncompressed pixels: no wavelet compression.
 */
#include "fp.h"

#include <stdlib.h>

JNIEXPORT jbyteArray JNICALL Java_com_cognaxon_WSQlib_WSQ_1encode_1stream(
        JNIEnv *env, jclass c, jbyteArray input, jint w, jint h, jdouble bitrate, jint ppi, jstring comment) {
    int len, wsqlen;
    uint8_t *img = fp_copy(env, input, &len);
    if (len < w * h) {
        free(img);
        return NULL;
    }
    const char *text = comment ? (*env)->GetStringUTFChars(env, comment, NULL) : "";
    uint8_t *wsq = fp_wsq(img, w, h, ppi, text, &wsqlen);
    if (comment) {
        (*env)->ReleaseStringUTFChars(env, comment, text);
    }
    jbyteArray r = fp_jbytes(env, wsq, wsqlen);
    free(wsq);
    free(img);
    return r;
}
