/*
 * RDMException subtype for SafetyNet check failures. It keeps its own private errorCode, default
 * "-1", set only by the (message, errorCode) constructor; its getErrorCode override returns that
 * field, so the code is seen even through an RDMException reference.
 */
package com.soldevia.rdm.security.exception;

public class SafetyNetCheckException extends RDMException{

    private static final long serialVersionUID = -4687860499779817439L;
    private String errorCode  = "-1";

    public SafetyNetCheckException() {
        super();
    }

    public SafetyNetCheckException(Exception e) {
        super(e);
    }

    public SafetyNetCheckException(String message) {
        super(message);
    }

    public SafetyNetCheckException(String message, Exception e) {
        super(message, e);
    }

    public SafetyNetCheckException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }


    public String getErrorCode(){
        return errorCode;
    }

}
