/*
 * Groups five strings that describe one encrypted block: the data, its hash, the key it was
 * encrypted with, a timestamp and a certificate identifier. Each field is set and read on its own,
 * and nothing here encrypts, decrypts or checks them.
 */
package com.soldevia.rdm.security.models;

/** An encrypted PID block with its hash, session key, timestamp and UIDAI certificate identifier. */
public class PidEncryptedData {
    private String encryptedPidData;
    private String encryptedPidHash;
    private String encryptedSessionKey;
    /**
     * Unlike the long timestamps in the other models, this one is text, so its format is chosen by
     * whoever sets it.
     */
    private String timestamp;
    private String uidaiCertIdentifier;

    public String getEncryptedPidData() {
        return encryptedPidData;
    }

    public void setEncryptedPidData(String encryptedPidData) {
        this.encryptedPidData = encryptedPidData;
    }

    public String getEncryptedPidHash() {
        return encryptedPidHash;
    }

    public void setEncryptedPidHash(String encryptedPidHash) {
        this.encryptedPidHash = encryptedPidHash;
    }

    public String getEncryptedSessionKey() {
        return encryptedSessionKey;
    }

    public void setEncryptedSessionKey(String encryptedSessionKey) {
        this.encryptedSessionKey = encryptedSessionKey;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUidaiCertIdentifier() {
        return uidaiCertIdentifier;
    }

    public void setUidaiCertIdentifier(String uidaiCertIdentifier) {
        this.uidaiCertIdentifier = uidaiCertIdentifier;
    }
}
