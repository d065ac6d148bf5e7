/*
 * Stand-in for libAraBMApiFp, the built-in (SPI) scanner's device library; the scanner cannot be had
 * here. It powers on, opens, reports its serial and firmware, and captures the 8-bit PGM image that
 * the system property standin.scanner.image names; with no such image it waits a second for a finger,
 * as the sensor does, and reports no finger. With
 * standin.scanner.present set to "false" there is no scanner: it does not power on.
 */
#include "fp.h"

#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FP_RESULT "cn/com/pelnofen/util/Result"
#define RESULT_OK 0
#define DEVICE_NOT_OPEN (-1003)
#define DEVICE_REOPEN (-1013)
#define NO_FINGER (-2005)
#define DEVICE_NOT_FOUND (-1012)
#define DPI 500

static int powered, opened;

JNIEXPORT void JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_loadSettings(JNIEnv *env, jobject self, jobject context) {
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_powerOn(JNIEnv *env, jobject self) {
    char *present = fp_property(env, "standin.scanner.present");
    powered = present == NULL || strcmp(present, "false") != 0;
    opened = opened && powered;
    free(present);
    return powered ? RESULT_OK : DEVICE_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_powerOff(JNIEnv *env, jobject self) {
    powered = opened = 0;
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_open(JNIEnv *env, jobject self) {
    if (opened) {
        return DEVICE_REOPEN;
    }
    opened = powered;
    return opened ? RESULT_OK : DEVICE_NOT_OPEN;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_close(JNIEnv *env, jobject self) {
    int was = opened;
    opened = 0;
    return was ? RESULT_OK : DEVICE_NOT_OPEN;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_prepare(JNIEnv *env, jobject self) {
    return opened ? RESULT_OK : DEVICE_NOT_OPEN;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_finish(JNIEnv *env, jobject self) {
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_setLedStatus(JNIEnv *env, jobject self, jint led, jint status) {
    return opened ? RESULT_OK : DEVICE_NOT_OPEN;
}

static jobject text(JNIEnv *env, const char *property, const char *fallback) {
    if (!opened) {
        return fp_result(env, FP_RESULT, DEVICE_NOT_OPEN, NULL);
    }
    char *value = fp_property(env, property);
    jobject r = fp_result(env, FP_RESULT, RESULT_OK, (*env)->NewStringUTF(env, value ? value : fallback));
    free(value);
    return r;
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_getSN(JNIEnv *env, jobject self) {
    return text(env, "standin.scanner.serial", "SPI0000001");
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_getFirmwareVersion(JNIEnv *env, jobject self) {
    return text(env, "standin.scanner.firmware", "1.0");
}

JNIEXPORT jobject JNICALL Java_cn_com_pelnofen_fp_FingerprintScanner_capture(JNIEnv *env, jobject self) {
    if (!opened) {
        return fp_result(env, FP_RESULT, DEVICE_NOT_OPEN, NULL);
    }
    char *path = fp_property(env, "standin.scanner.image");
    int w, h;
    uint8_t *img = fp_read_pgm(path, &w, &h);
    free(path);
    if (img == NULL) {
        sleep(1);
        return fp_result(env, FP_RESULT, NO_FINGER, NULL);
    }
    jclass c = (*env)->FindClass(env, "cn/com/pelnofen/fp/FingerprintImage");
    jobject image = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([BIII)V"),
                                      fp_jbytes(env, img, w * h), w, h, DPI);
    free(img);
    return fp_result(env, FP_RESULT, RESULT_OK, image);
}
