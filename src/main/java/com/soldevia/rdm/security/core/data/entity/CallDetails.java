/*
 * Plain row object for the Android telemetry call log, with a getter and setter per field. Five
 * extra setters let SqlLiteDBHandler fill it under its own names. Each one writes the same field
 * as a standard setter, so whichever runs last wins, and no alias getters exist.
 */
package com.soldevia.rdm.security.core.data.entity;

/** A TELEMETRY_CALL_DETAILS row: when a device last sent telemetry. */
public class CallDetails {
    /**
     * Has only the standard accessors; it stays 0 until set.
     */
    private int id;
    /**
     * Written by both setSerialNo and setDeviceId.
     */
    private String serialNo;
    /**
     * Written by both setHostId and setTelemetryType.
     */
    private String hostId;
    /**
     * Written by both setModelId and setAppId.
     */
    private String modelId;
    /**
     * Has no alias setter, so only setRdServiceVersion writes it.
     */
    private String rdServiceVersion;
    /**
     * Written by both setDeviceCode and setSessionToken.
     */
    private String deviceCode;
    /**
     * Only setLastAccessTime writes it; no alias maps to this field.
     */
    private long lastAccessTime;
    /**
     * Written by both setCreatedOn and setCreatedTime. The long is stored exactly as given.
     */
    private long createdOn;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    /** The serial number, under SqlLiteDBHandler's name. */
    public void setDeviceId(String value) {
        this.serialNo = value;
    }

    /** The host id, under SqlLiteDBHandler's name. */
    public void setTelemetryType(String value) {
        this.hostId = value;
    }

    /** The model id, under SqlLiteDBHandler's name. */
    public void setAppId(String value) {
        this.modelId = value;
    }

    /** The device code, under SqlLiteDBHandler's name. */
    public void setSessionToken(String value) {
        this.deviceCode = value;
    }

    /** The creation time, under SqlLiteDBHandler's name. */
    public void setCreatedTime(long value) {
        this.createdOn = value;
    }
}
