/*
 * Holds either a result string or an error code and message. The class does not enforce that only
 * one side is set.
 */
package com.soldevia.rdm.security.models;

/** Outcome of a SafetyNet attestation: the JWS, or an error code and message. */
public class SafetyNetCheckResponse {
    private String jwsResult;
    /**
     * Boxed Integer, so a missing code is null rather than 0.
     */
    private Integer errorCode;
    private String errorMessage;

    public String getJwsResult() {
        return jwsResult;
    }

    public void setJwsResult(String jwsResult) {
        this.jwsResult = jwsResult;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
