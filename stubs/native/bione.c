/*
 * Stand-in for libAraBione, the built-in scanner's fingerprint algorithm (not to be had here):
 * quality and ISO 19794-2 templates of a FingerprintImage, computed by fp.c.
 */
#include "fp.h"

#include <stdlib.h>

static uint8_t *pixels(JNIEnv *env, jobject image, int *w, int *h, int *dpi) {
    jclass c = (*env)->GetObjectClass(env, image);
    int len;
    uint8_t *raw = fp_copy(env, (*env)->GetObjectField(env, image, (*env)->GetFieldID(env, c, "raw", "[B")), &len);
    *w = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, c, "width", "I"));
    *h = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, c, "height", "I"));
    *dpi = (*env)->GetIntField(env, image, (*env)->GetFieldID(env, c, "dpi", "I"));
    if (len < *w * *h) {
        free(raw);
        return NULL;
    }
    return raw;
}

JNIEXPORT jstring JNICALL Java_cn_com_pelnofen_fp_Bione_getFingerprintAlgorithmVer(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "stand-in minutiae 1.0");
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_Bione_initialize(JNIEnv *env, jclass c, jobject context, jstring dbPath) {
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_Bione_getFingerprintQuality(JNIEnv *env, jclass c, jobject image) {
    int w, h, dpi;
    uint8_t *raw = pixels(env, image, &w, &h, &dpi);
    int q = raw ? fp_quality(raw, w, h) : 0;
    free(raw);
    return q;
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_Bione_extractIsoFeature(JNIEnv *env, jclass c, jobject image) {
    int w, h, dpi, len;
    uint8_t *raw = pixels(env, image, &w, &h, &dpi);
    if (raw == NULL) {
        return fp_result(env, "cn/com/pelnofen/util/Result", -1006, NULL);
    }
    uint8_t *fmr = fp_iso_fmr(raw, w, h, dpi, 0, &len);
    jobject r = fp_result(env, "cn/com/pelnofen/util/Result", 0, fp_jbytes(env, fmr, len));
    free(fmr);
    free(raw);
    return r;
}
