/*
 * Gathers in one mutable bean every field that registration and key rotation use in the device key
 * data. These are the identity fields, the current key's modulus and exponent, the new key's
 * modulus and exponent, a transaction id, a status, an error message, a signature and a timestamp.
 * A field that is never set stays null, or 0 for the timestamp, and nothing checks which fields
 * belong together.
 */
package com.soldevia.rdm.security.models;

/** Device key data: the registration payload and both key-rotation payloads. */
public class RegisterDeviceData {
    private String serialNo;
    private String idHash;
    private String modelId;
    private String oneTimeToken;
    /**
     * Key parts are held as strings. How the numbers are encoded in them is decided by the code
     * that fills them.
     */
    private String deviceKeyModulas;
    private String deviceKeyPublicExponent;
    private String hostId;
    private String complianceLevel;
    private String deviceCode;
    /**
     * A second modulus and exponent pair, kept apart from the first so that one object can carry
     * both the current key and the new key.
     */
    private String newDeviceKeyModulas;
    private String newDeviceKeyPublicExponent;
    private String txnId;
    private String status;
    private String errorMessage;
    /**
     * Stored as given. This class neither computes nor verifies the signature.
     */
    private String signature;
    /**
     * Primitive long, so an unset timestamp reads as 0, unlike the String fields, which read as
     * null.
     */
    private long timestamp;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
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

    public String getOneTimeToken() {
        return oneTimeToken;
    }

    public void setOneTimeToken(String oneTimeToken) {
        this.oneTimeToken = oneTimeToken;
    }

    public String getDeviceKeyModulas() {
        return deviceKeyModulas;
    }

    public void setDeviceKeyModulas(String deviceKeyModulas) {
        this.deviceKeyModulas = deviceKeyModulas;
    }

    public String getDeviceKeyPublicExponent() {
        return deviceKeyPublicExponent;
    }

    public void setDeviceKeyPublicExponent(String deviceKeyPublicExponent) {
        this.deviceKeyPublicExponent = deviceKeyPublicExponent;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getNewDeviceKeyModulas() {
        return newDeviceKeyModulas;
    }

    public void setNewDeviceKeyModulas(String newDeviceKeyModulas) {
        this.newDeviceKeyModulas = newDeviceKeyModulas;
    }

    public String getNewDeviceKeyPublicExponent() {
        return newDeviceKeyPublicExponent;
    }

    public void setNewDeviceKeyPublicExponent(String newDeviceKeyPublicExponent) {
        this.newDeviceKeyPublicExponent = newDeviceKeyPublicExponent;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
