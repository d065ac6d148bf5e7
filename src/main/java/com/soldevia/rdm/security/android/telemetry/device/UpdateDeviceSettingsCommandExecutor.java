/*
 * For each entry of the decrypted JSON object, normalizes the value and builds a storage key from
 * the name, the serial and the command's environment. It then saves or updates that key in
 * SettingsStore.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.settings.SettingsCrypto;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.impl.SettingsStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * _RDM_UpdateDeviceSettings: stores the settings the server sends (an encrypted JSON object). The
 * sensitive ones (server key, tenant key id, authentication) hold for the environment, as
 * "name.ENV"; the others for this device, as "name.serial.ENV". Minutes become ms.
 */
public class UpdateDeviceSettingsCommandExecutor extends DeviceCommandExecutor {
    @Override
    protected void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) throws Exception {
        SettingsCrypto settingsCrypto = new SettingsCrypto();
        Map<?, ?> settings = new ObjectMapper().readValue(decryptCommandData(commandDetails, contextDir, serialNo), Map.class);
        String environment = commandDetails.getEnvironment().name();
        for (Map.Entry<?, ?> setting : settings.entrySet()) {
            // Keys and values go through String.valueOf, so JSON numbers and booleans arrive as
            // their text.
            String name = String.valueOf(setting.getKey());
            String value = settingsCrypto.normalizeSettingValue(name, String.valueOf(setting.getValue()));
            // For example, a name X with environment ENV and serial SN1 gives X.ENV if
            // isSensitiveKey(X) is true, and X.SN1.ENV otherwise.
            String key = settingsCrypto.isSensitiveKey(name) ? name + "." + environment
                    : name + "." + serialNo + "." + environment;
            // A key whose stored value trims to length zero is saved as new; any other is updated
            // in place, so a repeated command overwrites rather than adds.
            if (RdmSecurityUtils.trimmedLength(SettingsStore.loadSetting(contextDir, key)) == 0) {
                SettingsStore.saveSetting(contextDir, key, value);
            } else {
                SettingsStore.updateSetting(contextDir, key, value);
            }
        }
    }
}
