/*
 * Holds three mutable fields: the encoded chain, a signature string and an int version.
 */
package com.soldevia.rdm.security.models;

/** The server's TLS certificate chain (base64 PEM), its signature and version. */
public class SSLCertificateDetail {
    private String encodedSSLCertPEM;
    /**
     * Kept as given. Nothing here verifies it against the chain.
     */
    private String signature;
    /**
     * Primitive int, so an unset version reads as 0.
     */
    private int version;

    public String getEncodedSSLCertPEM() {
        return encodedSSLCertPEM;
    }

    public void setEncodedSSLCertPEM(String encodedSSLCertPEM) {
        this.encodedSSLCertPEM = encodedSSLCertPEM;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
