/*
 * Handles a server command that stores whitelisted caller apps. It decrypts the device code from
 * the config, decrypts the command payload with its session key and timestamp, and saves the
 * payload only when the device code matches and the payload is non-blank. A completion event
 * carrying the command id, plus an error message if any step threw, is published afterwards in
 * every case.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.android.WhitelistedCallerApps;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.settings.SettingsCrypto;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.impl.CommandEventPublisher;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * The WhitelistCallerAppsCommandExecutor contain the logic for saving of whitelisted application names in persistence.
 * <p>
 */
public class WhitelistCallerAppsCommandExecutor implements CommandExecutor {

    /**
     * Crypto helper built once per executor instance and reused for both the config decryption and
     * the payload decryption below.
     */
    private SettingsCrypto executorHelper;

    public WhitelistCallerAppsCommandExecutor() {
        this.executorHelper = new SettingsCrypto();
    }

    /**
     * This interface will receive command details which again needs to be passed down to event publisher.
     *
     * @param commandDetails Command Specific Details sent by server
     */
    @Override
    public void executeCommand(CommandDetails commandDetails, String configJson, String serverPublicKey, String cPasswordQuery, int environmentType, String certificatesJson) {

        RdmSecurityUtils.logInfo("WhitelistCallerApps command executor called");
        CommandCompletedEventDetail commandCompletedEventDetail
                = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());

        try {
            // Decrypting the config with the server public key yields the value compared against
            // the command's device code; if this throws, control jumps to the catch and nothing is
            // saved.
            String decryptOutput = executorHelper.decrypt(configJson, serverPublicKey);
            String encryptedCommandData = commandDetails.getCommandData();

            String commandData = "";
            String encSessionKey = commandDetails.getEncSessionKey();
            String timestamp = commandDetails.getTimestamp();


            // A blank payload is not decrypted, so commandData stays empty and the save below is
            // skipped, while completion is still reported with no error message.
            if (RdmSecurityUtils.trimmedLength(encryptedCommandData) != 0) {
                commandData = executorHelper.decryptWithTimestamp(encryptedCommandData, encSessionKey, timestamp, configJson, serverPublicKey);
            }


            // Both conditions must hold: a device code mismatch or an empty decrypted payload
            // leaves persistence untouched and reports completion without an error message.
            if (decryptOutput.equals(commandDetails.getDeviceCode())
                    && RdmSecurityUtils.trimmedLength(commandData) != 0) {
                WhitelistedCallerApps whitelistedCallerApps = new WhitelistedCallerApps(configJson);
                whitelistedCallerApps.saveWhitelistedCallerApps(decryptOutput, commandData);
            }

        } catch (Throwable e) {
            // Any Throwable, Errors included, is caught so the completion event below is still
            // published, with the exception message as its error.
            RdmSecurityUtils.logInfo("Error Executing WhitelistCallerApps Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }

        CommandEventPublisher commandEventPublisher = new CommandEventPublisher();
        commandEventPublisher.publishCommandCompleted(configJson, commandDetails, commandCompletedEventDetail);
    }
}
