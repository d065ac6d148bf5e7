/*
 * Stand-in for libTrustFingerAlg, the USB reader SDK's algorithm library (not to be had here):
 * quality, ISO templates, ISO image records and BMP files computed from the raw image by fp.c.
 */
#include "fp.h"

#include <stdlib.h>

#define TF_RESULT "com/pelnofen/trustfinger/sdk/Result"
#define TF_INVALID_PARAM_VALUE (-13)

JNIEXPORT jint JNICALL Java_com_pelnofen_trustfinger_sdk_TrustFingerDevice_rawDataQualityNative(
        JNIEnv *env, jobject self, jbyteArray raw, jint w, jint h, jint dpi) {
    int len;
    uint8_t *img = fp_copy(env, raw, &len);
    int q = len >= w * h ? fp_quality(img, w, h) : 0;
    free(img);
    return q;
}

static jobject iso_template(JNIEnv *env, jint fgp, jbyteArray raw, jint w, jint h, jint dpi) {
    int len, fmrlen;
    uint8_t *img = fp_copy(env, raw, &len);
    if (len < w * h) {
        free(img);
        return fp_result(env, TF_RESULT, TF_INVALID_PARAM_VALUE, NULL);
    }
    uint8_t *fmr = fp_iso_fmr(img, w, h, dpi, fgp, &fmrlen);
    jobject r = fp_result(env, TF_RESULT, 0, fp_jbytes(env, fmr, fmrlen));
    free(fmr);
    free(img);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_pelnofen_trustfinger_sdk_TrustFingerDevice_extractIsoFeatureNative(
        JNIEnv *env, jobject self, jint fgp, jbyteArray raw, jint w, jint h, jint dpi) {
    return iso_template(env, fgp, raw, w, h, dpi);
}

JNIEXPORT jobject JNICALL Java_com_pelnofen_trustfinger_sdk_TrustFingerDevice_extractFeatureNative(
        JNIEnv *env, jobject self, jint fgp, jbyteArray raw, jint w, jint h, jint dpi) {
    return iso_template(env, fgp, raw, w, h, dpi);
}

/*
 * For WSQ (sa 2) data is the WSQ stream and goes into the record as it is. The stand-in has no
 * JPEG 2000 encoder, so other compressions are recorded as uncompressed (code 0) with the raw pixels.
 */
JNIEXPORT jobject JNICALL Java_com_pelnofen_trustfinger_sdk_TrustFingerDevice_raw2ISO(
        JNIEnv *env, jobject self, jbyteArray data, jint w, jint h, jint fgp, jint dpi, jint cpr, jint sa, jfloat gain) {
    int len, firlen;
    uint8_t *bytes = fp_copy(env, data, &len);
    int wsq = sa == 2 && len >= w * h + 8 && bytes[0] == 0xff && bytes[1] == 0xa0;
    if (!wsq && len < w * h) {
        free(bytes);
        return fp_result(env, TF_RESULT, TF_INVALID_PARAM_VALUE, NULL);
    }
    /* quality is read from the pixels: the WSQ stand-in's pixel block follows its fixed headers */
    const uint8_t *pixels = wsq ? bytes + len - 2 - w * h : bytes;
    uint8_t *fir = fp_iso_fir(bytes, wsq ? len : w * h, pixels, w, h, dpi, fgp, cpr, wsq ? 2 : 0, &firlen);
    jobject r = fp_result(env, TF_RESULT, 0, fp_jbytes(env, fir, firlen));
    free(fir);
    free(bytes);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelnofen_trustfinger_sdk_TrustFingerDevice_raw2Bmp(
        JNIEnv *env, jobject self, jbyteArray raw, jint w, jint h, jint dpi) {
    int len, bmplen;
    uint8_t *img = fp_copy(env, raw, &len);
    if (len < w * h) {
        free(img);
        return NULL;
    }
    uint8_t *bmp = fp_bmp(img, w, h, dpi, 0xff000000, &bmplen);
    jbyteArray r = fp_jbytes(env, bmp, bmplen);
    free(bmp);
    free(img);
    return r;
}
