/*
 * Stand-in for the fingerprint algorithms of the reader vendors' native libraries (which cannot be
 * had here): shared image routines of the JNI stand-ins in this folder. Everything is computed from
 * the image's pixels: quality from block contrast and ridge-flow coherence, minutiae from a thinned
 * ridge map, ISO/IEC 19794-2 and 19794-4 records, BMP files and a WSQ-framed stream.
 */
#ifndef FP_STANDIN_H
#define FP_STANDIN_H

#include <jni.h>
#include <stdint.h>

/* Quality 0-100 of a width*height 8-bit grey image (ridges dark). */
int fp_quality(const uint8_t *img, int w, int h);

/* ISO/IEC 19794-2:2005 finger minutiae record; *len gets its size. Caller frees. */
uint8_t *fp_iso_fmr(const uint8_t *img, int w, int h, int dpi, int finger, int *len);

/* ISO/IEC 19794-4:2005 finger image record holding data (compression code alg). Caller frees. */
uint8_t *fp_iso_fir(const uint8_t *data, int datalen, const uint8_t *img, int w, int h, int dpi,
                    int finger, int unit, int alg, int *len);

/* 8-bit BMP of the image; grey levels run from color (ARGB, for 0) to white (255). Caller frees. */
uint8_t *fp_bmp(const uint8_t *img, int w, int h, int dpi, uint32_t color, int *len);

/* The image as a WSQ-framed stream (SOI, comment, frame header, pixel block, EOI). Caller frees. */
uint8_t *fp_wsq(const uint8_t *img, int w, int h, int ppi, const char *comment, int *len);

/* JNI helpers */
jbyteArray fp_jbytes(JNIEnv *env, const uint8_t *data, int len);
uint8_t *fp_copy(JNIEnv *env, jbyteArray array, int *len);
/* The value of Java system property name, or NULL; caller frees. */
char *fp_property(JNIEnv *env, const char *name);
/* An 8-bit binary PGM (P5) file; NULL when it is missing or not one. Caller frees. */
uint8_t *fp_read_pgm(const char *path, int *w, int *h);
/* new className() with its int error and Object data fields set. */
jobject fp_result(JNIEnv *env, const char *className, int error, jobject data);

#endif
