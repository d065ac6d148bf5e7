/*
 * Stand-in for libAraBMApiDev, the built-in scanner's image library (not to be had here): the
 * FingerprintImage conversions, computed from the image's raw pixels by fp.c.
 */
#include "fp.h"

#include <stdlib.h>

typedef struct {
    uint8_t *raw;
    int len, w, h, dpi;
} image_t;

static image_t read_image(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    image_t i;
    i.raw = fp_copy(env, (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, c, "raw", "[B")), &i.len);
    i.w = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, c, "width", "I"));
    i.h = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, c, "height", "I"));
    i.dpi = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, c, "dpi", "I"));
    return i;
}

/* len is read here, after the call that makes data has set it. */
static jbyteArray give(JNIEnv *env, uint8_t *data, const int *len) {
    jbyteArray r = fp_jbytes(env, data, *len);
    free(data);
    return r;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintImage_initialize(JNIEnv *env, jclass c) {
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_cn_com_pelnofen_fp_FingerprintImage_raw2Bmp(
        JNIEnv *env, jclass c, jbyteArray raw, jint w, jint h, jint dpi, jint color) {
    int len, bmplen;
    uint8_t *img = fp_copy(env, raw, &len);
    jbyteArray r = len >= w * h ? give(env, fp_bmp(img, w, h, dpi, (uint32_t) color, &bmplen), &bmplen) : NULL;
    free(img);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_cn_com_pelnofen_fp_FingerprintImage_convert2Wsq(
        JNIEnv *env, jobject self, jdouble ratio, jstring vendorId) {
    image_t i = read_image(env, self);
    const char *comment = (*env)->GetStringUTFChars(env, vendorId, NULL);
    int len;
    jbyteArray r = give(env, fp_wsq(i.raw, i.w, i.h, i.dpi, comment, &len), &len);
    (*env)->ReleaseStringUTFChars(env, vendorId, comment);
    free(i.raw);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_cn_com_pelnofen_fp_FingerprintImage_convert2WsqCompressedIso(
        JNIEnv *env, jobject self, jdouble ratio, jstring vendorId) {
    image_t i = read_image(env, self);
    const char *comment = (*env)->GetStringUTFChars(env, vendorId, NULL);
    int wsqlen, len;
    uint8_t *wsq = fp_wsq(i.raw, i.w, i.h, i.dpi, comment, &wsqlen);
    jbyteArray r = give(env, fp_iso_fir(wsq, wsqlen, i.raw, i.w, i.h, i.dpi, 0, 1, 2, &len), &len);
    (*env)->ReleaseStringUTFChars(env, vendorId, comment);
    free(wsq);
    free(i.raw);
    return r;
}

/* The stand-in has no JPEG 2000 encoder: the record holds the raw pixels, marked uncompressed (0). */
JNIEXPORT jbyteArray JNICALL Java_cn_com_pelnofen_fp_FingerprintImage_convert2Jpeg2000CompressedIso(
        JNIEnv *env, jobject self, jdouble ratio) {
    image_t i = read_image(env, self);
    int len;
    jbyteArray r = give(env, fp_iso_fir(i.raw, i.w * i.h, i.raw, i.w, i.h, i.dpi, 0, 1, 0, &len), &len);
    free(i.raw);
    return r;
}
