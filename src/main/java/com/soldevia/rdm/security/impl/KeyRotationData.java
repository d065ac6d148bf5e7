/*
 * Plain data holder for a key-rotation request body. It carries the nested device key payload
 * alongside flat fields for key generation, tenant key, host, service version, SafetyNet outcome
 * and compliance level. Each field has a matching getter and setter and no checks, so any JSON
 * binding sees exactly what callers set.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.RegisterDeviceData;

/** Body of the key-rotation requests. */
public class KeyRotationData {
    /**
     * A nested object, not a string, so a JSON serializer writes it as an embedded object.
     * registerDevice, by contrast, sends its payload as an encrypted string.
     */
    private RegisterDeviceData deviceKeyData;
    private String keyGenType;
    private String tenantPublicKeyId;
    private String hostId;
    private String rdServiceVersion;
    private String safetyNetResponse;
    /**
     * A boxed Integer, so a missing error code stays null instead of 0, and a NON_NULL serializer
     * leaves it out.
     */
    private Integer safetyNetErrorCode;
    private String safetyNetErrorMessage;
    /**
     * Nothing in this class replaces a null level with L0, unlike buildRegistrationData.
     */
    private String complianceLevel;

    public RegisterDeviceData getDeviceKeyData() {
        return deviceKeyData;
    }

    public void setDeviceKeyData(RegisterDeviceData deviceKeyData) {
        // Stores the reference, so later changes to that object show up in this body.
        this.deviceKeyData = deviceKeyData;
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

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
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

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }
}
