/*
 * RDMException subtype for security patch update failures. It keeps its own private errorCode,
 * default "-1", set only by the (message, errorCode) constructor, and overrides getErrorCode to
 * return that field, so callers holding it as RDMException still see the given code.
 */
package com.soldevia.rdm.security.exception;

public class SecurityPatchUpdaterException extends RDMException {
    private static final long serialVersionUID = 6794341589530990749L;
    private String errorCode  = "-1";

    public SecurityPatchUpdaterException() {
        super();
    }

    public SecurityPatchUpdaterException(Exception e) {
        super(e);
    }

    public SecurityPatchUpdaterException(String message) {
        super(message);
    }

    public SecurityPatchUpdaterException(String message, Exception e) {
        super(message, e);
    }

    public SecurityPatchUpdaterException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }


    public String getErrorCode(){
        return errorCode;
    }
}
