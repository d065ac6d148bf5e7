/*
 * Stand-in for libAraSecure, whose getApiKey hides a secret (not to be had here): this one gives
 * none, an empty key.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_co_pelnofen_asix_1gms_rdservice_MainActivity_getApiKey(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "");
}
