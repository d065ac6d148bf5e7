/*
 * Builds and posts the telemetry request for one context directory, and checks the server
 * signature on each returned command. A caller sets the environment and, optionally, a read
 * timeout. It then passes the result of buildTelemetryRequest to sendTelemetry and checks each
 * command with one of the two verify methods, using the device code from getDeviceKeyId. The
 * environment and timeout live in fields, so every later request and check on the same object
 * reuses them.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.TelemetryRequestParams;
import com.soldevia.rdm.security.models.TelemetryResponse;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The telemetry client of one context directory: builds the request (the device's identity and its
 * stored events), posts it, reads the commands from the reply and checks their server signatures.
 */
public class TelemetryService {
    private final String ctxDir;
    private ServerEnvironment environment;
    /**
     * Zero until set. Values of zero or less leave the client's own read timeout in place, because
     * sendTelemetry applies only positive values.
     */
    private int readTimeout;

    public TelemetryService(String ctxDir) {
        this.ctxDir = ctxDir;
    }

    public void setEnvironment(ServerEnvironment environment) {
        this.environment = environment;
    }

    /** The read timeout of the requests, in ms. */
    public void setRetryCount(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /** The request sent while a registration waits for its key-rotation command. */
    public TelemetryRequestParams buildBatchTelemetryRequest(String serialNo, String hostId, String tenantPublicKeyId,
            String modelId, String rdServiceVersion, String rdServiceId) throws RDMException {
        return buildTelemetryRequest(serialNo, hostId, tenantPublicKeyId, modelId, rdServiceVersion, rdServiceId);
    }

    public TelemetryRequestParams buildTelemetryRequest(String serialNo, String hostId, String tenantPublicKeyId,
            String modelId, String rdServiceVersion, String rdServiceId) throws RDMException {
        TelemetryRequestParams params = new TelemetryRequestParams();
        params.setSerialNo(serialNo);
        params.setHostId(hostId);
        params.setTenantPublicKeyId(tenantPublicKeyId);
        params.setModelId(modelId);
        params.setRdServiceVersion(rdServiceVersion);
        params.setRdServiceId(rdServiceId);
        // Looking up the device code can throw RDMException, which leaves the method before the
        // stored events are read.
        params.setDeviceCode(getDeviceKeyId(ctxDir, serialNo));
        params.setSdkVersion(RdmSecurityUtils.getProperty("sdk.version", environment));
        // Milliseconds since the epoch, taken when the request is built rather than when it is
        // posted.
        params.setTimestamp(System.currentTimeMillis());
        try {
            params.setDeviceEvents(ComponentFactory.getDbHandler().getAllDeviceEvents(ctxDir));
        } catch (RDMDBException e) {
            // The failure is swallowed, so the request is still returned, only without the stored
            // device events.
            RdmSecurityUtils.logError("Could not read the stored device events", e);
        }
        return params;
    }

    public TelemetryResponse sendTelemetry(String url, TelemetryRequestParams params, String serialNo) throws RDMException {
        ObjectMapper mapper = new ObjectMapper();
        // Null request fields are left out of the posted JSON. Reply fields that TelemetryResponse
        // does not declare are ignored instead of failing the parse.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ApiClient client = new ApiClient(ctxDir);
        client.setRdsId(params.getRdServiceId());
        client.setRdsVersion(params.getRdServiceVersion());
        if (readTimeout > 0) {
            client.setReadTimeout(readTimeout);
        }
        try {
            // The device code from the request is passed to the client alongside the JSON body.
            String reply = client.sendPost(url, mapper.writeValueAsString(params), "POST", environment,
                    params.getDeviceCode());
            return mapper.readValue(reply, TelemetryResponse.class);
        } catch (IOException e) {
            // JSON write and read errors are IOExceptions too, so they are wrapped here along with
            // any IOException from the post.
            throw new RDMException(e);
        }
    }

    /** The device code the server issued for serialNo. */
    public String getDeviceKeyId(String ctxDir, String serialNo) throws RDMException {
        // A new DeviceCodeManager is made on each call, so nothing is cached between lookups.
        return new DeviceCodeManager(ctxDir).getDeviceCode(serialNo);
    }

    /** A device command: signed by the server for this device code and the command's model. */
    public boolean verifyCommandWithModel(CommandDetails command, String deviceCode) throws RDMException {
        return verify(command, deviceCode, command.getModelId());
    }

    /** A host command: signed by the server for this device code, with no model. */
    public boolean verifyCommandNoModel(CommandDetails command, String deviceCode) throws RDMException {
        // The empty model adds nothing to the signed text, so the payload matches a device
        // command's except that no model appears between the device code and the priority.
        return verify(command, deviceCode, "");
    }

    /**
     * The signed text is command + commandId + deviceCode + modelId + priority + timestamp + commandData
     * + encSessionKey + the flattened commandDataJSON, absent parts adding nothing.
     */
    private boolean verify(CommandDetails command, String deviceCode, String modelId) throws RDMException {
        // For example, command "X", id "7", device code "D1", model "M", priority "2" and
        // timestamp "100", with the rest null, give "X7D1M2100" followed by whatever flattenMap
        // returns for the JSON map.
        String payload = text(command.getCommand()) + text(command.getCommandId()) + text(deviceCode) + text(modelId)
                + text(command.getPriority()) + text(command.getTimestamp()) + text(command.getCommandData())
                + text(command.getEncSessionKey()) + RdmSecurityUtils.flattenMap(command.getCommandDataJSON());
        try {
            // A check that throws RDMException is logged and counts as not verified. Other
            // exceptions still propagate to the caller.
            return new CryptoHelper().verifySignature(ctxDir, payload, command.getSignature(), environment);
        } catch (RDMException e) {
            RdmSecurityUtils.logError("Command signature check failed", e);
            return false;
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
