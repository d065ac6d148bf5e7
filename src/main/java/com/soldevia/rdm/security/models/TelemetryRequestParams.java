/*
 * Carries the device's identity fields, the SDK version and a timestamp together with an array of
 * stored event records. All fields are mutable and independent, stay null (or 0 for the timestamp)
 * until set, and are never validated here.
 */
package com.soldevia.rdm.security.models;

import com.soldevia.rdm.security.core.data.entity.DeviceEventRecord;

/** Body of a telemetry request: who the device is, and the events it has stored since the last one. */
public class TelemetryRequestParams {
    private String serialNo;
    private String hostId;
    private String tenantPublicKeyId;
    private String modelId;
    private String rdServiceVersion;
    private String rdServiceId;
    private String deviceCode;
    private String sdkVersion;
    /**
     * Primitive long, so an unset timestamp reads as 0 rather than null.
     */
    private long timestamp;
    /**
     * The array is stored and returned by reference, so changing its elements after
     * setDeviceEvents changes what this object holds. A null array and an empty array are each
     * kept as given.
     */
    private DeviceEventRecord[] deviceEvents;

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

    public String getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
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

    public String getRdServiceId() {
        return rdServiceId;
    }

    public void setRdServiceId(String rdServiceId) {
        this.rdServiceId = rdServiceId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public DeviceEventRecord[] getDeviceEvents() {
        return deviceEvents;
    }

    public void setDeviceEvents(DeviceEventRecord[] deviceEvents) {
        this.deviceEvents = deviceEvents;
    }
}
