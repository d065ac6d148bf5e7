/*
 * Contract for applying a security patch update, which reports failure through
 * SecurityPatchUpdaterException.
 */
package com.soldevia.rdm.security.spi;

import com.soldevia.rdm.security.exception.SecurityPatchUpdaterException;

public interface SecurityPatchUpdater {
    void applyPatchUpdate() throws SecurityPatchUpdaterException;
}
