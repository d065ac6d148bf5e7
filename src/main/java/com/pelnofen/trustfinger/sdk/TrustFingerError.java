/*
 * Wraps one int status in a public field that callers may change after construction.
 */
package com.pelnofen.trustfinger.sdk;

/** A status code on its way to throwIfError: 0 passes, anything else throws. */
public class TrustFingerError {
    public int code;

    public TrustFingerError(int code) {
        this.code = code;
    }
}
