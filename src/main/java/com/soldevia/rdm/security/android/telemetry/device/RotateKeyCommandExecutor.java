/*
 * The plain key rotation: it calls the shared rotateKey helper with no attestation, so the request
 * carries no SafetyNet fields.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.core.models.CommandDetails;

/** _RDM_RotateKey: gives the device a new key pair and certificate. */
public class RotateKeyCommandExecutor extends DeviceCommandExecutor {
    @Override
    protected void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) throws Exception {
        rotateKey(commandDetails, contextDir, serialNo, hostId, rdServiceId, null);
    }
}
