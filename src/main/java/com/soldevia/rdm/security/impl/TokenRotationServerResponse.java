/*
 * Carries one key-rotation reply in four mutable fields that start as null and are stored and
 * returned exactly as given, with no checks.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.TelemetryErrors;

/** Key-rotation reply: the signed device key data, or an error. */
public class TokenRotationServerResponse {
    private String errorCode;
    private String errorMessage;
    /**
     * Nothing here makes the key data and the error fields exclusive. A caller must test each one
     * for null itself.
     */
    private TRDeviceResponseData deviceKeyData;
    private TelemetryErrors errors;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public TRDeviceResponseData getDeviceKeyData() {
        return deviceKeyData;
    }

    public void setDeviceKeyData(TRDeviceResponseData deviceKeyData) {
        this.deviceKeyData = deviceKeyData;
    }

    public TelemetryErrors getErrors() {
        return errors;
    }

    public void setErrors(TelemetryErrors errors) {
        this.errors = errors;
    }
}
