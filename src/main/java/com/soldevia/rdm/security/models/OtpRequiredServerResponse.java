/*
 * Holds two strings read back from the check. The flag is not a boolean, so callers compare its
 * text.
 */
package com.soldevia.rdm.security.models;

/** Reply of the OTP-required check: "true"/"false" as text, and a SafetyNet nonce when the server wants an attestation. */
public class OtpRequiredServerResponse {
    /**
     * A value such as "true" is matched as a string, and null means the field was never set.
     */
    private String isTokenRequired;
    private String safetyNetNonce;

    public String getIsTokenRequired() {
        return isTokenRequired;
    }

    public void setIsTokenRequired(String isTokenRequired) {
        this.isTokenRequired = isTokenRequired;
    }

    public String getSafetyNetNonce() {
        return safetyNetNonce;
    }

    public void setSafetyNetNonce(String safetyNetNonce) {
        this.safetyNetNonce = safetyNetNonce;
    }
}
