/*
 * Collects in one mutable bean what a registration needs from the app: the OTP, an id hash, the
 * device's model and serial number, compliance level, host id, and the service id and version. All
 * fields are strings that are null until set and returned as given, and the class checks none of
 * them.
 */
package com.soldevia.rdm.security.models;

/** Registration request that the app fills in. */
public class DeviceRegistrationRequestParams {
    /**
     * The one-time code is kept as plain text in this field.
     */
    private String otp;
    /**
     * Stored as text. This class neither computes nor checks the hash.
     */
    private String idHash;
    private String modelId;
    private String serialNo;
    private String complianceLevel;
    private String hostId;
    private String rdServiceId;
    private String rdServiceVersion;

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getIdHash() {
        return idHash;
    }

    public void setIdHash(String idHash) {
        this.idHash = idHash;
    }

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

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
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
}
