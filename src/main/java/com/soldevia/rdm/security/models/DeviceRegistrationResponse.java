/*
 * Holds a status string and an optional TelemetryErrors holder, both null until set.
 */
package com.soldevia.rdm.security.models;

/** Registration result handed back to the app. */
public class DeviceRegistrationResponse {
    private String status;
    /**
     * The getter returns the same instance that was set, not a copy.
     */
    private TelemetryErrors errors;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public TelemetryErrors getErrors() {
        return errors;
    }

    public void setErrors(TelemetryErrors errors) {
        this.errors = errors;
    }
}
