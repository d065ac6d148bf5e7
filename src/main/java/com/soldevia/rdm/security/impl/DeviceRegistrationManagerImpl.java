/*
 * Registers a device with the RD server and manages the client settings around it.
 * doDeviceRegistration runs the whole flow: an optional SafetyNet check, a fresh RSA key pair and
 * session key, a request through DeviceRegistrationHelper, reading the server reply, saving the
 * key pair, modulus digest and device code, then up to three telemetry key-rotation attempts. The
 * environment field is shared by the registration, OTP and telemetry calls, so
 * setServerEnvironment has to run before them. Proxy and domain override settings are validated,
 * compared with the stored copy and written through SettingsStore only when new or changed.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.android.SafetyNetChecker;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.spi.CodeSignatureVerifier;
import com.soldevia.rdm.security.core.spi.KeyStoreManager;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.exception.SafetyNetCheckException;
import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;
import com.soldevia.rdm.security.models.CustomProxy;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.DeviceRegistrationResponse;
import com.soldevia.rdm.security.models.DomainOverrideDetail;
import com.soldevia.rdm.security.models.KeyRotationResponse;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;
import com.soldevia.rdm.security.models.ProxyDAO;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;
import com.soldevia.rdm.security.models.StatusResponse;
import com.soldevia.rdm.security.models.WhitelistedCallerAppDetail;
import com.soldevia.rdm.security.spi.DeviceRegistrationManager;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.KeyPair;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

public class DeviceRegistrationManagerImpl implements DeviceRegistrationManager {

    private final String contextDirPath;
    private final DeviceRegistrationHelper helper;
    private final DeviceCodeManager dcHandler;
    private CodeSignatureVerifier codeSignatureVerifier;
    /**
     * Set only by setServerEnvironment and null until then; it is pushed into the helper or
     * telemetry service before each server call.
     */
    private ServerEnvironment environment;
    private KeyStoreManager keyStoreManager;
    /**
     * Starts as the value from helper.initPlatform in the constructor; setPlatform replaces it
     * later.
     */
    private String platform;

    static {
        // Adds the Bouncy Castle provider once when the class loads; Security.addProvider does not
        // add a second provider with the same name.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Instantiates a new Device registration manager.
     *
     * @param contextDirPath the context dir path
     * @throws RDMException RDMException
     */
    public DeviceRegistrationManagerImpl(final String contextDirPath) throws RDMException {
        // The signature verifier still runs here, with null params; a null platform becomes the
        // detected one.
        this(contextDirPath, null, null);
    }

    /**
     * Instantiates a new Device registration manager.
     *
     * @param contextDirPath the context dir path
     * @param signParams     the signature verifier params
     * @param platform       the platform name
     * @throws RDMException RDMException
     */
    public DeviceRegistrationManagerImpl(final String contextDirPath, final CodeSignatureVerifierParams signParams,
                                         final String platform)
            throws RDMException {
        this.contextDirPath = contextDirPath;
        helper = new DeviceRegistrationHelper(contextDirPath);
        dcHandler = new DeviceCodeManager(contextDirPath);
        keyStoreManager = ComponentFactory.getKeyStore();
        // Signature verification runs before platform detection and before any state is persisted;
        // if it throws, construction stops there.
        ComponentFactory.getSignatureVerifier().verifySignature(signParams);
        this.platform = helper.initPlatform(platform);
        // Persisting the registered environment and setting the domain come last, after the helper
        // and platform are ready.
        RdmSecurityUtils.persistRegisteredEnvironment(contextDirPath);
        EnvironmentProperties.setDomain(contextDirPath);
    }

    private boolean isDomainOverrideDetailUpdateRequired(final DomainOverrideDetail newDomainOverrideDetail,
                                                         final DomainOverrideDetail oldDomainOverrideDetail,
                                                         final String contextDirPath) {
        ServerEnvironment registeredEnvironment = RdmSecurityUtils.getRegisteredEnvironment(contextDirPath);

        return (!newDomainOverrideDetail.getIp().equals(oldDomainOverrideDetail.getIp())
                || !newDomainOverrideDetail.getPort().equals(oldDomainOverrideDetail.getPort())
                || !newDomainOverrideDetail.getDomainOverrideOption().equals(oldDomainOverrideDetail
                .getDomainOverrideOption()))
                && (registeredEnvironment == null || registeredEnvironment.equals(environment));
    }

    /**
     * Starts as changed and clears that only when the type is the same and the fields that type
     * uses match: nothing more for NONE and USE_SYSTEM_SETTING, user, password, host and port for
     * MANUAL_SETTING, and user and password for USERNAME_AND_PASSWORD_SETTING. Any type switch,
     * such as NONE to MANUAL_SETTING, returns true.
     */
    private boolean isProxySettingChanged(final CustomProxy oldCustomProxy, final CustomProxy newCustomProxy) {
        boolean flag = true;
        if ((newCustomProxy.getProxyType().equals(ProxyType.NONE)
                || newCustomProxy.getProxyType().equals(ProxyType.USE_SYSTEM_SETTING))
                && newCustomProxy.getProxyType().equals(oldCustomProxy.getProxyType())) {
            flag = false;
        } else if (newCustomProxy.getProxyType().equals(ProxyType.MANUAL_SETTING)
                && newCustomProxy.getProxyType().equals(oldCustomProxy.getProxyType())) {
            if (newCustomProxy.getProxyUser().equals(oldCustomProxy.getProxyUser())
                    && newCustomProxy.getProxyPassword().equals(oldCustomProxy.getProxyPassword())
                    && newCustomProxy.getHostip().equals(oldCustomProxy.getHostip())
                    && newCustomProxy.getPort().equals(oldCustomProxy.getPort())) {
                flag = false;
            }
        } else if (newCustomProxy.getProxyType().equals(ProxyType.USERNAME_AND_PASSWORD_SETTING)
                && newCustomProxy.getProxyType().equals(oldCustomProxy.getProxyType())) {
            if (newCustomProxy.getProxyUser().equals(oldCustomProxy.getProxyUser())
                    && newCustomProxy.getProxyPassword().equals(oldCustomProxy.getProxyPassword())) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Builds the stored form of a proxy. MANUAL_SETTING copies host, port, user and password,
     * USERNAME_AND_PASSWORD_SETTING copies user and password, and other types copy only the type.
     * A required field that is empty after trimming raises RDMException before any JSON is
     * produced.
     */
    private String proxyObjToJson(final CustomProxy customProxy) throws JsonProcessingException, RDMException {
        ProxyDAO proxyDAO = new ProxyDAO();
        if (customProxy.getProxyType().equals(ProxyType.MANUAL_SETTING)) {
            if (validateManualProxySettings(customProxy)) {
                proxyDAO.setHostip(customProxy.getHostip());
                proxyDAO.setPort(customProxy.getPort());
                proxyDAO.setProxyUser(customProxy.getProxyUser());
                proxyDAO.setProxyPassword(customProxy.getProxyPassword());
                proxyDAO.setProxyType(customProxy.getProxyType().toString());
            } else {
                throw new RDMException("Value cannot be null for " + ProxyType.MANUAL_SETTING);
            }
        }
        if (customProxy.getProxyType().equals(ProxyType.USERNAME_AND_PASSWORD_SETTING)) {
            if (validateUserNameAndPasswordProxySettings(customProxy)) {
                proxyDAO.setProxyUser(customProxy.getProxyUser());
                proxyDAO.setProxyPassword(customProxy.getProxyPassword());
            } else {
                throw new RDMException("Value cannot be null for " + ProxyType.USERNAME_AND_PASSWORD_SETTING);
            }
        }
        // Runs for every type, so for MANUAL_SETTING it sets the same value again.
        proxyDAO.setProxyType(customProxy.getProxyType().toString());

        return RdmSecurityUtils.toJson(proxyDAO);
    }

    /**
     * Inserts the JSON when nothing is stored and updates it only when
     * isDomainOverrideDetailUpdateRequired agrees; otherwise nothing is written. The
     * EnvironmentProperties cache is cleared after each write so the new domain is picked up.
     */
    private void setOrUpdateDomainOverrideDetail(final DomainOverrideDetail newDomainOverrideDetail,
                                                 final DomainOverrideDetail oldDomainOverrideDetail)
            throws Exception {
        SettingsStore settingsStore = new SettingsStore();
        String newDomainOverrideDetailString = RdmSecurityUtils.toJson(newDomainOverrideDetail);
        if (oldDomainOverrideDetail == null) {
            settingsStore
                    .saveSetting(contextDirPath, "domain_override_detail_key",
                            newDomainOverrideDetailString);
            EnvironmentProperties.clearCache();
        } else if (isDomainOverrideDetailUpdateRequired(newDomainOverrideDetail, oldDomainOverrideDetail,
                contextDirPath)) {
            settingsStore
                    .updateSetting(contextDirPath, "domain_override_detail_key",
                            newDomainOverrideDetailString);
            EnvironmentProperties.clearCache();
        }
    }

    /**
     * NONE passes whatever ip and port hold. Any other case needs a non-null option and an ip and
     * port that are non-empty after trimming, so IP_AND_PORT with port " " fails. The rejected
     * detail is logged as JSON before the exception.
     */
    private void validateDomainOverrideDetail(final DomainOverrideDetail newDomainOverrideDetail)
            throws Exception {
        if (!(newDomainOverrideDetail.getDomainOverrideOption() != null
                && newDomainOverrideDetail.getDomainOverrideOption().equals(DomainOverrideOption.NONE))) {
            if (newDomainOverrideDetail.getDomainOverrideOption() == null
                    || RdmSecurityUtils.trimmedLength(newDomainOverrideDetail.getIp()) == 0
                    || RdmSecurityUtils.trimmedLength(newDomainOverrideDetail.getPort()) == 0) {
                RdmSecurityUtils.logInfo("DomainOverrideDetail data validation failed " + "required data should not "
                        + "be empty: " + RdmSecurityUtils.toJson(newDomainOverrideDetail));
                throw new RDMException("DomainOverrideDetail data validation failed");
            }
        }
    }

    private boolean validateManualProxySettings(final CustomProxy customProxy) {
        return (RdmSecurityUtils.trimmedLength(customProxy.getHostip()) != 0
                && RdmSecurityUtils.trimmedLength(customProxy.getPort()) != 0
                && RdmSecurityUtils.trimmedLength(customProxy.getProxyPassword()) != 0
                && RdmSecurityUtils.trimmedLength(customProxy.getProxyUser()) != 0);
    }

    private boolean validateUserNameAndPasswordProxySettings(final CustomProxy customProxy) {
        return (RdmSecurityUtils.trimmedLength(customProxy.getProxyPassword()) != 0
                && RdmSecurityUtils.trimmedLength(customProxy.getProxyUser()) != 0);
    }

    @Override
    public DeviceRegistrationResponse doDeviceRegistration(final DeviceRegistrationRequestParams requestParams)
            throws RDMException {

        RdmSecurityUtils.logInfo("Device Registration - Started.");
        // Needs setServerEnvironment to have run first, since environment.name() and
        // environment-specific properties are read below.
        helper.setEnvironment(environment);

        SafetyNetCheckResponse safetyNetCheckResponse = null;
        // The SafetyNet check runs only when a nonce is present. A missing API key, reported by
        // loadSetting as RDMDBException, becomes a SafetyNetCheckException with the
        // SAFETY_NET_API_KEY_NOT_FOUND code.
        String safetyNetNonce = DeviceRegistrationHelper.getSafetyNetNonce();
        if (RdmSecurityUtils.trimmedLength(safetyNetNonce) != 0) {
            SafetyNetChecker safetyNetChecker = new SafetyNetChecker();
            try {
                String apiKey = SettingsStore.loadSetting(contextDirPath, "SAFETY_NET_API_KEY");
                safetyNetCheckResponse = safetyNetChecker.checkSafetyNet(apiKey,
                        DeviceRegistrationHelper.getSafetyNetNonce());
            } catch (RDMDBException e) {
                throw new SafetyNetCheckException(
                        String.valueOf(SafetyNetError.SAFETY_NET_API_KEY_NOT_FOUND.getCode()),
                        e.getMessage());
            }
        }
        // One timestamp is used twice. The number goes into the registration data and the request,
        // and the formatted string goes with the session key to decryptData and, for the reply, to
        // decryptRaw.
        long currentTime = System.currentTimeMillis();
        String isoCurrentTime = RdmSecurityUtils.formatTimestamp(currentTime);
        RdmSecurityUtils.logInfo("Device Registration - isoCurrentTime" + isoCurrentTime);
        // A new 2048-bit RSA key pair is made on each call. Its public modulus and exponent go
        // into the request as strings, and the pair reaches the keystore only after the server
        // replies without an error code.
        KeyPair kp = CryptoUtil.generateKeyPair("RSA", 2048);
        RdmSecurityUtils.logInfo("Device Registration - Key Pair Generated.");
        RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
        String modulusBase64 = RdmSecurityUtils.bigIntegerToString(publicKey.getModulus());
        String exponentBase64 = RdmSecurityUtils.bigIntegerToString(publicKey.getPublicExponent());
        byte[] registrationData = helper
                .buildRegistrationData(requestParams, modulusBase64, exponentBase64, currentTime);
        // Per-device debug flag: serial SN1 in QA gives enable.debug.logs.SN1.QA. The key uses the
        // constant name, so STAGING yields STAGING, not STAGE. Boolean.parseBoolean treats null or
        // any value other than true (in any case) as false.
        String debugLogKey =
                "enable.debug.logs." + requestParams.getSerialNo() + "." + environment.name();
        boolean isDebugEnable = Boolean
                .parseBoolean(RdmSecurityUtils.getSettingOrProperty(contextDirPath, debugLogKey,
                        "enable.debug.logs", environment));
        RdmSecurityUtils.logMessage("Device Registration - Registration Request Data:"
                + new String(registrationData), isDebugEnable);
        // The same session key is needed again below to read the server reply.
        byte[] sessionKey = CryptoUtil.generateRandomBytes();
        RdmSecurityUtils.logInfo("Device Registration - Session Key Generated.");
        // encRegData comes from the registration data with the session key and time string, and
        // encSessionKey from helper.encodeData on the session key; both are sent in the request
        // below.
        String encRegData = helper.decryptData(registrationData, sessionKey, isoCurrentTime, false);
        RdmSecurityUtils.logInfo("Device Registration - Encrypted Data with " + "Session.");
        String encSessionKey = helper.encodeData(sessionKey);
        RdmSecurityUtils.logInfo("Device Registration - Encrypted Session with " + "public key.");
        String registrationUrl = RdmSecurityUtils
                .getProperty("rdm.registration.url", environment);

        RDServerResponse serverResponse = helper.registerDevice(registrationUrl, encRegData, currentTime,
                encSessionKey, requestParams.getSerialNo(), requestParams.getRdServiceId(),
                requestParams.getRdServiceVersion(), safetyNetCheckResponse, platform);
        RdmSecurityUtils.logInfo("Device Registration - Got response from Server.");
        // Any error code ends registration before keys are stored. A SafetyNet code found in it
        // raises SafetyNetCheckException; anything else raises RDMException with the server's
        // message and code.
        if(serverResponse.getErrorCode()!=null)
        {
            String errorCode =RdmSecurityUtils.extractSafetyNetErrorCode(serverResponse.getErrorCode());
            if (RdmSecurityUtils.trimmedLength(errorCode)!=0)
            {
                RdmSecurityUtils.logInfo("Error Code::" + errorCode);
                throw new SafetyNetCheckException(serverResponse.getErrorMessage(),errorCode);
            }
            else {
                RdmSecurityUtils.logInfo("Error Code::" + serverResponse.getErrorCode());
                throw new RDMException(serverResponse.getErrorMessage(),serverResponse.getErrorCode());
            }
        }
        String registerDeviceData = serverResponse.getRegisterDeviceData();
        // The reply payload is Base64 text. It is decoded, passed to decryptRaw with the same
        // session key and time string as the request, then parsed for status and device code.
        byte[] decodedBytes = org.bouncycastle.util.encoders.Base64.decode(registerDeviceData);
        byte[] decRegisterDeviceData =
                helper.decryptRaw(decodedBytes, sessionKey, isoCurrentTime);
        RdmSecurityUtils.logInfo("Device Registration - Decrypting Server " + "response.");
        StatusResponse statusResponse = helper.parseStatusResponse(decRegisterDeviceData);
        String status = statusResponse.getStatus();
        RdmSecurityUtils.logInfo("Device Registration - Server response Status:" + status);
        // Writes happen in this order: key pair to the keystore, then the private key's modulus
        // bytes turned into a String go to storeModulusDigest, then the device code is stored.
        boolean outKeyPair = keyStoreManager
                .saveKeyPair(contextDirPath, kp, null, requestParams.getSerialNo());
        RdmSecurityUtils.logInfo("Device Registration - PKCS12 file created:" + outKeyPair);
        String moduli = new String(((RSAPrivateKey) kp.getPrivate()).getModulus().toByteArray());
        RdmSecurityUtils.storeModulusDigest(contextDirPath, moduli, requestParams.getSerialNo());
        boolean signature = dcHandler.storeDeviceCode(statusResponse.getDeviceCode(), requestParams.getSerialNo());
        RdmSecurityUtils.logInfo("Device Registration - saved device code:" + signature);
        DeviceRegistrationResponse response = new DeviceRegistrationResponse();
        response.setStatus(status);
        response.setErrors(serverResponse.getErrors());
        RdmSecurityUtils.logInfo("Device Registration - Completed.");
        // Registration is only reported after telemetry returns a key rotation response. There are
        // at most three attempts: a success breaks at once, a null result waits 5 s and continues,
        // and an exception records its message, waits 5 s and clears the result. Example: null,
        // exception, null gives about 15 s of waiting, then failure.
        TelemetryServiceImpl service = new TelemetryServiceImpl(contextDirPath);
        service.setEnvironment(environment);
        String errorMessage = "";
        int maxRetries = 3;
        KeyRotationResponse rotationResponse = null;
        int i = 0;
        while (i < maxRetries) {
            i++;
            RdmSecurityUtils.logInfo("Sending request for Telemetry, counter no :" + i);
            try {
                rotationResponse = service
                        .rotateKeysFromTelemetry(requestParams.getSerialNo(), requestParams.getHostId(),
                                requestParams.getModelId(), requestParams.getRdServiceVersion(),
                                requestParams.getRdServiceId(), safetyNetCheckResponse);
                if (rotationResponse == null) {
                    RdmSecurityUtils.logInfo("Key Rotation not done. Wait for next retry.");
                    Thread.sleep(5000);
                    continue;
                } else {
                    RdmSecurityUtils.logInfo("Key Rotation Completed.");
                    break;
                }
            } catch (RDMException e) {
                RdmSecurityUtils.logInfo("DeviceRegistration Manager Impl ERROR::" + e.getMessage());
                errorMessage = e.getMessage();
            } catch (Exception e) {
                RdmSecurityUtils.logInfo("DeviceRegistration Manager Impl ERROR::" + e.getMessage());
                errorMessage = e.getMessage();
            }
            //wait 5 sec for next retry
            try {
                // An interrupt during this wait is caught and ignored, and the loop goes on.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            rotationResponse = null;
        }
        // After three failed attempts, storePassword is called on the keystore manager and the
        // modulus digest saved above is removed. The exception carries the last exception message,
        // or an empty one if every attempt only returned null.
        if (rotationResponse == null) {
            keyStoreManager.storePassword(contextDirPath, requestParams.getSerialNo());
            RdmSecurityUtils.removeModulusDigest(contextDirPath, requestParams.getSerialNo());
            throw new RDMException("Unable to do key rotation. Registration Failed. " + errorMessage);
        }
        // The registered environment is persisted only after key rotation succeeds.
        RdmSecurityUtils.persistRegisteredEnvironment(contextDirPath);

        return response;
    }

    @Override
    public ServerEnvironment getRegisteredServerEnvironment() {
        return RdmSecurityUtils.getRegisteredEnvironment(contextDirPath);
    }

    @Override
    public List<WhitelistedCallerAppDetail> getWhitelistedCallerAppDetails(String platform)
            throws RDMException {
        // Uses the platform argument, not the platform field.
        return helper.getWhitelistedCallerApps(platform);
    }

    @Override
    public boolean isDeviceRegistrationRequired(final String serialNo) throws RDMException {
        try {
            // Registration is needed when signing with the stored key for serialNo returns null or
            // throws; the error is logged, not rethrown.
            String signedStr = keyStoreManager.signPayload(contextDirPath, serialNo);
            return signedStr == null;
        } catch (Exception e) {
            RdmSecurityUtils.logInfo("Error in isDeviceRegistrationRequired:" + e.getMessage());
            return true;
        }
    }

    @Override
    public boolean isDeviceRegistrationRequired(final String serialNo, final String hostId, final String modelId)
            throws RDMException {
        try {
            // hostId and modelId are not used. Besides exceptions, errors and any other Throwable
            // also give true.
            final String signedStr = keyStoreManager.signPayload(contextDirPath, serialNo);
            return signedStr == null;
        } catch (Exception e) {
            RdmSecurityUtils.logInfo("Error in isDeviceRegistrationRequired:" + e.getMessage());
            return true;
        } catch (Throwable e) {
            RdmSecurityUtils.logInfo("Error in isDeviceRegistrationRequired:" + e.getMessage());
            return true;
        }
    }

    @Override
    public boolean isOtpRequired(final OtpRequiredRequestParams params) throws RDMException {
        // As in registration, the helper gets the current environment before the check.
        helper.setEnvironment(environment);
        return helper.isOtpRequired(params);
    }

    @Override
    public void raiseExceptionForStatus(String requiredSerialNo, String hostId, String modelId, String rdVersion,
                                        String rdServiceId) throws RDMException {
        // A registered device has telemetry sent for the current environment; an unregistered one
        // only produces a log line.
        if (!isDeviceRegistrationRequired(requiredSerialNo, hostId, modelId)) {
            TelemetryServiceImpl telemetryService = new TelemetryServiceImpl(contextDirPath);
            telemetryService.setEnvironment(environment);
            telemetryService.sendTelemetry(requiredSerialNo, hostId, modelId, rdVersion, rdServiceId);
        } else {
            RdmSecurityUtils.logInfo("Device is not registered.");
        }
    }

    @Override
    public void setDomainOverrideDetail(final DomainOverrideDetail newDomainOverrideDetail)
            throws Exception {

        if (newDomainOverrideDetail == null) {
            throw new RDMException("DomainOverrideDetail cannot be null");
        } else {
            // Validation runs before the stored detail is read, so invalid input never reaches the
            // store.
            validateDomainOverrideDetail(newDomainOverrideDetail);

            SettingsStore settingsStore = new SettingsStore();
            DomainOverrideDetail oldDomainOverrideDetail = RdmSecurityUtils
                    .getDomainOverrideDetail(contextDirPath);
            // NONE deletes a stored override and clears the EnvironmentProperties cache; with
            // nothing stored it does nothing. Other options take the insert-or-update path.
            if (newDomainOverrideDetail.getDomainOverrideOption().equals(DomainOverrideOption.NONE)) {
                if (oldDomainOverrideDetail == null) {
                    // no need to update setting, return
                    return;
                } else {
                    // delete overridden ip port
                    settingsStore
                            .deleteSetting(contextDirPath, "domain_override_detail_key");
                    EnvironmentProperties.clearCache();
                    return;
                }
            }
            setOrUpdateDomainOverrideDetail(newDomainOverrideDetail, oldDomainOverrideDetail);
        }
    }

    @Override
    public void setPlatform(String platform) throws RDMException {
        // The helper is updated first; if it throws, the field keeps the old platform.
        helper.setPlatform(platform);
        this.platform = platform;
    }

    @Override
    public void setProxySetting(final CustomProxy newCustomProxy) throws Exception {

        if (newCustomProxy == null) {
            throw new RDMException("CustomProxy cannot be null");
        }

        // USE_SYSTEM_SETTING is refused when the detected platform is JAVA, compared
        // case-insensitively.
        if (RdmSecurityUtils.getPlatform().equalsIgnoreCase("JAVA") && newCustomProxy
                .getProxyType().equals(ProxyType.USE_SYSTEM_SETTING)) {
            throw new RDMException(newCustomProxy.getProxyType() + " is not supported in windows");
        }

        CustomProxy oldCustomProxy = RdmSecurityUtils.getProxySettings(contextDirPath);
        // Conversion also checks the required fields, so an incomplete proxy throws before
        // anything is written.
        String newCustomProxyString = proxyObjToJson(newCustomProxy);
        SettingsStore settingsStore = new SettingsStore();
        // The first proxy is inserted. Later ones update the store only when isProxySettingChanged
        // reports a difference, so sending the same settings again writes nothing.
        if (oldCustomProxy == null) {
            settingsStore.saveSetting(contextDirPath, "proxy_setting_key", newCustomProxyString);
        } else {
            boolean updateReq = isProxySettingChanged(oldCustomProxy, newCustomProxy);
            if (updateReq) {
                settingsStore.updateSetting(contextDirPath, "proxy_setting_key", newCustomProxyString);
            }
        }
    }

    @Override
    public void setRdServiceId(String rdServiceId) throws RDMException {
        helper.setRdServiceId(rdServiceId);
    }

    @Override
    public void setSafetyNetApiKey(String apiKey) throws RDMException {
        helper.setSafetyNetApiKey(apiKey);
    }

    @Override
    public void setSensorDetail(String phoneSensor, String rdSensor) throws RDMException {
        helper.setSensorDetail(phoneSensor, rdSensor);
    }

    @Override
    public void setServerEnvironment(ServerEnvironment environment) throws RDMException {
        // The field is assigned before the comparison, so it keeps the new value even when the
        // mismatch exception is thrown. With no registered environment any value is accepted; with
        // QA registered, requesting PRODUCTION throws.
        this.environment = environment;
        ServerEnvironment registeredEnvironment = RdmSecurityUtils.getRegisteredEnvironment(contextDirPath);
        if (registeredEnvironment != null && !(registeredEnvironment.equals(this.environment))) {
            RdmSecurityUtils.logInfo(
                    "Registered server environment is : " + registeredEnvironment.toString() + ":: current environment : "
                            + this.environment.toString());
            throw new RDMException("Registered Environment & current environment mismatch");
        }
    }
}
