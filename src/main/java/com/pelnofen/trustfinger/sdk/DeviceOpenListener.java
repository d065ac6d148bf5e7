/*
 * Receives the outcome of opening a reader: the opened TrustFingerDevice, or a message when
 * opening fails.
 */
package com.pelnofen.trustfinger.sdk;

public interface DeviceOpenListener {
    void openSuccess(TrustFingerDevice device);

    void openFail(String message);
}
