/*
 * Names one native library and the list of hash strings it may match.
 */
package com.soldevia.rdm.security.models;

import java.util.List;

/** A native library and its accepted hashes. */
public class LibraryInfo {
    private String libraryName;
    /**
     * The getter returns the same list instance that was set. A null list and an empty list are
     * each kept as given.
     */
    private List<String> libraryHashes;

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public List<String> getLibraryHashes() {
        return libraryHashes;
    }

    public void setLibraryHashes(List<String> libraryHashes) {
        this.libraryHashes = libraryHashes;
    }
}
