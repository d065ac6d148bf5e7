/*
 * Template for the device commands. The final executeCommand wraps each subclass's run between a
 * log line and the publishing of a CommandCompletedEventDetail keyed by the command id. The static
 * helpers supply what several subclasses share: a local broadcast to the app, decryption of the
 * command payload, and key rotation with an optional attestation.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.settings.SettingsCrypto;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.CommandEventPublisher;
import com.soldevia.rdm.security.impl.DeviceCodeManager;
import com.soldevia.rdm.security.impl.KeyRotationManagerImpl;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationResponse;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.soldevia.rdm.security.spi.KeyRotationManager;

/**
 * The common course of a device command: it runs, and its completion (with the error, if it failed)
 * is recorded as an event for the server, as the other executors do.
 */
public abstract class DeviceCommandExecutor implements CommandExecutor {

    /**
     * The arguments are (command, settings directory, serial number, host id, read timeout, the
     * RD service id), as TelemetryServiceImpl.executeCommands passes them.
     */
    @Override
    public final void executeCommand(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            int readTimeout, String rdServiceId) {
        RdmSecurityUtils.logInfo(getClass().getSimpleName() + " called");
        // The detail starts with only the command id. An error message is added only when run
        // throws, so the message stays unset when run returns normally.
        CommandCompletedEventDetail commandCompletedEventDetail = new CommandCompletedEventDetail();
        commandCompletedEventDetail.setCommandId(commandDetails.getCommandId());
        try {
            run(commandDetails, contextDir, serialNo, hostId, rdServiceId);
        } catch (Throwable e) {
            RdmSecurityUtils.logInfo("Error Executing Command:" + e.getMessage());
            commandCompletedEventDetail.setErrorMessage(e.getMessage());
        }
        // Published after the try on both paths, so each command is reported once. An exception
        // thrown here is not caught and leaves executeCommand.
        new CommandEventPublisher().publishCommandCompleted(contextDir, commandDetails, commandCompletedEventDetail);
    }

    /**
     * Subclasses do the command's work here. Anything they throw is recorded by executeCommand
     * rather than propagated to its caller.
     */
    protected abstract void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) throws Exception;

    /** Tells the app, through a local broadcast with one text extra. */
    protected static void broadcast(String action, String extra, String value) {
        // The intent names no component, so every receiver registered locally for this action gets
        // it, within this app's process only.
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        // Uses getApplication rather than getContext, so no RDMException can arise here when init
        // has not run.
        LocalBroadcastManager.getInstance(AppContextHolder.getApplication()).sendBroadcast(intent);
    }

    /** The command data, which the server encrypted for this device's key. */
    protected static String decryptCommandData(CommandDetails commandDetails, String contextDir, String serialNo)
            throws RDMException {
        // Passes the ciphertext together with the command's encrypted session key and timestamp. A
        // failure surfaces as RDMException to the calling run.
        return new SettingsCrypto().decryptWithTimestamp(commandDetails.getCommandData(),
                commandDetails.getEncSessionKey(), commandDetails.getTimestamp(), contextDir, serialNo);
    }

    /** Rotates the device key, for a command meant for this device's code only. */
    protected static void rotateKey(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId, SafetyNetCheckResponse safetyNetCheckResponse) throws RDMException {
        // Checked before anything is deleted, so a command carrying another device code leaves the
        // current key untouched.
        if (!new DeviceCodeManager(contextDir).getDeviceCode(serialNo).equals(commandDetails.getDeviceCode())) {
            throw new RDMException("The command is not for this device");
        }
        KeyRotationManager keyRotation = new KeyRotationManagerImpl(contextDir);
        keyRotation.setKeyServerEnvironment(commandDetails.getEnvironment());
        // The old key is deleted under rdServiceId, while the new alias comes from the command's
        // RD service version. The environment and the alias are both set before rotateKeys is
        // called.
        keyRotation.deleteKey(rdServiceId);
        keyRotation.setKeyAlias(commandDetails.getRdServiceVersion());

        KeyRotationRequestParams params = new KeyRotationRequestParams();
        params.setModelId(commandDetails.getModelId());
        params.setSerialNo(serialNo);
        params.setHostId(hostId);
        params.setRdServiceVersion(commandDetails.getRdServiceVersion());
        // The three attestation fields are filled only when an attestation is passed.
        // RotateKeyCommandExecutor passes null, so its request carries none of them.
        if (safetyNetCheckResponse != null) {
            params.setSafetyNetResponse(safetyNetCheckResponse.getJwsResult());
            params.setSafetyNetErrorCode(safetyNetCheckResponse.getErrorCode());
            params.setSafetyNetErrorMessage(safetyNetCheckResponse.getErrorMessage());
        }
        KeyRotationResponse response = keyRotation.rotateKeys(params);
        // Only the status is logged; a response that reports a failed rotation does not throw
        // here.
        RdmSecurityUtils.logInfo("Key rotation status:" + response.getStatus());
    }
}
