/*
 * Stand-in for libTrustFinger, the USB reader SDK's device library (not to be had here). The reader
 * itself is stood in for on the Java side (the USB connection); this library answers the SDK's own
 * natives.
 */
#include "fp.h"

JNIEXPORT jstring JNICALL Java_com_pelnofen_trustfinger_sdk_TrustFinger_getSdkVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_com_pelnofen_trustfinger_sdk_TrustFingerDevice_initialize(JNIEnv *env, jclass c) {
    return 0;
}
