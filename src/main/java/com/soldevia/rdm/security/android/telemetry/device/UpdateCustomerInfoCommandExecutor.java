/*
 * Decrypts the payload, parses it into an untyped Map, and stores its customerCode through
 * RdmSecurityUtils.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * _RDM_UpdateCustomerInfo: stores the customer code (from the encrypted JSON {"customerCode":..})
 * for this device's code, which requests then carry.
 */
public class UpdateCustomerInfoCommandExecutor extends DeviceCommandExecutor {
    @Override
    protected void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) throws Exception {
        // Parsing into a raw Map accepts any JSON object, so any keys besides customerCode are
        // read but never used.
        Map<?, ?> info = new ObjectMapper().readValue(decryptCommandData(commandDetails, contextDir, serialNo), Map.class);
        // The code is stored under the command's device code, not under one derived from serialNo.
        RdmSecurityUtils.setCustomerCode(contextDir, String.valueOf(info.get("customerCode")),
                commandDetails.getDeviceCode());
    }
}
