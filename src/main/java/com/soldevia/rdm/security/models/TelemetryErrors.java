/*
 * Wraps one list of error strings. The getter returns the same list instance that was set, not a
 * copy.
 */
package com.soldevia.rdm.security.models;

import java.util.List;

/** Errors the server lists in a reply. */
public class TelemetryErrors {
    private List<String> errors;

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
