/*
 * Plain row object for a stored device event: the encrypted payload, its encrypted session key, a
 * signature and descriptive metadata. Three alias setters let DeviceEventStore fill the same
 * fields under its own names. There are no alias getters, so readers always use the standard ones.
 */
package com.soldevia.rdm.security.core.data.entity;

/** A DEVICE_EVENTS row: an event kept, encrypted, until the server acknowledges it. */
public class DeviceEventRecord {
    /**
     * An int that stays 0 until setId is called.
     */
    private int id;
    private String modelId;
    private String deviceCode;
    private String eventSource;
    private String eventType;
    /**
     * Written by both setEventData and setEncData; no decryption happens in this class.
     */
    private String eventData;
    /**
     * Written by both setEncryptedSessionKey and setEncSessionKey.
     */
    private String encryptedSessionKey;
    /**
     * The standard accessors spell it EventTimeStamp with a capital S, while the alias setter is
     * setEventTimestamp; both write this field.
     */
    private long eventTimeStamp;
    /**
     * Kept as an opaque string; no format is checked here.
     */
    private String geolocation;
    private String signature;
    /**
     * The only int identifier besides id; like id, it stays 0 until set.
     */
    private int publicKeyId;
    private String rdServiceVersion;
    /**
     * A plain string with no alias and no checking of its content.
     */
    private String complianceLevel;
    /**
     * Free text, set only through setRemarks.
     */
    private String remarks;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public String getEncryptedSessionKey() {
        return encryptedSessionKey;
    }

    public void setEncryptedSessionKey(String encryptedSessionKey) {
        this.encryptedSessionKey = encryptedSessionKey;
    }

    public long getEventTimeStamp() {
        return eventTimeStamp;
    }

    public void setEventTimeStamp(long eventTimeStamp) {
        this.eventTimeStamp = eventTimeStamp;
    }

    public String getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getPublicKeyId() {
        return publicKeyId;
    }

    public void setPublicKeyId(int publicKeyId) {
        this.publicKeyId = publicKeyId;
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

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /** The encrypted event data, under DeviceEventStore's name. */
    public void setEncData(String value) {
        this.eventData = value;
    }

    /** The encrypted session key, under DeviceEventStore's name. */
    public void setEncSessionKey(String value) {
        this.encryptedSessionKey = value;
    }

    /** The event time, under DeviceEventStore's name. */
    public void setEventTimestamp(long value) {
        this.eventTimeStamp = value;
    }
}
