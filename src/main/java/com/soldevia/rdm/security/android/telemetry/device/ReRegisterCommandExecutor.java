/*
 * Passes the undecrypted command data to the app as the RE_REGISTER_MESSAGE extra; no local state
 * changes.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.core.models.CommandDetails;

/** _RDM_Reregister: tells the app to register the device again. */
public class ReRegisterCommandExecutor extends DeviceCommandExecutor {
    @Override
    protected void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) {
        broadcast("RE_REGISTER_INTENT", "RE_REGISTER_MESSAGE", commandDetails.getCommandData());
    }
}
