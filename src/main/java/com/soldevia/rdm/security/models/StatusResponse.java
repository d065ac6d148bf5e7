/*
 * Holds two strings, a status and a device code, both null until set and returned unchanged.
 */
package com.soldevia.rdm.security.models;

/** Decrypted registration reply. */
public class StatusResponse {
    private String status;
    /**
     * No check links the code to any status value.
     */
    private String deviceCode;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
}
