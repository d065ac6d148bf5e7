/*
 * Keeps one signed SSL certificate file per tenant and turns it into trust managers.
 * getTrustManagers builds them through buildTrustManagers, which first calls
 * downloadSslCertificate. That method either skips the fetch, or fetches certificate JSON,
 * verifies its signature, overwrites the tenant file, records the version in the settings store
 * and empties the shared trust manager cache. Every read of the file goes through readSslCertPem,
 * which checks the signature again before the PEM is Base64-decoded and parsed. The file lives in
 * a folder named by the tenant id and is called "sslCert" followed by the environment.
 */
package com.soldevia.rdm.security.impl;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;

import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.SSLCertificateDetail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslCertificateManager {

    /**
     * Appended to the certificate file name and passed to the property lookup and to each
     * signature check, so each environment has its own file per tenant.
     */
    private ServerEnvironment environment;
    /**
     * Static, so it is shared by every instance, with one entry per tenant. It is reset only after
     * a successful download.
     */
    private static final Map<String, TrustManager[]> trustManagers = new ConcurrentHashMap<>();

    public SslCertificateManager(ServerEnvironment environment) {
        this.environment = environment;
    }

    //Method to set trust managers to null.
    private void clearTrustManagers() {
        // Empties the entries of every tenant, not just the one downloaded, so each tenant
        // rebuilds on its next getTrustManagers call.
        trustManagers.clear();
    }

    private void storeCertVersion(String tenantId, int version) throws RDMException {
        try {
            SettingsStore dbHandler = new SettingsStore();

            // Chooses insert or update: a stored version of zero trimmed length means there is no
            // setting yet, so saveSetting is used; otherwise updateSetting replaces the value.
            if (RdmSecurityUtils.trimmedLength(getCertVersion(tenantId)) == 0) {
                dbHandler.saveSetting(tenantId, "ssl_cert_version", String.valueOf(version));
            } else {
                dbHandler.updateSetting(tenantId, "ssl_cert_version", String.valueOf(version));
            }
        } catch (RDMDBException dbError) {
            throw new RDMException(dbError.getMessage());
        } catch (RDMException exception) {
            throw new RDMException(exception.getMessage());
        }
    }

    /**
     * Returns true as soon as any X509 certificate in the stored PEM passes isCertificateValid. It
     * returns false when none does or when the PEM holds no certificate, and objects of other
     * types are skipped. Despite the name, true means a valid certificate was found, and that is
     * what lets downloadSslCertificate skip the fetch.
     */
    private boolean isCertificateExpired(String tenantId) throws RDMException {

        try {

            byte[] certBytes = readCertificateBytes(tenantId);
            //Parse the PEM objects held in the certificate bytes
            PEMParser pemReader = new PEMParser(new InputStreamReader(new ByteArrayInputStream(certBytes)));

            RdmSecurityUtils.logInfo("Checking Certificate Expiration");
            Object obj;

            while ((obj = pemReader.readObject()) != null) {
                if (obj instanceof X509CertificateHolder
                        && RdmSecurityUtils.isCertificateValid(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) obj))) {
                    return true;
                }
            }

            RdmSecurityUtils.logInfo("Certificate Expired Download new Certificate");
            return false;

        } catch (IOException ioError) {
            throw new RDMException(ioError.getMessage());
        } catch (Exception error) {
            throw new RDMException(error.getMessage());
        }
    }

    /**
     * The file holds the PEM text Base64-encoded, so it is decoded here into the PEM bytes that
     * PEMParser reads; readSslCertPem has already checked the signature.
     */
    private byte[] readCertificateBytes(String tenantId) throws RDMException {
        String certPEM = readSslCertPem(tenantId);
        return org.bouncycastle.util.encoders.Base64.decode(certPEM);
    }

    //Build the trust manager.
    private TrustManager[] buildTrustManagers(String tenantId) throws RDMException {

        try {

            // Runs the download check first, so a stale or missing file is replaced before it is
            // read. A successful download clears the cache, and getTrustManagers then stores the
            // new result.
            downloadSslCertificate(tenantId, false);
            RdmSecurityUtils.logInfo("Using rotated SSL Certificate");
            //build trust store
            KeyStore trustStore = RdmSecurityUtils.buildTrustStore(readCertificateBytes(tenantId));

            KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());

            kmf.init(trustStore, null);

            TrustManagerFactory tmFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // Trust decisions come from the keystore built from this tenant's certificate alone,
            // not from the platform's default trust store.
            tmFactory.init(trustStore);

            return tmFactory.getTrustManagers();
        } catch (Exception e) {
            throw new RDMException(e.getMessage());
        }
    }

    /**
     * The parameter is the tenant id, used as the folder name.
     */
    private String readSslCertPem(String parentDir) throws RDMException {

        BufferedReader input = null;

        try {

            //Build file path
            String certFilePath = parentDir + File.separator + "sslCert" + environment;
            //Check if file is exist or not
            if (!RdmSecurityUtils.fileExists(certFilePath)) {

                throw new RDMException("SSLCert File not exist");
            }

            input = new BufferedReader(new FileReader(certFilePath));
            // Only the first line is read, so the JSON written by downloadSslCertificate must fit
            // on one line.
            String jsonString = input.readLine();
            SSLCertificateDetail sslCertificateDetail = (SSLCertificateDetail) RdmSecurityUtils
                    .fromJson(jsonString, SSLCertificateDetail.class);
            boolean isValid = false;
            //Verifying signature
            CryptoHelper cply = new CryptoHelper();
            // The signature is checked on every read, not just at download, so a file changed on
            // disk is rejected here. Any failure, including a missing file, is logged and rethrown
            // as RDMException.
            isValid = cply.verifySignature(parentDir, sslCertificateDetail.getEncodedSSLCertPEM(),
                    sslCertificateDetail.getSignature(), environment);

            if (!isValid) {

                throw new RDMException("SSLCert signature validation failed");

            }
            return sslCertificateDetail.getEncodedSSLCertPEM();

        } catch (Exception error) {

            RdmSecurityUtils.logError("Error  :" + error.getMessage(), error);
            throw new RDMException("Error :" + error.getMessage() + error.getStackTrace());

        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException logOrIgnore) {
                //Ignored intentionally
            }
        }
    }

    private String getCertVersion(String tenantId) throws RDMDBException, RDMException {

        SettingsStore dbHandler = new SettingsStore();
        return dbHandler.loadSetting(tenantId, "ssl_cert_version");
    }

    /**
     * Downloads and stores the SSL certificate unless a valid one is already present.
     * @param tenantId    tenant id, also the folder holding the certificate file
     * @param forceUpdate download without checking the stored certificate
     * @throws RDMException if download, verification or storage fails
     */
    public void downloadSslCertificate(String tenantId, boolean forceUpdate) throws
            RDMException {
        BufferedWriter output = null;
        try {
            //If there is a need to check expiry
            // check files exist
            String fileName = tenantId + File.separator + "sslCert" + environment;
            // With forceUpdate the stored file is never inspected and a download always follows.
            if (!forceUpdate) {
                if (RdmSecurityUtils.fileExists(fileName) && isCertificateExpired(tenantId)) {

                    String certVersion = getCertVersion(tenantId);

                    // An empty stored version counts as "0". Example: with a valid certificate and
                    // stored version "1", 1 < 2, so a new one is still downloaded; with version
                    // "2" or higher the old file is kept and the method returns.
                    if (Integer.parseInt(RdmSecurityUtils
                            .trimmedLength(certVersion) == 0 ? "0" : certVersion) >= 2) {
                        RdmSecurityUtils.logInfo("Certificate is still valid continuing with old "
                                + "certificate");
                        return;
                    }
                }
            }
            RdmSecurityUtils.logInfo("Downloading SSL PEM File");

            ApiClient apiClient = new ApiClient(tenantId);
            String downloadURL = RdmSecurityUtils.getProperty("rdm.ssl.certificate.url", environment);
            String response = apiClient.fetch(downloadURL);

            SSLCertificateDetail sslCertificateDetail = (SSLCertificateDetail) RdmSecurityUtils
                    .fromJson(response, SSLCertificateDetail.class);

            CryptoHelper cply = new CryptoHelper();
            boolean isValid = false;

            // The signature is checked before anything is written, so a failed check throws and
            // leaves the existing file and version untouched.
            isValid = cply
                    .verifySignature(tenantId, sslCertificateDetail.getEncodedSSLCertPEM(),
                            sslCertificateDetail.getSignature(), environment);

            if (isValid) {

                RdmSecurityUtils.logInfo("SSLCert Signature is Valid");
            } else {

                RdmSecurityUtils.logInfo("Signature failed during downloading ssl certificate");
                throw new RDMException("SSLCert signature validation failed");
            }

            //Store the certificate
            output = new BufferedWriter(new FileWriter(fileName, false));
            // The whole response JSON is written over the old file, because readSslCertPem later
            // needs the signature as well as the PEM.
            output.write(response);
            output.newLine();
            output.flush();

            // The version is saved after the file is written, and the cache is cleared last, so
            // the next getTrustManagers call builds from the new file.
            storeCertVersion(tenantId, sslCertificateDetail.getVersion());
            clearTrustManagers();

        } catch (IOException e) {
            throw new RDMException(e.getMessage());
        } catch (RDMDBException e) {
            throw new RDMException(e.getMessage());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException logOrIgnore) {
                //Ignored intentionally
            }

        }
    }

    /**
     * Built once per tenant, from that tenant's certificate, and reused until a download clears
     * the cache. Callers wait while one of them builds.
     */
    public TrustManager[] getTrustManagers(String tenantId) throws RDMException {

        // Locking the map itself makes the get, build and put one step per caller, so a tenant's
        // trust managers are not built twice at once here. The download inside the build may clear
        // the map while the lock is held.
        synchronized (trustManagers) {
            TrustManager[] tenantTrustManagers = trustManagers.get(tenantId);
            if (tenantTrustManagers == null) {

                tenantTrustManagers = buildTrustManagers(tenantId);
                trustManagers.put(tenantId, tenantTrustManagers);
            }

            return tenantTrustManagers;
        }
    }
}
