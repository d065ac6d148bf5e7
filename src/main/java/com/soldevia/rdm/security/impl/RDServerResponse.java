/*
 * Holds one registration reply as four separately settable fields with plain getters and setters.
 * No setter clears or checks another, so a reply may carry data and error fields at once, and a
 * reader must test each field itself.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.TelemetryErrors;

/** Registration reply: the encrypted status data, or an error. */
public class RDServerResponse {
    private String errorCode;
    private String errorMessage;
    private String registerDeviceData;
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

    public String getRegisterDeviceData() {
        return registerDeviceData;
    }

    public void setRegisterDeviceData(String registerDeviceData) {
        this.registerDeviceData = registerDeviceData;
    }

    public TelemetryErrors getErrors() {
        return errors;
    }

    public void setErrors(TelemetryErrors errors) {
        this.errors = errors;
    }
}
