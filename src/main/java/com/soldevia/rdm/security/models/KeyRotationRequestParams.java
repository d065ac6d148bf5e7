/*
 * Holds the device identity (model, serial number, host, service version, compliance level)
 * together with the attestation outcome that goes with a key-rotation request. The fields are
 * independent, mutable and unchecked.
 */
package com.soldevia.rdm.security.models;

/** What a key rotation is asked for with. */
public class KeyRotationRequestParams {
    private String modelId;
    private String serialNo;
    private String hostId;
    private String rdServiceVersion;
    /**
     * The result field and the two error fields are separate. Nothing here stops both, or neither,
     * from being set, so a reader must test each one.
     */
    private String safetyNetResponse;
    /**
     * Boxed Integer, so an absent code stays null and is distinct from a code of 0.
     */
    private Integer safetyNetErrorCode;
    /**
     * Null until set, even when an error code is present.
     */
    private String safetyNetErrorMessage;
    private String complianceLevel;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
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
