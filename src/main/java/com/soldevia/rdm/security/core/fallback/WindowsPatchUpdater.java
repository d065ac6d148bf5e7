/*
 * Fulfils the SecurityPatchUpdater contract on Windows without applying anything: applyPatchUpdate
 * writes one info line and returns normally, never throwing SecurityPatchUpdaterException.
 */
package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.exception.SecurityPatchUpdaterException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.spi.SecurityPatchUpdater;

/**
 * Patch updater for windows; it only logs the call.
 *
 */

public class WindowsPatchUpdater implements SecurityPatchUpdater {

	@Override
	public void applyPatchUpdate() throws SecurityPatchUpdaterException {
		RdmSecurityUtils.logInfo("updatePatch method called for windows");
	}

}
