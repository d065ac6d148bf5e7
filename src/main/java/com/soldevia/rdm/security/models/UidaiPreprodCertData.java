/*
 * Pairs a certificate string with a signature string; the setters store values as given, so both
 * stay null until set and nothing here checks the signature against the certificate.
 */
package com.soldevia.rdm.security.models;

/** The pre-production UIDAI certificate and its server signature. */
public class UidaiPreprodCertData {
    private String certificate;
    private String signature;

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
