/*
 * Describes one device event as a flat mutable bean. It carries identity fields (model, device
 * code, service version, compliance level), the event's source, type and payload, and when and
 * where the event happened. Each field is set on its own through a setter and read back unchanged,
 * and nothing ties the fields together.
 */
package com.soldevia.rdm.security.models;

/** An event that the device reports to the server. */
public class DeviceEvent {
    private String modelId;
    private String deviceCode;
    private String eventSource;
    private String eventType;
    /**
     * The payload is a single string. Any structure inside it is up to the code that builds and
     * reads it.
     */
    private String eventData;
    /**
     * Primitive long, so an unset timestamp reads as 0 rather than null.
     */
    private long eventTimestamp;
    /**
     * Location is one string and is not parsed here.
     */
    private String geolocation;
    private String rdServiceVersion;
    private String complianceLevel;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public String getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }
}
