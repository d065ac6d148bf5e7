/*
 * Drives telemetry for one tenant through a TelemetryService bound to it. sendTelemetry first
 * decides whether to report and posts the request. It then purges the events the server
 * acknowledged, sorts and runs device commands before host commands, and updates the blocked-key
 * state. rotateKeysFromTelemetry posts the same kind of request but acts only on rotation and
 * whitelist commands, and returns the rotation result. Both paths verify a command's signature
 * before it runs, and the suspension store and telemetry client are shared by every call on the
 * object.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.android.SafetyNetChecker;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.settings.SettingsCrypto;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.core.spi.RdmDatabase;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.exception.SafetyNetCheckException;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationResponse;
import com.soldevia.rdm.security.models.KeyRotationWithSafetyNet;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.soldevia.rdm.security.models.TelemetryRequestParams;
import com.soldevia.rdm.security.models.TelemetryResponse;
import com.soldevia.rdm.security.spi.KeyRotationManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs the telemetry exchange for one tenant, executes the signed commands the server returns, and
 * serves key-rotation requests that arrive through telemetry. Call setEnvironment before any other
 * method, because the environment is passed to every client and property lookup.
 */
public class TelemetryServiceImpl {

    /**
     * Null until setEnvironment. Each public path copies it into the telemetry client at its
     * start, so a later change is picked up on the next call.
     */
    private ServerEnvironment environment;
    // Commands handled when rotating keys from telemetry.
    private List<String> knownCommands = Arrays.asList("_RDM_RotateKey",
            "_RDM_RotateKeyWithSafetyNetCheck", "_RDM_WhitelistCallerApps");
    private final String tenantId;
    /**
     * Final and created once, so the read timeout and environment set on it carry over between
     * calls.
     */
    private final TelemetryService telemetryClient;
    /**
     * Read in sendTelemetry to decide whether a suspended device must report. executeCommands
     * clears the suspension when a device pass sees no suspension command.
     */
    private SuspendedDeviceStore suspensionStore;

    /**
     * The telemetry client and suspension store are bound to this tenant for the life of the
     * object.
     */
    protected TelemetryServiceImpl(String tenantId) throws RDMException {
        this.tenantId = tenantId;
        // The tenant id doubles as the telemetry client's context directory, so the client's
        // device-code lookups and stored-event reads are keyed by it.
        this.telemetryClient = new TelemetryService(tenantId);
        suspensionStore = new SuspendedDeviceStore();
    }

    /**
     * Rotates only when the command's device code equals the stored device key id; otherwise
     * returns null, which rotateKeysFromTelemetry hands back unchanged. Any Throwable is rethrown
     * as RDMException carrying only its message.
     */
    private KeyRotationResponse rotateKeyThroughRegistration(CommandDetails commandDetails,
            String deviceKeyId, String serialNumber,
            String hostId, String registrationVersion,
            SafetyNetCheckResponse safetyNetCheckResponse,
            String urlSuffix) throws RDMException {

        RdmSecurityUtils.logInfo("Rotate Key Command Executor for Registration - Started.");

        try {

            // A null deviceKeyId throws NullPointerException here, and the catch below turns it
            // into an RDMException.
            if (deviceKeyId.equals(commandDetails.getDeviceCode())) {

                // A fresh manager is built for each rotation and receives the environment before
                // its first key call.
                KeyRotationManager keyRotation = new KeyRotationManagerImpl(tenantId);
                keyRotation.setKeyServerEnvironment(environment);

                // The existing key for this suffix is deleted before rotateKeys is called, so a
                // failure after this point comes after the delete has already been issued.
                keyRotation.deleteKey(urlSuffix);
                // The registration version doubles as the alias for the new key.
                keyRotation.setKeyAlias(registrationVersion);

                KeyRotationRequestParams keyRotationRequestParams = new KeyRotationRequestParams();
                keyRotationRequestParams.setModelId(commandDetails.getModelId());
                keyRotationRequestParams.setSerialNo(serialNumber);
                keyRotationRequestParams.setHostId(hostId);
                keyRotationRequestParams.setRdServiceVersion(registrationVersion);

                // Only the safety-net command variant passes a response; for the others these
                // request fields stay unset.
                if (safetyNetCheckResponse != null) {
                    // The JWS result, error code and message are copied as they are. An error
                    // response therefore sends its code and message with no JWS result.
                    keyRotationRequestParams.setSafetyNetResponse(safetyNetCheckResponse.getJwsResult());
                    keyRotationRequestParams.setSafetyNetErrorCode(safetyNetCheckResponse.getErrorCode());
                    keyRotationRequestParams.setSafetyNetErrorMessage(safetyNetCheckResponse
                            .getErrorMessage());
                }

                // The reply is returned exactly as rotateKeys produced it, and its contents are
                // not checked here.
                KeyRotationResponse keyRotationResponse = keyRotation
                        .rotateKeys(keyRotationRequestParams);

                // Logged only when rotateKeys returns without throwing.
                RdmSecurityUtils.logInfo("Completed Key Rotation thru Registration.");
                return keyRotationResponse;

            } else {
                return null;
            }
        } catch (Throwable t) {
            RdmSecurityUtils.logInfo("Error Executing Command thru Registration:" + t.getMessage());
            throw new RDMException(t.getMessage());
        }
    }

    /**
     * Unknown JSON properties are ignored so that extra fields in command data do not fail
     * parsing. Every Jackson error is wrapped in a plain Exception, which checkSafetyNet maps to
     * SAFETY_NET_UNKNOWN_ERROR.
     */
    private KeyRotationWithSafetyNet parseKeyRotationWithSafetyNet(String json) throws Exception {

        ObjectMapper mapper = null;
        KeyRotationWithSafetyNet data = null;

        try {
            // A new mapper is made on each call, so no parsing settings are shared with other
            // methods.
            mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            data = mapper.readValue(json, KeyRotationWithSafetyNet.class);

        } catch (JsonParseException e) {
            throw new Exception(e);
        } catch (JsonMappingException e) {
            throw new Exception(e);
        } catch (IOException e) {
            throw new Exception(e);
        }

        // A JSON literal null yields null here. checkSafetyNet then throws NullPointerException
        // when it reads the nonce, and its general handler reports that as
        // SAFETY_NET_UNKNOWN_ERROR.
        return data;
    }

    /*
    Here we will check for safetyNet & nonce
     */
    private SafetyNetCheckResponse checkSafetyNet(final CommandDetails commandDetails,
            String serialNo, SafetyNetCheckResponse registeredSafetyNetResponse) {

        // Never throws. Each failure becomes a response holding an error code and message, so the
        // rotation request is still sent and carries the error fields instead of a JWS result.
        SafetyNetChecker safetyChecker = new SafetyNetChecker();
        // Filled in only on the error paths; the successful paths return another response object.
        SafetyNetCheckResponse response = new SafetyNetCheckResponse();
        try {
            String commandData = commandDetails.getCommandData();
            String encSessionKey = commandDetails.getEncSessionKey();
            String timestamp = commandDetails.getTimestamp();
            // Starts empty so that a command with no data still reaches the parser.
            String decryptedJSON = "";

            // With no command data, decryptedJSON stays empty and parsing it fails, so the result
            // is SAFETY_NET_UNKNOWN_ERROR.
            if (RdmSecurityUtils.trimmedLength(commandData) != 0) {
                SettingsCrypto settingsCrypto = new SettingsCrypto();
                // Decryption takes the command's session key and timestamp together with this
                // tenant and serial number.
                decryptedJSON = settingsCrypto
                        .decryptWithTimestamp(commandData, encSessionKey, timestamp, tenantId,
                                serialNo);
            }

            // A missing nonce is not an error at this point; it falls to the else branch and is
            // passed as it is to the SafetyNet checker.
            final String safetyNetNonce = parseKeyRotationWithSafetyNet(decryptedJSON)
                    .getSafetyNetNonce();

            /*
            Reuse the registration SafetyNet result when the command carries the same nonce
            that was used during registration.
             */
            if (RdmSecurityUtils.trimmedLength(safetyNetNonce) != 0 &&
                    registeredSafetyNetResponse != null &&
                    RdmSecurityUtils
                            .trimmedLength(DeviceRegistrationHelper.getSafetyNetNonce()) != 0 &&
                    safetyNetNonce
                            .equalsIgnoreCase(DeviceRegistrationHelper.getSafetyNetNonce())) {
                // For example, a command nonce "AbC" matches a registration nonce "abc" because
                // case is ignored, so the earlier result is returned without a new check.
                return registeredSafetyNetResponse;
            } else {

                // A failed key lookup surfaces as RDMDBException and is reported as
                // SAFETY_NET_API_KEY_NOT_FOUND.
                String apiKey = SettingsStore.loadSetting(tenantId, "SAFETY_NET_API_KEY");

                // The checker's result is returned directly. If the checker throws
                // SafetyNetCheckException, the first handler below maps it.
                return safetyChecker.checkSafetyNet(apiKey, safetyNetNonce);
            }

        } catch (SafetyNetCheckException safetyNetCheckError) {
            // The exception's own code and message are copied, unlike the RDMDBException case,
            // which uses a fixed code and message.
            response.setErrorCode(Integer.valueOf(safetyNetCheckError.getErrorCode()));
            response.setErrorMessage(safetyNetCheckError.getMessage());
            return response;
        } catch (RDMDBException rdmDbError) {
            RdmSecurityUtils.logError("Unable to get safetyNet API key", rdmDbError);
            SafetyNetError apiKeyError = SafetyNetError.SAFETY_NET_API_KEY_NOT_FOUND;
            response.setErrorCode(apiKeyError.getCode());
            response.setErrorMessage(apiKeyError.getMessage());
            return response;
        } catch (RDMException rdmError) {
            response.setErrorCode(Integer.valueOf(rdmError.getErrorCode()));
            response.setErrorMessage(rdmError.getMessage());
            return response;
        } catch (Exception error) {
            RdmSecurityUtils.logError("Unable to get safetyNet nonce", error);
            SafetyNetError unknownError = SafetyNetError.SAFETY_NET_UNKNOWN_ERROR;
            response.setErrorCode(unknownError.getCode());
            // Here the code is fixed, but the message is the caught exception's own text.
            response.setErrorMessage(error.getMessage());
            return response;
        }
    }

    //Method to execute the commands received from the server.
    private void executeCommands(CommandDetails[] commandDetails,
            String serialNo, String hostId, String rdServiceVersion,
            boolean isDeviceCommand, boolean checkUnSuspension, int readTimeout,
            String urlSuffix) throws RDMException {

        // A command runs only if its signature is non-empty and verifies: device commands with the
        // model, host commands without. Commands that fail these checks, or that have no executor,
        // are skipped, and the rest still run.
        RdmSecurityUtils
                .logInfo("No of commands received:" + RdmSecurityUtils.arrayLength(commandDetails)
                        + ", isDeviceCommand:" + isDeviceCommand);
        // Set only when an _RDM_InformSuspension command actually ran. One skipped for a bad
        // signature or a missing executor does not count.
        boolean foundSuspensionCommand = false;

        for (CommandDetails commandDetail : commandDetails) {
            // Looked up again for every command, so each verification uses the currently stored
            // device code.
            String deviceKeyId = telemetryClient.getDeviceKeyId(tenantId, serialNo);

            if (RdmSecurityUtils.trimmedLength(commandDetail.getSignature()) == 0) {
                RdmSecurityUtils
                        .logInfo("No signature available to verify, "
                                + "cannot continue to execute the command.");
                continue;
            }

            // For example, with isDeviceCommand true, a command signed for device code D1 and
            // model M verifies only when the stored key id is D1 and the command reports model M.
            boolean verifyTelemetry = isDeviceCommand
                    ? telemetryClient.verifyCommandWithModel(commandDetail, deviceKeyId)
                    : telemetryClient.verifyCommandNoModel(commandDetail, deviceKeyId);

            if (!verifyTelemetry) {
                RdmSecurityUtils.logInfo("Signature is not valid, "
                        + "cannot continue to execute the command.");
                continue;
            }

            RdmSecurityUtils.logInfo("Signature is valid. Proceeding with command execution.");
            final String command = commandDetail.getCommand();
            RdmSecurityUtils.logInfo("command type:" + command);
            // A null result means there is no executor for this type, and the command is skipped
            // below.
            CommandExecutor commandExecutor = ComponentFactory.createCommandExecutor(command);

            if (commandExecutor == null) {
                RdmSecurityUtils.logInfo("Command Executor Not found. comType : comType");
                continue;
            }

            // The executor gets only the command and the arguments below, so the environment,
            // version and serial number are attached to the command first.
            commandDetail.setEnvironment(environment);
            commandDetail.setRdServiceVersion(rdServiceVersion);
            commandDetail.setSerialNo(serialNo);

            // An exception from an executor propagates, so the later commands in the array and the
            // unsuspension check are never reached.
            commandExecutor.executeCommand(commandDetail, tenantId, serialNo,
                    hostId, readTimeout, urlSuffix);

            RdmSecurityUtils.logInfo("Completed execution of command:" + command);

            // The name is matched exactly and case-sensitively.
            if (commandDetail.getCommand().equals("_RDM_InformSuspension")) {
                RdmSecurityUtils.logInfo("Device suspension command received");
                foundSuspensionCommand = true;
            }
        }

        // Only a device-command pass can unsuspend. An empty device command list also unsuspends,
        // because no _RDM_InformSuspension was seen.
        if (checkUnSuspension && isDeviceCommand && !foundSuspensionCommand) {
            // For example, a suspended device whose only device command is a whitelist command is
            // unsuspended after this pass. One that receives _RDM_InformSuspension stays
            // suspended.
            RdmSecurityUtils.logInfo("Device is activated back from suspension");
            suspensionStore.unsuspendDevice(tenantId, serialNo);
        }
    }

    //Method to purge the event Ids locally stored, which are also
    // received from the telemetry response.
    private void purgeDeviceEvents(String[] eventIds) {

        // A null or empty id list does nothing.
        if (RdmSecurityUtils.arrayLength(eventIds) == 0) {
            RdmSecurityUtils.logInfo("No Event Ids received.");
            return;
        }

        // One non-numeric id throws NumberFormatException before the database call, so nothing
        // from that batch is purged. The error is only logged.
        try {
            RdmDatabase dbHandler = ComponentFactory.getDbHandler();
            // For example, ids "4" and "9" become {4, 9}. A null id or "a1" throws
            // NumberFormatException, which the general handler below logs.
            int[] evtIds = new int[eventIds.length];
            int count = 0;
            for (String evtId : eventIds) {
                evtIds[count++] = Integer.valueOf(evtId);
            }
            // The whole batch is purged for this tenant in one database call.
            dbHandler.purgeDeviceEvents(tenantId, evtIds);
        } catch (RDMException error) {
            // Both handlers only log, so no exception leaves this method and the caller carries
            // on.
            RdmSecurityUtils.logError(error.getMessage(), error);
        } catch (Exception error) {
            RdmSecurityUtils.logError(error.getMessage(), error);
        }
    }

    //Method to sort commands array in ascending order of their priority.
    private CommandDetails[] sortByPriority(CommandDetails[] commandDetails) {
        // Arrays.asList is a view over the array, so sorting reorders the caller's array in place
        // and returns that same array. Priorities compare numerically: 2 sorts before 10. A null
        // array throws NullPointerException.
        List<CommandDetails> cmdDtlsList = Arrays.asList(commandDetails);
        // The anonymous comparator delegates to compareByPriority, so changing the order means
        // changing that one method.
        Collections.sort(cmdDtlsList, new Comparator<CommandDetails>() {
            protected int compareByPriority(CommandDetails one, CommandDetails two) {
                // A null or non-numeric priority throws NumberFormatException, which escapes the
                // sort and reaches the caller.
                Integer priorityOfOne = Integer.valueOf(one.getPriority());
                Integer priorityOfTwo = Integer.valueOf(two.getPriority());
                // For example, priorities "10", "2" and "5" sort as 2, 5, 10. Collections.sort is
                // stable, so commands with equal priorities keep their received order.
                return priorityOfOne.compareTo(priorityOfTwo);
            }

            @Override
            public int compare(CommandDetails one, CommandDetails two) {
                return compareByPriority(one, two);
            }
        });
        return commandDetails;
    }

    //Method to receive the telemetry response, only when the device request for a key rotation.
    protected KeyRotationResponse rotateKeysFromTelemetry(String serialNumber, String hostId,
            String deviceCode, String rdServiceVersion, String urlSuffix,
            SafetyNetCheckResponse safetyNetCheckResponse) throws RDMException {

        // Scans the commands in priority order. Whitelist commands run and scanning continues. The
        // first rotate command ends the scan: it returns the rotation result, or null if its
        // signature is missing or invalid. Returns null when no rotate command is present.
        telemetryClient.setEnvironment(environment);
        // Looked up with the current environment on every call.
        String tenantKeyID = RdmSecurityUtils.getProperty("tenant.public.key.id",
                environment);

        TelemetryRequestParams parameters = telemetryClient
                .buildBatchTelemetryRequest(serialNumber, hostId, tenantKeyID, deviceCode,
                        rdServiceVersion, urlSuffix);

        String telemetryURL = RdmSecurityUtils
                .getProperty("rdm.telemetry.url", environment);

        // No read timeout is set on this path, so any timeout left on the shared client by an
        // earlier sendTelemetry on this object still applies.
        TelemetryResponse response = telemetryClient
                .sendTelemetry(telemetryURL, parameters, serialNumber);

        // A server error code aborts before any command is looked at.
        if (response.getErrorCode() != null) {
            RdmSecurityUtils.logInfo("Error Code::" + response.getErrorCode());
            // Only the message is carried in the exception; the error code is logged but not
            // passed on.
            throw new RDMException(response.getErrorMessage());
        }

        // The device commands are sorted in place, so the response's own array also ends up in
        // priority order.
        CommandDetails[] commands = sortByPriority(response.getDeviceCommands());
        RdmSecurityUtils.logInfo("No of commands received:" + RdmSecurityUtils.arrayLength(commands));

        for (CommandDetails command : commands) {
            String commandType = command.getCommand();

            RdmSecurityUtils.logInfo("Command Type:" + commandType);
            // Command types outside the known list, such as _RDM_InformSuspension, are passed over
            // without a signature check or execution.
            if (knownCommands.contains(commandType)) {

                // Runs through the general executor path with model-based verification, no
                // unsuspension check and a read timeout of 0.
                if (commandType.equals("_RDM_WhitelistCallerApps")) {
                    // For example, a whitelist command at priority 1 and a rotate command at
                    // priority 3 make the whitelist run first; the rotation then returns.
                    executeCommands(new CommandDetails[] {command},
                            serialNumber, hostId, rdServiceVersion,
                            true, false, 0, urlSuffix);

                    continue;
                }

                // The stored device key id both feeds signature verification and must equal the
                // command's device code for the rotation to run.
                String deviceKeyId = telemetryClient
                        .getDeviceKeyId(tenantId, serialNumber);

                if (RdmSecurityUtils.trimmedLength(command.getSignature()) == 0) {
                    RdmSecurityUtils
                            .logInfo("No signature available to verify, "
                                    + "cannot continue to execute the command.");
                    // Ends the whole scan, so any whitelist command later in priority order is not
                    // run.
                    return null;
                }

                if (telemetryClient.verifyCommandWithModel(command, deviceKeyId)) {
                    RdmSecurityUtils
                            .logInfo("Signature is valid. Proceeding with command execution.");

                    // A SafetyNet check is made only for _RDM_RotateKeyWithSafetyNetCheck; plain
                    // rotation sends no SafetyNet fields.
                    return rotateKeyThroughRegistration(command, deviceKeyId, serialNumber, hostId,
                            rdServiceVersion,
                            commandType.equals("_RDM_RotateKeyWithSafetyNetCheck") ? checkSafetyNet(
                                    command, serialNumber, safetyNetCheckResponse) : null,
                            urlSuffix);
                } else {
                    RdmSecurityUtils
                            .logInfo("Signature is not valid, "
                                    + "cannot continue to execute the command.");
                    return null;
                }
            }
        }

        // Also reached when the command list is empty.
        return null;
    }

    public void setEnvironment(ServerEnvironment environment) {
        // Affects only later calls, because each send or rotation pushes the value to the
        // telemetry client when it starts.
        this.environment = environment;
    }

    //Method to send the telemetry request.
    protected void sendTelemetry(String rdServiceVersion, String deviceCode, String hostId,
            String serialNumber, String urlSuffix) throws RDMException {

        // Telemetry is sent if any one condition below holds. A failure in the allowance or
        // suspension check is only logged and counts as false.
        telemetryClient.setEnvironment(environment);
        RdmDatabase dbHandler = ComponentFactory.getDbHandler();

        boolean allowTelemetry = false, isDeviceSuspended = false;

        try {
            allowTelemetry = dbHandler
                    .allowedToSendTelemetryRequest(tenantId, rdServiceVersion, deviceCode, hostId,
                            environment);
        } catch (RDMDBException e) {
            RdmSecurityUtils.logError("Error in TelemetryServiceImpl allowed to send request : ", e);
        }
        try {
            isDeviceSuspended = suspensionStore.isDeviceSuspended(tenantId, rdServiceVersion);
        } catch (RDMException e) {
            RdmSecurityUtils.logError("Error while checking device suspension", e);
        }

        RdmSecurityUtils.logInfo("Allow Telemetry Call :" + allowTelemetry);
        RdmSecurityUtils.logInfo("isDeviceSuspended : " + isDeviceSuspended);

        // A setup that is not unified always reports. For example, with no database allowance, no
        // suspension, a unified certificate and continuous telemetry off, nothing is sent, nothing
        // is purged and no command runs.
        boolean uidaiUnified = RdmSecurityUtils.isUidaiCertificateUnified(tenantId);
        boolean isContinuousTelemetryEnabled = RdmSecurityUtils
                .isTelemetryKeyEnabled(tenantId, rdServiceVersion);

        RdmSecurityUtils.logInfo("isContinuousTelemetryEnabled :" + isContinuousTelemetryEnabled);

        // A suspended device always reports, even when the database does not allow the request, so
        // that an unsuspension can be detected.
        if (allowTelemetry || isDeviceSuspended || !uidaiUnified || isContinuousTelemetryEnabled) {
            String tenantKeyID = RdmSecurityUtils.getProperty("tenant.public.key.id",
                    environment);

            TelemetryRequestParams params = telemetryClient
                    .buildTelemetryRequest(rdServiceVersion, deviceCode, tenantKeyID, hostId,
                            serialNumber, urlSuffix);

            String telemetryURL = RdmSecurityUtils
                    .getProperty("rdm.telemetry.url", environment);
            // The tenant's read timeout is stored on the shared client through setRetryCount,
            // which sets the read timeout. A value of zero or less keeps the client's default.
            int readTimeOut = RdmSecurityUtils.getReadTimeout(tenantId, rdServiceVersion);
            telemetryClient.setRetryCount(readTimeOut);
            TelemetryResponse response = telemetryClient
                    .sendTelemetry(telemetryURL, params, rdServiceVersion);
            if (response.getErrorCode() != null) {
                RdmSecurityUtils.logInfo("Error Code::" + response.getErrorCode());
                // An error reply throws before the purge, so the events stay stored and are read
                // into the next request again.
                throw new RDMException(response.getErrorMessage());
            }

            // Purging happens before commands run, and its failures are only logged, so a failing
            // command cannot stop acknowledged events from being removed.
            purgeDeviceEvents(response.getReceivedEventIds());

            // Host commands are sorted separately, so priorities order commands only within their
            // own list.
            CommandDetails[] deviceCommands = sortByPriority(response.getDeviceCommands());
            CommandDetails[] hostCommands = sortByPriority(response.getHostCommands());

            // Device commands run before host commands. Only this device pass can clear a
            // suspension.
            executeCommands(deviceCommands,
                    rdServiceVersion, deviceCode, serialNumber,
                    true, isDeviceSuspended, readTimeOut, urlSuffix);
            // An exception from either pass stops the method here, which skips the access-time
            // update and the blocked-key handling below.
            executeCommands(hostCommands, rdServiceVersion, deviceCode, serialNumber,
                    false, isDeviceSuspended, readTimeOut, urlSuffix);
            // A failure to record the access time is logged and does not stop the blocked-command
            // handling below.
            try {
                dbHandler.updateLastAccessTime(tenantId, rdServiceVersion);
            } catch (RDMDBException e) {
                RdmSecurityUtils.logInfo("Error in TelemetryServiceImpl update last access time : "
                        + e);
            }
            // The blocked flags come from the already executed command arrays, and the three calls
            // below use the same flags in this order.
            boolean blockDeviceKey = RdmSecurityUtils.hasBlockedCommand(deviceCommands, true);
            boolean blockHostKey = RdmSecurityUtils.hasBlockedCommand(hostCommands, false);

            RdmSecurityUtils
                    .updateTelemetryKeys(rdServiceVersion, tenantId, blockDeviceKey, blockHostKey);
            RdmSecurityUtils.checkBlockedCommands(deviceCommands, hostCommands,
                    blockDeviceKey, blockHostKey);
            RdmSecurityUtils.clearTelemetryKeys(tenantId, rdServiceVersion,
                    blockDeviceKey, blockHostKey);

        }
    }
}
