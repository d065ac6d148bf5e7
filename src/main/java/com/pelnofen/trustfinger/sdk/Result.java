/*
 * Public fields with no accessors, so native code can set them directly.
 */
package com.pelnofen.trustfinger.sdk;

/** Filled by the TrustFinger natives: the status, the produced data and, for fake-finger checks, a score. */
public class Result {
    public int error;
    public Object data;
    public int score;
}
