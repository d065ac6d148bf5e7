/*
 * Holds two strings that the constructor fixes. There are no setters and the fields are final, so
 * an instance never changes after it is built.
 */
package com.soldevia.rdm.security.models;

/** Data encrypted under a session key, with that key encrypted for the server. */
public class DataHolder {
    private final String encData;
    private final String encSessionKey;

    /**
     * Stores both arguments without null checks.
     */
    public DataHolder(String encData, String encSessionKey) {
        this.encData = encData;
        this.encSessionKey = encSessionKey;
    }

    public String getEncData() {
        return encData;
    }

    public String getEncSessionKey() {
        return encSessionKey;
    }
}
