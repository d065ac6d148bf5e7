/*
 * Carries one background step's outcome as a mutable pair: the code reads 0 and the message null
 * until their setters are called.
 */
package co.pelnofen.asix_gms.rdservice.model;

/** The outcome of a background step: a code (0 by default) and a text or XML message. */
public class CaptureResult {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
