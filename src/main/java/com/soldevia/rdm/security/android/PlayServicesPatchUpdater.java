package com.soldevia.rdm.security.android;

import com.google.android.gms.security.ProviderInstaller;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.exception.SecurityPatchUpdaterException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.spi.SecurityPatchUpdater;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.net.Socket;

public class PlayServicesPatchUpdater implements SecurityPatchUpdater {


    @Override
    public void applyPatchUpdate() throws SecurityPatchUpdaterException {


        try {


            RdmSecurityUtils.logInfo("updatePatch method called for android");
            ProviderInstaller.installIfNeeded(AppContextHolder.getContext());

        } catch (GooglePlayServicesRepairableException e) {
            // The Play services error is raised only when filterTlsProtocols on a null socket
            // returns no protocols; otherwise the failure is ignored.
            if (RdmSecurityUtils.filterTlsProtocols((Socket) null).length == 0) {


                RdmSecurityUtils.logInfo("Error Message : " + e.getMessage() + ", ErrorCode : " + e.getConnectionStatusCode());
                throw new SecurityPatchUpdaterException(e.getMessage(), String.valueOf(e.getConnectionStatusCode()));
            }

        } catch (GooglePlayServicesNotAvailableException e2) {
            if (RdmSecurityUtils.filterTlsProtocols((Socket) null).length == 0) {


                RdmSecurityUtils.logInfo("Error Message : " + e2.getMessage() + ", ErrorCode : " + e2.errorCode);
                throw new SecurityPatchUpdaterException(e2.getMessage(), String.valueOf(e2.errorCode));
            }
        } catch (RDMException e3) {
            // RDMException is only logged and never passed to the caller.
            RdmSecurityUtils.logInfo("Exception during ProviderInstaller" + e3.getMessage());
        }
    }
}
