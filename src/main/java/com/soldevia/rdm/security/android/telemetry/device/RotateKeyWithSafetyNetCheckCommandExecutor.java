/*
 * Decrypts the command payload and parses it with Jackson to get the nonce. It then asks
 * SafetyNetChecker to attest using the API key stored in settings, and passes whatever comes back
 * to rotateKey. A non-null error code on the response is what marks the attestation as failed.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import com.soldevia.rdm.security.android.SafetyNetChecker;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.SettingsStore;
import com.soldevia.rdm.security.models.KeyRotationWithSafetyNet;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * _RDM_RotateKeyWithSafetyNetCheck: attests the device for the server's nonce, then rotates the key
 * with the attestation (or its error). A failed attestation is also told to the app.
 */
public class RotateKeyWithSafetyNetCheckCommandExecutor extends DeviceCommandExecutor {
    private static final String INTENT_NAME = "SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT";
    private static final String INTENT_MESSAGE = "SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_ERROR_MESSAGE";

    @Override
    protected void run(CommandDetails commandDetails, String contextDir, String serialNo, String hostId,
            String rdServiceId) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown properties are ignored, so the payload may carry fields besides the nonce
        // without failing the parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A decryption or parse failure throws out of run here, before any attestation or rotation
        // takes place.
        String nonce = mapper.readValue(decryptCommandData(commandDetails, contextDir, serialNo),
                KeyRotationWithSafetyNet.class).getSafetyNetNonce();
        SafetyNetCheckResponse attestation;
        try {
            attestation = new SafetyNetChecker()
                    .checkSafetyNet(SettingsStore.loadSetting(contextDir, "SAFETY_NET_API_KEY"), nonce);
        } catch (RDMException e) {
            attestation = new SafetyNetCheckResponse();
            attestation.setErrorCode(Integer.valueOf(e.getErrorCode()));
            attestation.setErrorMessage(e.getMessage());
        }
        // This test applies to a response built in the catch as well as to one returned by the
        // checker. Rotation still runs after the broadcast.
        if (attestation.getErrorCode() != null) {
            broadcast(INTENT_NAME, INTENT_MESSAGE, attestation.getErrorMessage());
        }
        rotateKey(commandDetails, contextDir, serialNo, hostId, rdServiceId, attestation);
    }
}
