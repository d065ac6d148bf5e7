/*
 * Holds one mutable string field for the nonce, which is null until set and returned unchanged.
 */
package com.soldevia.rdm.security.models;

/** Command data of a key rotation that needs an attestation first. */
public class KeyRotationWithSafetyNet {
    private String safetyNetNonce;

    public String getSafetyNetNonce() {
        return safetyNetNonce;
    }

    public void setSafetyNetNonce(String safetyNetNonce) {
        this.safetyNetNonce = safetyNetNonce;
    }
}
