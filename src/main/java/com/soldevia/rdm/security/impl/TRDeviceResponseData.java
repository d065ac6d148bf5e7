/*
 * Carries the fields of one key-rotation reply as plain strings, each with a getter and a setter
 * that store and return the value unchanged. No field is validated, parsed or derived from
 * another, so timestamps, exponents and certificates stay as the text that was set. Any field
 * never set reads as null.
 */
package com.soldevia.rdm.security.impl;

/** Signed device key data of a key-rotation reply. */
public class TRDeviceResponseData {
    /**
     * txnId, status and modelId are independent text values, and setting one never touches
     * another.
     */
    private String txnId;
    private String status;
    /**
     * The key fields come in two parallel groups: this CI, modulus and exponent trio, and a
     * PreProd trio of the same shape. Each group is set and read independently.
     */
    private String uidaiKeyModulas;
    private String uidaiKeyPublicExponent;
    private String uidaiCI;
    private String signedDeviceCert;
    private String deviceCode;
    /**
     * Kept as text like every other field, so no time format or range is enforced when it is set.
     */
    private String timestamp;
    private String nonce;
    private String uidaiPreProdCI;
    private String uidaiPreProdKeyModulas;
    private String uidaiPreProdKeyPublicExponent;
    /**
     * No code here computes or checks the signature; it is stored exactly as given.
     */
    private String signature;
    private String modelId;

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

    public String getUidaiKeyModulas() {
        return uidaiKeyModulas;
    }

    public void setUidaiKeyModulas(String uidaiKeyModulas) {
        this.uidaiKeyModulas = uidaiKeyModulas;
    }

    public String getUidaiKeyPublicExponent() {
        return uidaiKeyPublicExponent;
    }

    public void setUidaiKeyPublicExponent(String uidaiKeyPublicExponent) {
        this.uidaiKeyPublicExponent = uidaiKeyPublicExponent;
    }

    public String getUidaiCI() {
        return uidaiCI;
    }

    public void setUidaiCI(String uidaiCI) {
        this.uidaiCI = uidaiCI;
    }

    public String getSignedDeviceCert() {
        return signedDeviceCert;
    }

    public void setSignedDeviceCert(String signedDeviceCert) {
        this.signedDeviceCert = signedDeviceCert;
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

    public String getUidaiPreProdCI() {
        return uidaiPreProdCI;
    }

    public void setUidaiPreProdCI(String uidaiPreProdCI) {
        this.uidaiPreProdCI = uidaiPreProdCI;
    }

    public String getUidaiPreProdKeyModulas() {
        return uidaiPreProdKeyModulas;
    }

    public void setUidaiPreProdKeyModulas(String uidaiPreProdKeyModulas) {
        this.uidaiPreProdKeyModulas = uidaiPreProdKeyModulas;
    }

    public String getUidaiPreProdKeyPublicExponent() {
        return uidaiPreProdKeyPublicExponent;
    }

    public void setUidaiPreProdKeyPublicExponent(String uidaiPreProdKeyPublicExponent) {
        this.uidaiPreProdKeyPublicExponent = uidaiPreProdKeyPublicExponent;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }
}
