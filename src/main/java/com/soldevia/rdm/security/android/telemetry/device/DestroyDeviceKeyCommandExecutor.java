/*
 * Runs inside DeviceCommandExecutor.executeCommand, so an exception from either step becomes the
 * error message of the published completion event.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;

/** _RDM_DestroyDeviceKey: deletes the device key and its modulus digest. */
public class DestroyDeviceKeyCommandExecutor extends DeviceCommandExecutor {
    @Override
    protected void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) throws Exception {
        // storePassword deletes the key entry of the alias
        ComponentFactory.getKeyStore().storePassword(contextDir, serialNo);
        // Runs only after storePassword returns; if that call throws, the digest is left in place.
        RdmSecurityUtils.removeModulusDigest(contextDir, serialNo);
    }
}
