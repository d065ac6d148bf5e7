/*
 * Forwards the command data to the app unchanged, without decrypting it, under the
 * INFORM_DEVICE_REMOVAL_MESSAGE extra. Nothing is stored on the device.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.core.models.CommandDetails;

/** _RDM_InformDeviceRemoval: tells the app that the device was removed. */
public class InformDeviceRemovalCommandExecutor extends DeviceCommandExecutor {
    @Override
    protected void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) {
        broadcast("INFORM_DEVICE_REMOVAL_INTENT", "INFORM_DEVICE_REMOVAL_MESSAGE", commandDetails.getCommandData());
    }
}
