/*
 * Rotates a device's RSA key pair through two signed exchanges with a key rotation server, chosen
 * by environment. rotateKeys makes a new 2048-bit pair and builds registration data holding the
 * new public key. It signs that data with the device's existing private key and sends it, then
 * sends the new private key with the returned transaction id as a second request. Each server
 * response must pass a signature check and return the same device code before the flow goes on.
 * Only then are the new pair, its modulus digest and the certificate data stored. The setters must
 * run first, because rotateKeys copies their values into the client and calls environment.name().
 */
package com.soldevia.rdm.security.impl;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.exception.SafetyNetCheckException;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationResponse;
import com.soldevia.rdm.security.models.RegisterDeviceData;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Gateway to key rotation
 *
 *
 */
public class KeyRotationManagerImpl implements com.soldevia.rdm.security.spi.KeyRotationManager {

    /**
     * Shared client used by every rotateKeys call; it is reconfigured from this object's fields at
     * the start of each call.
     */
    private final KeyRotationClient keyRotationHelper;
    private final UidaiCertificateManager certificateStore;
    private final String appContext;

    static {
        // Runs once when the class loads; Security.addProvider returns -1 and changes nothing if a
        // provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    public KeyRotationManagerImpl(final String context) throws RDMException {
        this.appContext = context;
        this.keyRotationHelper = new KeyRotationClient(context);
        this.certificateStore = new UidaiCertificateManager(context);
    }

    private ServerEnvironment environment;

    /**
     * Passed to the client's setTimeout, not used as a loop count here.
     */
    private int retryCount;

    /**
     * Written only by deleteKey and sent to the client as the client id.
     */
    private String keyAlias;

    /**
     * Written only by setKeyAlias and sent to the client as the auth token.
     */
    private String p12Path;

    @Override
    public void deleteKey(String ownerId) {
        // Only records ownerId; it takes effect as the client id on the next rotateKeys call.
        keyAlias = ownerId;
    }

    @Override
    public KeyRotationResponse rotateKeys(KeyRotationRequestParams parameter) throws RDMException {

        RdmSecurityUtils.logInfo("Device Key Rotation - Started.");
        // Settings are pushed on every call, so setter changes made between rotations apply to the
        // next one.
        keyRotationHelper.setServerEnvironment(environment);
        keyRotationHelper.setTimeout(retryCount);
        keyRotationHelper.setClientId(keyAlias);
        keyRotationHelper.setAuthToken(p12Path);

        String serialNo = parameter.getSerialNo();

        // Taken once and used only in the registration data, so the signed payload carries a
        // single fixed time.
        long timeStamp = System.currentTimeMillis();

        // The new pair stays in memory until both server responses are verified; if any step
        // throws, nothing is saved.
        KeyPair ephemeralKeyPair = CryptoUtil.generateKeyPair("RSA", 2048);

        RdmSecurityUtils.logInfo("Device Key Rotation - New key pair generated.");

        RSAPublicKey publicKey = (RSAPublicKey) ephemeralKeyPair.getPublic();

        RSAPrivateKey privateKey = (RSAPrivateKey) ephemeralKeyPair.getPrivate();

        KeyProviderImpl keyProvider = new KeyProviderImpl(appContext);
        String deviceCode = keyProvider.getDeviceCode(serialNo);

        RegisterDeviceData registerDeviceData = keyRotationHelper.buildRegisterData(parameter, publicKey, timeStamp,
                deviceCode);

        registerDeviceData.setSerialNo(serialNo);

        String registerDataPayload = keyRotationHelper.registerDataPayload(registerDeviceData);

        RdmSecurityUtils.logInfo("Device Key Rotation - Sign Data including new key.");

        // The old key is read for this serial number and must be RSA, or the RSAKey cast on the
        // next line throws ClassCastException.
        PrivateKey existingPrivateKey = keyRotationHelper.readPrivateKey(appContext, serialNo);

        // The modulus bytes are turned into a String the same way the new key's modulus is before
        // storeModulusDigest, so the two forms match.
        String exportedPrivateKeyModulus = new String(((RSAKey) existingPrivateKey).getModulus().toByteArray());

        RdmSecurityUtils.verifyKeyPairIntegrity(appContext, exportedPrivateKeyModulus, serialNo);

        RdmSecurityUtils.logInfo("Device Key Rotation - Retrieved old private key from p12 file.");

        // The payload includes the new public key and is signed with the old key; the signature
        // bytes are then Base64 encoded into a String.
        byte[] signedData = keyRotationHelper.signData(existingPrivateKey, registerDataPayload);

        RdmSecurityUtils.logInfo("Device Key Rotation - Data signed with old key.");

        registerDeviceData.setSignature(new String(org.bouncycastle.util.encoders.Base64.encode(signedData)));

        RdmSecurityUtils.logInfo("Environment:" + environment.name());

        // One URL per environment serves both the first request and the later updateDeviceKey
        // call.
        String url = RdmSecurityUtils.getProperty("rdm.keyrotation.url", environment);

        TokenRotationServerResponse response = keyRotationHelper.sendKeyRotationRequest(url, registerDeviceData,
                parameter);

        // If a non-blank SafetyNet code can be pulled from the error code, a
        // SafetyNetCheckException is thrown; otherwise an RDMException carries both message and
        // code.
        if (response.getErrorCode() != null) {

            String safetyNetErrorCode = RdmSecurityUtils.extractSafetyNetErrorCode(response.getErrorCode());

            if (RdmSecurityUtils.trimmedLength(safetyNetErrorCode) != 0) {
                throw new SafetyNetCheckException(response.getErrorMessage(), safetyNetErrorCode);
            }

            throw new RDMException(response.getErrorMessage(),response.getErrorCode());

        }

        TRDeviceResponseData responseData = response.getDeviceKeyData();

        String postResponsePayload = keyRotationHelper.responseSignPayload(responseData);

        RdmSecurityUtils.logInfo("Device Key Rotation - Verifying POST server response.");

        boolean isPostServerSignVerified = keyRotationHelper.verifySignature(postResponsePayload,
                responseData.getSignature());

        RdmSecurityUtils.logInfo("Device Key Rotation - Server response verified:" + isPostServerSignVerified);

        String responseDeviceCode = responseData.getDeviceCode();

        // The signature is checked first, so an unsigned or forged response is rejected before its
        // device code is compared.
        if (isPostServerSignVerified) {
            if (!deviceCode.equals(responseDeviceCode)) {
                throw new RDMException("Device Key Rotation POST server response - Device Code Mismatch");
            }
        } else {
            throw new RDMException("New Key Server Signature is not valid!!");
        }

        // The transaction id from the first response links the second request to it.
        String transactionId = responseData.getTxnId();

        TokenRotationServerResponse putRotationResponse = keyRotationHelper.updateDeviceKey(url, privateKey,
                transactionId, parameter, deviceCode);

        // Only the error message is passed on here, unlike the first request's error path, which
        // also keeps the code.
        if (putRotationResponse.getErrorCode() != null) {
            throw new RDMException(putRotationResponse.getErrorMessage());
        }

        TRDeviceResponseData putResponseData = putRotationResponse.getDeviceKeyData();

        // The second response is turned into a payload by responseShortPayload rather than
        // responseSignPayload before its signature is checked.
        String putResponsePayload = keyRotationHelper.responseShortPayload(putResponseData);

        RdmSecurityUtils.logInfo("Device Key Rotation - Verifying PUT server response.");

        boolean isPutServerSignVerified = keyRotationHelper.verifySignature(putResponsePayload,
                putResponseData.getSignature());

        RdmSecurityUtils.logInfo("Device Key Rotation - Verified PUT server response:" + isPutServerSignVerified);

        String putDeviceCode = putResponseData.getDeviceCode();

        if (isPutServerSignVerified) {
            if (!deviceCode.equals(putDeviceCode)) {
                throw new RDMException("Device Key Rotation PUT server response - Device Code Mismatch");
            }
        } else {
            throw new RDMException("PUT Server Signature is not valid!!");
        }

        // store the new key pair and the UIDAI certificate

        RdmSecurityUtils.logInfo("Device Key Rotation - Update new key in P12 file:" + ComponentFactory.getKeyStore().saveKeyPair(appContext,
                ephemeralKeyPair, responseData.getSignedDeviceCert(), serialNo));

        // update new key hash
        String modulus = new String(((RSAPrivateKey) ephemeralKeyPair.getPrivate()).getModulus().toByteArray());
        // Records the new key's modulus digest under the serial number, so later integrity checks
        // match the rotated key.
        RdmSecurityUtils.storeModulusDigest(appContext, modulus, parameter.getSerialNo());

        // The certificate data comes from the first response, not the second.
        RdmSecurityUtils
                .logInfo("Device Key Rotation - Update Uidai cert in file:" + certificateStore.saveCertificateData(responseData, environment));

        KeyRotationResponse keyRotationResponse = new KeyRotationResponse();
        keyRotationResponse.setStatus("success");
        // The second response's errors are returned even though status is set to "success".
        keyRotationResponse.setErrors(putRotationResponse.getErrors());

        return keyRotationResponse;
    }

    @Override
    public void setRetryCount(int retry) {
        this.retryCount = retry;
    }

    @Override
    public void setKeyServerEnvironment(ServerEnvironment env) {
        this.environment = env;
    }

    @Override
    public void setKeyAlias(String oldKeyAliasName) {
        // The argument is stored in p12Path, which reaches the client as the auth token, not as an
        // alias.
        this.p12Path = oldKeyAliasName;
    }

}
