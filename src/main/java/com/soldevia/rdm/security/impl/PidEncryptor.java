/*
 * Encrypts a PID XML block and signs byte data for one device serial number. encryptPid stamps the
 * current time, and encryptPidForCurrentEnv maps the certificate file's environment name to a
 * ServerEnvironment. buildPidData then encrypts the block and its hash under a fresh session key
 * and encrypts that key for the environment's certificate. signWithKeystore loads the private key
 * and checks the key pair, and signPayload signs either through Java's Signature or natively,
 * depending on the platform.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.PidEncryptedData;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

public class PidEncryptor {
    /**
     * Maps the registered environment's name, which UidaiCertificateManager.getEnvironmentName
     * gives, to ServerEnvironment. Any unmapped name gives null.
     */
    private static final Map<String, Object> environmentsByName = new HashMap<String, Object>();

    static {
        environmentsByName.put("STAGING", ServerEnvironment.STAGING);
        environmentsByName.put("PRE_PROD", ServerEnvironment.PRE_PROD);
        environmentsByName.put("PRODUCTION", ServerEnvironment.PRODUCTION);
    }

    private CryptoHelper pidCipher = null;
    private UidaiCertificateManager certificateInfo = null;
    private final String serialNo;
    ApiClient apiClient;


    public PidEncryptor(String serialNo) {

        this.pidCipher = new CryptoHelper();
        this.serialNo = serialNo;
        this.certificateInfo = new UidaiCertificateManager(serialNo);
        this.apiClient = new ApiClient(serialNo);
    }

    /**
     * Only a platform name equal to ANDROID uses Java's SHA256withRSA with a fresh SecureRandom;
     * any other platform gets the key as PEM and signs natively. A null platform name fails at the
     * equals call with an unchecked exception that these catches do not handle.
     */
    private byte[] signPayload(byte[] toSign, PrivateKey key) throws RDMException {

        try {
            final String platformName = RdmSecurityUtils.getPlatform();
            RdmSecurityUtils.logInfo("envType::" + platformName);

            if (platformName.equals("ANDROID")) {
                final Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initSign(key, new SecureRandom());
                sig.update(toSign);
                return sig.sign();
            } else {
                final String pemKey = RdmSecurityUtils.privateKeyToPem(key);
                return RDMCipherNative.signWithPrivateKey(toSign, pemKey);
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new RDMException(ex);
        } catch (InvalidKeyException ex) {
            throw new RDMException(ex);
        } catch (SignatureException ex) {
            throw new RDMException(ex);
        }
    }

    protected PidEncryptedData encryptPid(byte[] pidXml) throws RDMException {
        final String ts = RdmSecurityUtils.formatTimestamp(System.currentTimeMillis());
        return encryptPidForCurrentEnv(pidXml, ts);
    }

    protected PidEncryptedData encryptPidForCurrentEnv(byte[] pidXml, String ts)
            throws RDMException {
        // If getEnvironmentName gives the same name on both calls, buildPidData always finds the
        // two equal. PRODUCTION maps to PRODUCTION and takes the named key, while PRE_PROD or
        // STAGING match in the else branch, so the pre-prod certificate path is reached only by
        // calling buildPidData directly. An unmapped name gives null, which fails at the name()
        // call in buildPidData.
        final String keyFileEnv = certificateInfo.getEnvironmentName();
        return buildPidData(pidXml, ts, (ServerEnvironment) environmentsByName
                .get(keyFileEnv));

    }

    protected PidEncryptedData buildPidData(byte[] pidXml, String ts,
                                            ServerEnvironment serverEnvironment)
            throws RDMException {
        // A new random session key per call encrypts both the PID and its hash, with the same
        // timestamp.
        byte[] sessionKey = CryptoUtil.generateRandomBytes();
        final byte[] pidXmlSHA = pidCipher.sha256(pidXml);

        final String encData = pidCipher.symmetricCrypt(pidXml, sessionKey, ts, true);
        final String encPidSHA = pidCipher.symmetricCrypt(pidXmlSHA, sessionKey, ts, false);
        RdmSecurityUtils.logInfo("Provided serverEnvironment::" + serverEnvironment);
        final String envNameFromFile = certificateInfo.getEnvironmentName();
        RdmSecurityUtils.logInfo("Found Environment in cert file:" + envNameFromFile);
        final String encryptedSessionKey;
        final String uidaiCertIdentifier;
        // A certificate file naming PRODUCTION, with PRODUCTION requested, uses the named key for
        // the serial and its certificate expiry as identifier. With PRE_PROD it resolves the
        // pre-prod certificate for the serial and uses that certificate's RSA public key and
        // formatted end date. Any other file name must equal serverEnvironment's name, so STAGING
        // with STAGING uses the named key, while STAGING with PRODUCTION throws the mismatch
        // error.
        if (envNameFromFile.equals(ServerEnvironment.PRODUCTION.name())) {
            if (serverEnvironment.equals(ServerEnvironment.PRODUCTION)) {
                encryptedSessionKey = pidCipher.encryptWithNamedKey(sessionKey, serialNo);
                uidaiCertIdentifier = certificateInfo.getCertificateExpiry();
                RdmSecurityUtils.logInfo("Used Production Certificate to encrypt the PID block." +
                                         " CI: "
                                         + uidaiCertIdentifier);

            } else if (serverEnvironment.equals(ServerEnvironment.PRE_PROD)) {
                final String uidaiPublicKey = RdmSecurityUtils.resolvePreprodCert(serialNo);
                final X509Certificate certificate = (X509Certificate) RdmSecurityUtils
                        .parseCertificate(uidaiPublicKey);
                // The certificate's key must be RSA, or this cast fails.
                final RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
                encryptedSessionKey = pidCipher.encryptWithPublicKey(sessionKey, key);
                uidaiCertIdentifier = RdmSecurityUtils
                        .formatDate(certificate.getNotAfter());
                RdmSecurityUtils.logInfo(
                        "Used Pre-Prod Certificate(from url/from file) to encrypt the PID block." +
                        " CI: " +
                        uidaiCertIdentifier);

            } else {
                throw new RDMException("Registration Environment & encryption environment mismatch" +
                                       ".");
            }
        } else {
            if (envNameFromFile.equals(serverEnvironment.name())) {
                encryptedSessionKey = pidCipher.encryptWithNamedKey(sessionKey, serialNo);
                uidaiCertIdentifier = certificateInfo.getCertificateExpiry();
                RdmSecurityUtils.logInfo("Used " + envNameFromFile +
                                         "(from file) to encrypt the PID block. CI: "
                                         + uidaiCertIdentifier);

            } else {
                throw new RDMException("Registration Environment & encryption environment mismatch" +
                                       ".");
            }
        }
        final PidEncryptedData data = new PidEncryptedData();
        data.setEncryptedPidData(encData);
        data.setEncryptedPidHash(encPidSHA);
        data.setEncryptedSessionKey(encryptedSessionKey);
        data.setTimestamp(ts);
        data.setUidaiCertIdentifier(uidaiCertIdentifier);
        return data;

    }

    protected byte[] signWithKeystore(byte[] toSign, String keyAlias, String passwordValue)
            throws RDMException {
        try {
            final PrivateKey clientKey = com.soldevia.rdm.security.core.ComponentFactory
                    .getKeyStore().loadPrivateKey(keyAlias, passwordValue);
            RdmSecurityUtils.logInfo("Got Private key from keystore...");

            // The modulus bytes as a String, the serial number and the password go to
            // verifyKeyPairIntegrity before signing, so an exception there means nothing is
            // signed. Every exception is logged and wrapped in RDMException.
            String modulus = new String(((RSAKey) clientKey).getModulus().toByteArray());
            RdmSecurityUtils.verifyKeyPairIntegrity(serialNo, modulus, passwordValue);
            return signPayload(toSign, clientKey);

        } catch (Exception ex) {
            RdmSecurityUtils.logError(ex.getMessage(), ex);
            throw new RDMException(ex);
        }
    }

}
