/*
 * Groups the inputs of the code-signature check in a mutable bean. Every field is stored and
 * returned as given, with no copying or validation.
 */
package com.soldevia.rdm.security.models;

import java.util.Set;

/** What the code-signature check verifies against: a base64 BKS trust store and the native libraries' hashes. */
public class CodeSignatureVerifierParams {
    /**
     * The getter returns the same set instance that was passed in, so a caller's later changes to
     * it show through here. It is null until set.
     */
    private Set<LibraryInfo> libraryInfos;
    private String trustStore;
    /**
     * Primitive boolean, so the flag reads false until setDisableCodeSignatureVerification(true)
     * is called.
     */
    private boolean disableCodeSignatureVerification;

    public Set<LibraryInfo> getLibraryInfos() {
        return libraryInfos;
    }

    public void setLibraryInfos(Set<LibraryInfo> libraryInfos) {
        this.libraryInfos = libraryInfos;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }

    public boolean getDisableCodeSignatureVerification() {
        return disableCodeSignatureVerification;
    }

    public void setDisableCodeSignatureVerification(boolean disableCodeSignatureVerification) {
        this.disableCodeSignatureVerification = disableCodeSignatureVerification;
    }
}
