/*
 * Records the suspension through SuspendedDeviceStore, then forwards the raw command data to the
 * app.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.SuspendedDeviceStore;

/** _RDM_InformSuspension: marks the device suspended and tells the app. */
public class InformSuspensionCommandExecutor extends DeviceCommandExecutor {
    @Override
    protected void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) throws Exception {
        new SuspendedDeviceStore().suspendDevice(contextDir, serialNo);
        // The suspension is stored first, so if suspendDevice throws, no broadcast is sent.
        broadcast("INFORM_SUSPENSION_INTENT", "INFORM_SUSPENSION_MESSAGE", commandDetails.getCommandData());
    }
}
