/*
 * Mutable holder that a registration hands back: the server status, a list of server errors, or
 * one failure message.
 */
package co.pelnofen.asix_gms.rdservice.device.result;

import java.util.List;

/** The outcome of a registration: the server's status, its errors, or the failure's message. */
public class RegistrationResult {
    private String status;
    private List<String> errors;
    /**
     * RegistrationManager checks this before the errors, so a set message wins over the list.
     */
    private String errorMessage;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
