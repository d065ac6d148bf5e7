/*
 * Stores a UIDAI certificate-data record as JSON in a file named uidaiCertData under a storage
 * directory, and reads it back to check it against the certificate for the registered environment.
 * saveCertificateData copies fields from a device response into that file, marks the store as
 * unified and removes any pre-prod certificate file. loadUidaiPublicKey and getCertificateExpiry
 * read the same file and may verify its signature. They then require the RSA key built from the
 * stored modulus and exponent to match the key in the environment's certificate, returning either
 * that key or the certificate's expiry. The readers depend on an earlier save; without the file
 * they throw RDMException.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.exception.CertificateValidationException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.UidaiCertificateData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class UidaiCertificateManager {
    /**
     * Directory holding uidaiCertData and pre-prodUidaiCert; it is also passed to RdmSecurityUtils
     * and to the verifier, which read their own state from it.
     */
    private final String storageDir;
    /**
     * Used only by verifyCertificateSignature.
     */
    private CryptoHelper verifier;
    private CertificateProvider certProvider;

    protected UidaiCertificateManager(String storageDir){
        this.storageDir = storageDir;
        verifier = new CryptoHelper();
        certProvider = new CertificateProvider();
    }

    /**
     * Rebuilds the signed payload from the stored fields and checks it against the stored
     * signature. The stored environment string must name a ServerEnvironment constant, or valueOf
     * throws IllegalArgumentException.
     */
    private boolean verifyCertificateSignature(UidaiCertificateData responseBean) throws RDMException {
        String content = buildSignedPayload(responseBean);
        return verifier.verifySignature(storageDir, content, responseBean.getSignature(), ServerEnvironment.valueOf(responseBean.getEnvironment()));
    }

    /**
     * Field order is fixed and must match what was signed. The first six fields are appended
     * directly, so a null one becomes the text "null", while the six optional ones become "".
     * Signature and environment are not included. Example: txnId "T1", status "Y", modulus "M",
     * exponent "E", certIdentifier "C", signedDeviceCert "S", all optional null gives "T1YMECS".
     */
    private String buildSignedPayload(UidaiCertificateData r) {
        return r.getTxnId() +
                r.getStatus() +
                r.getModulus() +
                r.getExponent() +
                r.getCertIdentifier() +
                r.getSignedDeviceCert() +
                (r.getDeviceCode() != null ? r.getDeviceCode() : "") +
                (r.getTimestamp() != null ? r.getTimestamp() : "") +
                (r.getNonce() != null ? r.getNonce() : "") +
                (r.getPreProdCI() != null ? r.getPreProdCI() : "") +
                (r.getPreProdKeyModulas() != null ? r.getPreProdKeyModulas() : "") +
                (r.getPreProdKeyPublicExponent() != null ? r.getPreProdKeyPublicExponent() : "");
    }

    protected RSAPublicKey loadUidaiPublicKey() throws RDMException {
        BufferedReader reader = null;
        try {
            // A missing file makes FileReader throw FileNotFoundException, which the catch below
            // wraps in RDMException.
            reader = new BufferedReader(new FileReader(storageDir + "/uidaiCertData"));
            ObjectMapper objectMapper = new ObjectMapper();
            // Extra JSON properties in the stored file are ignored instead of failing the read.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            UidaiCertificateData responseData = objectMapper.readValue(reader, UidaiCertificateData.class);
            // Because of short-circuit evaluation, the signature is checked only when
            // RdmSecurityUtils reports validation is required.
            if (RdmSecurityUtils.isUidaiPublicKeyValidationRequired(storageDir) && !verifyCertificateSignature(responseData)) {
                throw new CertificateValidationException("Uidai certificate compromised");
            }

            // The environment comes from RdmSecurityUtils, not from the environment field stored
            // in the file.
            ServerEnvironment registeredEnvironment = RdmSecurityUtils.getRegisteredEnvironment(storageDir);
            RdmSecurityUtils.logInfo("Certificate Environment ::" + registeredEnvironment.name());

            RSAPublicKey responsePublicKey = RdmSecurityUtils.buildRsaPublicKey(responseData.getModulus(), responseData.getExponent());

            // The certificate is chosen by the registered environment's name, so the stored key is
            // compared against that environment's certificate.
            X509Certificate uidaiCert = (X509Certificate) RdmSecurityUtils.parseCertificate(CertificateProvider.getCertificateForEnvironment(registeredEnvironment.name()));

            // An invalid certificate stops the method before its key is used.
            if (!RdmSecurityUtils.isCertificateValid(uidaiCert)) {
                RdmSecurityUtils.logInfo("UIDAI certificate is not valid. Environment : " + registeredEnvironment);
                throw new CertificateValidationException("UIDAI certificate is not valid");
            }
            RSAPublicKey rsaPublicKey = (RSAPublicKey) uidaiCert.getPublicKey();

            // The strings RdmSecurityUtils.decryptBytes returns for both encoded keys are compared
            // case-insensitively; any difference throws CertificateValidationException.
            String certPublicKeyHash = RdmSecurityUtils.decryptBytes(rsaPublicKey.getEncoded());
            if (!RdmSecurityUtils.decryptBytes(responsePublicKey.getEncoded()).equalsIgnoreCase(certPublicKeyHash)) {
                RdmSecurityUtils.logInfo("UIDAI client and server public key hash mismatch");
                throw new CertificateValidationException("UIDAI public key mismatch");
            }

            // Returns the certificate's key, not the one built from the file; they have already
            // passed the comparison above.
            return rsaPublicKey;
        } catch (IOException e) {
            throw new RDMException(e);
        } finally {
            // reader is still null if opening the file failed; close errors are ignored so they
            // cannot hide the real result.
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }

    }

    /**
     * Overwrites uidaiCertData with the given response. It returns true on success and otherwise
     * throws, so it never returns false.
     */
    protected boolean saveCertificateData(TRDeviceResponseData responseData, ServerEnvironment environment) throws RDMException {
        BufferedWriter writer = null;
        try {
            // FileWriter truncates any existing file, so an earlier record is replaced, not
            // appended to.
            writer = new BufferedWriter(new FileWriter(storageDir + "/uidaiCertData"));
            UidaiCertificateData uidaiCertificateData = new UidaiCertificateData();
            uidaiCertificateData.setTxnId(responseData.getTxnId());
            uidaiCertificateData.setStatus(responseData.getStatus());
            uidaiCertificateData.setModulus(responseData.getUidaiKeyModulas());
            uidaiCertificateData.setExponent(responseData.getUidaiKeyPublicExponent());
            uidaiCertificateData.setCertIdentifier(responseData.getUidaiCI());
            uidaiCertificateData.setSignedDeviceCert(responseData.getSignedDeviceCert());
            uidaiCertificateData.setSignature(responseData.getSignature());
            // The environment is taken from the argument, not from the response;
            // verifyCertificateSignature later converts it back with valueOf.
            uidaiCertificateData.setEnvironment(environment.name());
            uidaiCertificateData.setDeviceCode(responseData.getDeviceCode());
            uidaiCertificateData.setTimestamp(responseData.getTimestamp());
            uidaiCertificateData.setNonce(responseData.getNonce());
            uidaiCertificateData.setPreProdCI(responseData.getUidaiPreProdCI());
            uidaiCertificateData.setPreProdKeyModulas(responseData.getUidaiPreProdKeyModulas());
            uidaiCertificateData.setPreProdKeyPublicExponent(responseData.getUidaiPreProdKeyPublicExponent());

            ObjectMapper objectMapper = new ObjectMapper();
            // Null fields are left out of the JSON, so they read back as null. buildSignedPayload
            // then turns the optional ones into "".
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            writer.write(objectMapper.writeValueAsString(uidaiCertificateData));
            // Flushed before the follow-up steps; the writer itself is closed in the finally
            // block.
            writer.flush();

            // Reached only after the write succeeded, so the store is marked unified only when
            // uidaiCertData holds the new record.
            RdmSecurityUtils.setUidaiCertificateUnified(storageDir);
            // Delete pre-prod certificate file if it exists
            File preProdCertFile = new File(storageDir + "/pre-prodUidaiCert");
            if (preProdCertFile.exists()) {
                preProdCertFile.delete();
                RdmSecurityUtils.logInfo("Deleted UIDAI pre-prod certificate file");
            }

            return true;
        } catch (IOException e) {
            throw new RDMException(e);
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Repeats the read, signature, validity and key-match checks of loadUidaiPublicKey, then
     * returns the certificate's notAfter date in the form RdmSecurityUtils.formatDate produces.
     */
    protected String getCertificateExpiry() throws RDMException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(storageDir + "/uidaiCertData"));
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            UidaiCertificateData responseData = objectMapper.readValue(reader, UidaiCertificateData.class);
            if (RdmSecurityUtils.isUidaiPublicKeyValidationRequired(storageDir) && !verifyCertificateSignature(responseData)) {
                throw new CertificateValidationException("Uidai certificate compromised");
            }
            RSAPublicKey responsePublicKey = RdmSecurityUtils.buildRsaPublicKey(responseData.getModulus(), responseData.getExponent());
            ServerEnvironment registeredEnvironment = RdmSecurityUtils.getRegisteredEnvironment(storageDir);
            X509Certificate uidaiCert = (X509Certificate) RdmSecurityUtils.parseCertificate(CertificateProvider.getCertificateForEnvironment(registeredEnvironment.name()));

            if (!RdmSecurityUtils.isCertificateValid(uidaiCert)) {
                RdmSecurityUtils.logInfo("UIDAI certificate is not valid. Environment : " + registeredEnvironment);
                throw new CertificateValidationException("UIDAI certificate is not valid");
            }

            RSAPublicKey rsaPublicKey = (RSAPublicKey) uidaiCert.getPublicKey();
            String certPublicKeyHash = RdmSecurityUtils.decryptBytes(rsaPublicKey.getEncoded());
            if (!RdmSecurityUtils.decryptBytes(responsePublicKey.getEncoded()).equalsIgnoreCase(certPublicKeyHash)) {
                RdmSecurityUtils.logInfo("UIDAI client and server public key hash mismatch");
                throw new CertificateValidationException("UIDAI public key mismatch");
            }
            return RdmSecurityUtils.formatDate(uidaiCert.getNotAfter());

        } catch (IOException e) {
            throw new RDMException(e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Returns the environment name saved in uidaiCertData without checking any signature. It
     * checks that the file exists first, so a missing file gives a message naming the file.
     */
    protected String getStoredEnvironment() throws RDMException {
        BufferedReader reader = null;
        try {
            String filePath = storageDir + "/uidaiCertData";
            if (!new File(filePath).exists()) {
                // This RDMException is not an IOException, so it passes the catch below unchanged;
                // reader is still null here.
                throw new RDMException("File not found. fileName : " + "/uidaiCertData");
            }
            reader = new BufferedReader(new FileReader(storageDir + "/uidaiCertData"));
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            UidaiCertificateData responseData = objectMapper.readValue(reader, UidaiCertificateData.class);
            return responseData.getEnvironment();
        } catch (IOException e) {
            throw new RDMException(e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Reads the registered environment from RdmSecurityUtils instead of the file, so it can
     * disagree with getStoredEnvironment.
     */
    public String getEnvironmentName() {
        return RdmSecurityUtils.getRegisteredEnvironment(storageDir).name();
    }
}
