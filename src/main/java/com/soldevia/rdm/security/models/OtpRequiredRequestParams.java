/*
 * Carries the five identity strings the check sends: model, host, serial number, compliance level
 * and service id. It is a subset of the registration request's fields and omits the OTP, id hash
 * and service version.
 */
package com.soldevia.rdm.security.models;

/** Body of the OTP-required check. */
public class OtpRequiredRequestParams {
    private String modelId;
    private String hostId;
    private String serialNo;
    private String complianceLevel;
    /**
     * Null until set; no defaults are filled in for any field.
     */
    private String rdServiceId;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public String getRdServiceId() {
        return rdServiceId;
    }

    public void setRdServiceId(String rdServiceId) {
        this.rdServiceId = rdServiceId;
    }
}
