/*
 * Builds the registration request body from separately set fields. These are the device data as
 * one string with its timestamp and encrypted session key, the key generation type and tenant key
 * id, the service id, version and platform, and the attestation outcome. The fields are mutable,
 * independent and unchecked, and are returned as stored.
 */
package com.soldevia.rdm.security.models;

/** Body of the registration request. */
public class ServerRequestParams {
    /**
     * The whole registration payload travels as a single string, so its inner structure is
     * produced and parsed outside this class.
     */
    private String registerDeviceData;
    /**
     * Primitive long, so a timestamp that was never set reads as 0.
     */
    private long timestamp;
    private String encSessionKey;
    private String keyGenType;
    private String tenantPublicKeyId;
    private String rdServiceId;
    private String rdServiceVersion;
    private String platform;
    /**
     * The result field and the two error fields are independent. Any mix can be set, so a reader
     * must check each one.
     */
    private String safetyNetResponse;
    /**
     * Boxed Integer: null means no code was set, which is distinct from 0.
     */
    private Integer safetyNetErrorCode;
    private String safetyNetErrorMessage;

    public String getRegisterDeviceData() {
        return registerDeviceData;
    }

    public void setRegisterDeviceData(String registerDeviceData) {
        this.registerDeviceData = registerDeviceData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getEncSessionKey() {
        return encSessionKey;
    }

    public void setEncSessionKey(String encSessionKey) {
        this.encSessionKey = encSessionKey;
    }

    public String getKeyGenType() {
        return keyGenType;
    }

    public void setKeyGenType(String keyGenType) {
        this.keyGenType = keyGenType;
    }

    public String getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }

    public String getRdServiceId() {
        return rdServiceId;
    }

    public void setRdServiceId(String rdServiceId) {
        this.rdServiceId = rdServiceId;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getSafetyNetResponse() {
        return safetyNetResponse;
    }

    public void setSafetyNetResponse(String safetyNetResponse) {
        this.safetyNetResponse = safetyNetResponse;
    }

    public Integer getSafetyNetErrorCode() {
        return safetyNetErrorCode;
    }

    public void setSafetyNetErrorCode(Integer safetyNetErrorCode) {
        this.safetyNetErrorCode = safetyNetErrorCode;
    }

    public String getSafetyNetErrorMessage() {
        return safetyNetErrorMessage;
    }

    public void setSafetyNetErrorMessage(String safetyNetErrorMessage) {
        this.safetyNetErrorMessage = safetyNetErrorMessage;
    }
}
