/*
 * Wraps a device-registration security library for an Android RD service. It builds registration
 * and OTP-check requests from device info and injected config, and it gives access to key-provider
 * and crypto operations: device code, signed certificate, certificate identifier, PID encryption
 * and data signing. Every library object is created over the app cache directory path, and crypto
 * objects are also keyed by a serial number or device id. createRegistrationManager is the one
 * place that sets a manager's proxy, server environment and API key; register,
 * isRegistrationRequired, isOtpRequired and initManager each store a fresh manager from it in the
 * shared field before use. Several wrappers rethrow library failures as a new RDMException that
 * carries only the cause's message, while registration failures are folded into a "100" status.
 */
package co.pelnofen.asix_gms.rdservice.device.store.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import co.pelnofen.asix_gms.rdservice.device.result.RegistrationResult;
import co.pelnofen.asix_gms.rdservice.device.contract.config.DeviceInterceptor;
import co.pelnofen.asix_gms.rdservice.device.util.RdServiceUtils;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.BioDeviceInfo;
import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.CryptoOpsImpl;
import com.soldevia.rdm.security.impl.DeviceRegistrationManagerImpl;
import com.soldevia.rdm.security.impl.KeyProviderImpl;
import com.soldevia.rdm.security.impl.ProxyType;
import com.soldevia.rdm.security.impl.ServerEnvironment;
import com.soldevia.rdm.security.models.CustomProxy;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.DeviceRegistrationResponse;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;
import com.soldevia.rdm.security.models.PidEncryptedData;
import com.soldevia.rdm.security.spi.CryptoOps;
import com.soldevia.rdm.security.spi.DeviceRegistrationManager;
import com.soldevia.rdm.security.spi.KeyProvider;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class DeviceRegistrationHandler {
    private static final String TAG = "SampleVendorService";
    /**
     * Shared manager slot. Every method here that uses a manager first replaces this field with a
     * newly configured one, so no existing manager is ever reused.
     */
    DeviceRegistrationManager manager = null;
    private final Context context;
    /**
     * Read once in the constructor, so a later change to the "UseProxy" preference affects only
     * handlers built afterwards.
     */
    private final boolean useProxy;
    private final DeviceInterceptor config;


    public DeviceRegistrationHandler(Context context, DeviceInterceptor config) {
        this.context = context;
        this.config = config;

        // A missing key gives false, so proxy type NONE is used unless the preference was
        // explicitly set to true.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context) ;
        useProxy = preferences.getBoolean("UseProxy", false);
    }

    /**
     * Builds the request from the device serial and injected config, sends it through a newly
     * created manager and copies the status and error list into a RegistrationResult; the OTP is
     * forwarded unchanged.
     */
    public RegistrationResult register(DeviceInfo deviceInfo, String otp) {
        DeviceRegistrationRequestParams deviceRegistrationRequestParams = new DeviceRegistrationRequestParams();
        deviceRegistrationRequestParams.setOtp(otp);
        // encoded SHA-256 of the serial number
        deviceRegistrationRequestParams.setIdHash(
                computeIdHash(deviceInfo.getSerialNo().getBytes())
        );
        deviceRegistrationRequestParams.setModelId(config.getModelId());
        deviceRegistrationRequestParams.setSerialNo(deviceInfo.getSerialNo());
        // Compliance level is fixed at "L0", matching the OTP check in isOtpRequired; keep the
        // two equal.
        deviceRegistrationRequestParams.setComplianceLevel("L0");
        deviceRegistrationRequestParams.setHostId(config.getHostId(context));
        deviceRegistrationRequestParams.setRdServiceId(config.getRdsId());
        deviceRegistrationRequestParams.setRdServiceVersion(RdServiceUtils.getRdServiceVersion(context));

        DeviceRegistrationResponse response = new DeviceRegistrationResponse();

        manager = createRegistrationManager(deviceInfo.getSerialNo());
        RegistrationResult result = new RegistrationResult();
        try {
            response = manager.doDeviceRegistration(deviceRegistrationRequestParams);
            result.setStatus(response.getStatus());
            result.setErrors(response.getErrors().getErrors());
        } catch (RDMException d) {
            // "100" is the status reported for any registration exception, the same code
            // encryptPidData puts on the device info when encryption fails.
            result.setStatus("100");
            result.setErrorMessage(d.getMessage());
        }

        return result;
    }

    /**
     * Encrypts with crypto ops keyed by serial number and the PID timestamp. On failure, error code 100 is set
     * on bioDeviceInfo before rethrowing, so callers can still read it after catching. Only the
     * cause's message is kept, not the cause itself.
     */
    public PidEncryptedData encryptPidData(byte[] data, BioDeviceInfo bioDeviceInfo,
                                           ServerEnvironment environment
    ) throws RDMException {
        // The serial number comes from the nested device info and the timestamp from the bio
        // wrapper; both go to the library unchanged.
        String serialNo = bioDeviceInfo.getDeviceInfo().getSerialNo();
        String ts = bioDeviceInfo.getTimestamp();
        PidEncryptedData encryptedData = null;
        try {
            CryptoOpsImpl cryptoOps = new CryptoOpsImpl(context.getCacheDir().getAbsolutePath(), serialNo);
            encryptedData = cryptoOps.encryptPidData(data, ts, environment);
        } catch (RDMException r) {
            bioDeviceInfo.setErrorCode(100);
            throw new RDMException("Error while encrypting Pid block :: " + r.getMessage());
        }

        return encryptedData;
    }


    /**
     * Returns the 32-byte SHA-256 digest of the input. MessageDigest.getInstance reports a missing
     * algorithm with NoSuchAlgorithmException, a GeneralSecurityException subclass, which is
     * caught below.
     */
    public byte[] sha256(byte[] requestByte) {
        byte[] sha = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            sha = digest.digest(requestByte);
        } catch (GeneralSecurityException e) {
            // null is returned when the digest is unavailable
        }
        return sha;
    }

    /**
     * Base64 of the SHA-256 of the given bytes.
     */
    public String computeIdHash(byte[] requestByte) {
        // Example: any input gives a 32-byte digest, and Base64 turns that into 44 characters
        // (eleven 3-byte groups, the last holding only two bytes) ending in one '=' pad.
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(sha256(requestByte)));
    }

    /**
     * Each key-provider wrapper builds a new KeyProviderImpl over the cache directory path and
     * rethrows failures as a new RDMException that keeps only the cause's message.
     */
    public String getDeviceCode(String deviceId) throws RDMException {
        KeyProvider keyProvider = new KeyProviderImpl(context.getCacheDir().getAbsolutePath());
        String deviceCode = null;
        try {
            deviceCode = keyProvider.getDeviceCode(deviceId);
        } catch (RDMException e) {
            throw new RDMException("error while getting device code :: " + e.getMessage());
        }
        return deviceCode;
    }

    /**
     * Makes the same key-provider call as signCertificate; the two differ only in the text of the
     * wrapped error.
     */
    public String getSignedCertificate(String deviceId) throws RDMException {
        KeyProvider keyProvider = new KeyProviderImpl(context.getCacheDir().getAbsolutePath());
        String signedCertificate = null;
        try {
            signedCertificate = keyProvider.getDeviceSignedCertificate(deviceId);
        } catch (RDMException e) {
            throw new RDMException("error while requested for provider key :: " + e.getMessage());
        }
        return signedCertificate;
    }

    /**
     * Proxy host, port, user and password are always read from the JVM system properties
     * http.proxyHost, http.proxyPort, http.proxyUser and http.proxyPassword. The same object is
     * marked MANUAL_SETTING when useProxy is true and NONE otherwise.
     */
    public DeviceRegistrationManager createRegistrationManager(String serialNo) {
        DeviceRegistrationManager manager = null;
        CustomProxy proxySetting = new CustomProxy();
        proxySetting.setHostip(System.getProperty("http.proxyHost"));
        proxySetting.setPort(System.getProperty("http.proxyPort"));
        proxySetting.setProxyPassword(System.getProperty("http.proxyPassword"));
        proxySetting.setProxyUser(System.getProperty("http.proxyUser"));

        try {

            manager = new DeviceRegistrationManagerImpl(context.getCacheDir().getAbsolutePath());

            if (useProxy) {

                proxySetting.setProxyType(ProxyType.MANUAL_SETTING);
                Log.i(TAG, "Proxy MANUAL_SETTING is enabled");
                manager.setProxySetting(proxySetting);
            } else {
                proxySetting.setProxyType(ProxyType.NONE);
                manager.setProxySetting(proxySetting);
            }

            // The environment is chosen by exact, case-sensitive equality between
            // config.getEnvironment() and each constant's toString. Any other value, including
            // null, falls back to PRODUCTION; a value that differs from STAGING's toString only in
            // letter case therefore gets PRODUCTION.
            if (ServerEnvironment.PRE_PROD.toString().equals(config.getEnvironment())) {
                manager.setServerEnvironment(ServerEnvironment.PRE_PROD);
            } else if (ServerEnvironment.PRODUCTION.toString().equals(config.getEnvironment())) {
                manager.setServerEnvironment(ServerEnvironment.PRODUCTION);
            } else if (ServerEnvironment.STAGING.toString().equals(config.getEnvironment())) {
                manager.setServerEnvironment(ServerEnvironment.STAGING);
            } else {
                manager.setServerEnvironment(ServerEnvironment.PRODUCTION);
            }

            manager.setSafetyNetApiKey(RdServiceUtils.getSafetyNetApiKey(context));
            manager.raiseExceptionForStatus(serialNo, config.getHostId(context), config.getModelId(), RdServiceUtils.getRdServiceVersion(context), config.getRdsId());

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return manager;
    }

    public String signCertificate(String deviceId) throws RDMException {
        String signedCertificate = null;
        KeyProvider keyProvider = new KeyProviderImpl(context.getCacheDir().getAbsolutePath());
        try {
            signedCertificate = keyProvider.getDeviceSignedCertificate(deviceId);
        } catch (RDMException r) {
            throw new RDMException("error while cert signing:: " + r.getMessage());
        }

        return signedCertificate;
    }

    public String getCertificateIdentifier() throws RDMException {
        String certificateIdentifier = null;
        KeyProvider keyProvider = new KeyProviderImpl(context.getCacheDir().getAbsolutePath());
        try {
            certificateIdentifier = keyProvider.getCertificateIdentifier();
        } catch (RDMException r) {
            throw new RDMException("error while requested for UIDA publick key :: " + r.getMessage());
        }

        return certificateIdentifier;
    }

    /**
     * Builds a new manager for this serial before asking; an RDMException is rewrapped with the
     * check's message prepended.
     */
    public boolean isRegistrationRequired(String serialNo) throws RDMException {
        try {
            manager = createRegistrationManager(serialNo);
            return manager.isDeviceRegistrationRequired(serialNo);
        } catch (RDMException r) {
            throw new RDMException("Error while checking device registration check." + r.getMessage());
        }
    }

    /**
     * Sends the same model, host, serial, "L0" compliance level and RDS id values that register
     * sends. Failures from the manager propagate as thrown, without rewrapping.
     */
    public boolean isOtpRequired(String serialNo) throws RDMException {
        OtpRequiredRequestParams otpRequiredRequestParams = new OtpRequiredRequestParams();
        otpRequiredRequestParams.setModelId(config.getModelId());
        otpRequiredRequestParams.setHostId(config.getHostId(context));
        otpRequiredRequestParams.setSerialNo(serialNo);
        otpRequiredRequestParams.setComplianceLevel("L0");
        otpRequiredRequestParams.setRdServiceId(config.getRdsId());

        manager = createRegistrationManager(serialNo);

        return manager.isOtpRequired(otpRequiredRequestParams);
    }

    /**
     * Only replaces the shared manager; the other manager-using methods build their own first, so
     * this call does not feed them.
     */
    public void initManager(String serialNo) {
        manager = createRegistrationManager(serialNo);
    }

    /**
     * Unlike the key-provider wrappers, a signing failure is logged and null is returned instead
     * of thrown. An exception from constructing CryptoOpsImpl, which sits outside the try, still
     * propagates.
     */
    public byte[] signData(byte[] data, String deviceId) throws RDMException {
        CryptoOps cryptoOps = new CryptoOpsImpl(context.getCacheDir().getAbsolutePath(), deviceId);
        byte[] signedByte = null;
        try {
            signedByte = cryptoOps.signData(data);
        } catch (RDMException e) {
            Log.e(TAG, "error while digital signing ::" + e.getMessage());
        }
        return signedByte;
    }


}
