/*
 * Plain row object for the JVM fallback's call log. It is separate from the Android entity of the
 * same simple name in core.data.entity, so code that uses both must refer to one by its full name.
 * Four alias setters write the same fields as standard setters, and whichever runs last wins.
 */
package com.soldevia.rdm.security.core.database.model;

/** A call-log row of the JVM fallback: when a device last sent telemetry. */
public class CallDetails {
    private int id;
    /**
     * Written by both setClientDeviceSerialNo and setTelemetryType.
     */
    private String clientDeviceSerialNo;
    /**
     * Written by both setSerialNo and setHashedKey.
     */
    private String serialNo;
    /**
     * Has no alias setter; only setDeviceCode writes it.
     */
    private String deviceCode;
    /**
     * Written by both setStatus and setClientId, so it may hold a caller's name rather than a
     * status word.
     */
    private String status;
    /**
     * Has no alias and is set only through setRemarks.
     */
    private String remarks;
    /**
     * Written by both setFirstCallTime and setCreatedTime.
     */
    private long firstCallTime;
    /**
     * Only setLastAccessTime writes it.
     */
    private long lastAccessTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getClientDeviceSerialNo() {
        return clientDeviceSerialNo;
    }

    public void setClientDeviceSerialNo(String clientDeviceSerialNo) {
        this.clientDeviceSerialNo = clientDeviceSerialNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public long getFirstCallTime() {
        return firstCallTime;
    }

    public void setFirstCallTime(long firstCallTime) {
        this.firstCallTime = firstCallTime;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    /** The client device serial, under ClientSettingsStore's name. */
    public void setTelemetryType(String value) {
        this.clientDeviceSerialNo = value;
    }

    /** The stored device code looked up by serial, under ClientSettingsStore's name. */
    public void setHashedKey(String value) {
        this.serialNo = value;
    }

    /** The caller's name, under ClientSettingsStore's name. */
    public void setClientId(String value) {
        this.status = value;
    }

    /** The first call time, under ClientSettingsStore's name. */
    public void setCreatedTime(long value) {
        this.firstCallTime = value;
    }
}
