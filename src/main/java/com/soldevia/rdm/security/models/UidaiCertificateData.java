/*
 * A mutable holder of fourteen text properties, each with a getter and setter that store and
 * return the given reference unchanged and check nothing, so every value stays null until set and
 * any parsing of the numeric-looking key parts is left to callers.
 */
package com.soldevia.rdm.security.models;

/** The UIDAI key and device certificate the server issued, as stored in uidaiCertData. */
public class UidaiCertificateData {
    private String txnId;
    private String status;
    /**
     * Kept as text beside exponent; nothing here checks that the two belong to one key or that
     * either parses as a number.
     */
    private String modulus;
    private String exponent;
    private String certIdentifier;
    private String signedDeviceCert;
    private String signature;
    private String environment;
    private String deviceCode;
    /**
     * No format is imposed on timestamp, so comparing or parsing it is up to the caller.
     */
    private String timestamp;
    /**
     * Stored like every other field, with no check for reuse or emptiness.
     */
    private String nonce;
    /**
     * The three preProd fields form a second key set beside certIdentifier, modulus and exponent;
     * the class keeps both sets side by side and never chooses between them.
     */
    private String preProdCI;
    private String preProdKeyModulas;
    private String preProdKeyPublicExponent;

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

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getCertIdentifier() {
        return certIdentifier;
    }

    public void setCertIdentifier(String certIdentifier) {
        this.certIdentifier = certIdentifier;
    }

    public String getSignedDeviceCert() {
        return signedDeviceCert;
    }

    public void setSignedDeviceCert(String signedDeviceCert) {
        this.signedDeviceCert = signedDeviceCert;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getPreProdCI() {
        return preProdCI;
    }

    public void setPreProdCI(String preProdCI) {
        this.preProdCI = preProdCI;
    }

    public String getPreProdKeyModulas() {
        return preProdKeyModulas;
    }

    public void setPreProdKeyModulas(String preProdKeyModulas) {
        this.preProdKeyModulas = preProdKeyModulas;
    }

    public String getPreProdKeyPublicExponent() {
        return preProdKeyPublicExponent;
    }

    public void setPreProdKeyPublicExponent(String preProdKeyPublicExponent) {
        this.preProdKeyPublicExponent = preProdKeyPublicExponent;
    }
}
