/*
 * Forwards the command data as the DEVICE_EXPIRY extra without decrypting or parsing it, so the
 * date arrives in whatever form the server sent.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.core.models.CommandDetails;

/** _RDM_RenewDeviceSubscription: tells the app the date the device's subscription expires. */
public class RenewDeviceSubscriptionCommandExecutor extends DeviceCommandExecutor {
    @Override
    protected void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) {
        broadcast("RENEW_DEVICE_SUBSCRIPTION", "DEVICE_EXPIRY", commandDetails.getCommandData());
    }
}
