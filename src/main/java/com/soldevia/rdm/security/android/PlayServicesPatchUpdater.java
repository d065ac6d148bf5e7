/*
 * Asks Google Play services' ProviderInstaller to update the platform security provider, using the
 * context held by AppContextHolder. When Play services is repairable or not available, the error
 * is raised as SecurityPatchUpdaterException only if filterTlsProtocols(null) returns an empty
 * array. Otherwise the failure is swallowed and the method returns normally. An RDMException from
 * the try block is logged and not rethrown.
 */
package com.soldevia.rdm.security.android;

import com.google.android.gms.security.ProviderInstaller;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.exception.SecurityPatchUpdaterException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.spi.SecurityPatchUpdater;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;


public class PlayServicesPatchUpdater implements SecurityPatchUpdater {


    @Override
    public void applyPatchUpdate() throws SecurityPatchUpdaterException {


        try {


            RdmSecurityUtils.logInfo("updatePatch method called for android");
            // installIfNeeded works synchronously and returns once the provider is up to date.
            ProviderInstaller.installIfNeeded(AppContextHolder.getContext());

        } catch (GooglePlayServicesRepairableException e) {
            // The connection status code becomes the string error code of the thrown exception.
            if (RdmSecurityUtils.filterTlsProtocols(null).length == 0) {


                RdmSecurityUtils.logInfo("Error Message : " + e.getMessage() + ", ErrorCode : " + e.getConnectionStatusCode());
                throw new SecurityPatchUpdaterException(e.getMessage(), String.valueOf(e.getConnectionStatusCode()));
            }

        } catch (GooglePlayServicesNotAvailableException e) {
            if (RdmSecurityUtils.filterTlsProtocols(null).length == 0) {


                // Here the code comes from the exception's public errorCode field, not from a
                // status getter.
                RdmSecurityUtils.logInfo("Error Message : " + e.getMessage() + ", ErrorCode : " + e.errorCode);
                throw new SecurityPatchUpdaterException(e.getMessage(), String.valueOf(e.errorCode));
            }
        } catch (RDMException e) {
            RdmSecurityUtils.logInfo("Exception during ProviderInstaller" + e.getMessage());
        }
    }
}
