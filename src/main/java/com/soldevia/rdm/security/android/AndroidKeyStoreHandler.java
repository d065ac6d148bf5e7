/*
 * Keeps keys and certificates in the Android platform key store, looked up by alias. Every method
 * gets a fresh "AndroidKeyStore" instance and loads it with a null parameter, so no state is held
 * between calls. loadPrivateKeyEntry is the shared read path for signPayload and loadPrivateKey,
 * and both turn a missing entry into an RDMException. saveKeyPair writes the private key with a
 * one-certificate chain, storePassword removes the alias's entry, and deleteKeyPair only logs.
 * Checked key store failures are wrapped in RDMException.
 */
package com.soldevia.rdm.security.android;

import com.soldevia.rdm.security.core.spi.KeyStoreManager;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * AndroidKeyStoreHandler handler which will handle request for read, write and remove key stores.
 *
 */
public class AndroidKeyStoreHandler extends KeyStoreManager {

    /**
     * Loads default KeyStore and extract the Private Key and its Certificate chain.
     *
     * @param alias certificate alias.
     * @return KeyStore private key entry.
     * @throws RDMException RDM exception
     **/
    private KeyStore.PrivateKeyEntry loadPrivateKeyEntry(String alias) throws RDMException {

        // Stays null when getEntry finds nothing under the alias, and callers must check for that.
        KeyStore.PrivateKeyEntry keyEntry = null;
        try {

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A null protection parameter is passed because this key store handles protection
            // itself. If the alias holds another kind of entry, the cast throws, and that is
            // rethrown below as RDMException.
            keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

        } catch (Exception e) {
            throw new RDMException("Read private key exception.", e);
        }

        return keyEntry;
    }


    /**
     * This method will return the RD-Service client certificate and can be used for authentication.
     *
     * @param alias key alias
     * @return encoded certificate
     */
    @Override
    public String signPayload(String payload, String alias) throws RDMException {

        // The result is the Base64 text of the DER-encoded certificate stored with the alias, and
        // the payload argument is not read.
        KeyStore.PrivateKeyEntry privateKeyEntry = loadPrivateKeyEntry(alias);

        if (privateKeyEntry == null) {
            throw new RDMException("Certificate not found for the given Alias.");
        }


        Certificate certificate = privateKeyEntry.getCertificate();

        String result;

        try {
            RdmSecurityUtils.logCertificateValidity((X509Certificate) certificate);

            byte[] derKey = certificate.getEncoded();
            // Bouncy Castle's encoder returns ASCII bytes, so the default charset in new String
            // does not change the text.
            result = new String(org.bouncycastle.util.encoders.Base64.encode(derKey));

        } catch (CertificateEncodingException e) {
            throw new RDMException(e);
        }

        return result;
    }

    @Override
    public boolean saveKeyPair(String privateSessionID, KeyPair keyPair, String certificate, String alias) throws RDMException {


        try {

            Certificate deviceCertificate;
            if (certificate == null) {
                // With no certificate text supplied, a self-signed certificate is built over the
                // given key pair. The 1000 and the algorithm name are passed as they stand to the
                // inherited helper.
                deviceCertificate = createSelfSignedCertificate(keyPair, 1000, "SHA1WithRSA");
            } else {
                deviceCertificate = parseCertificate(certificate);
            }

            // setKeyEntry needs a chain whose first certificate holds the public key matching the
            // private key being stored.
            Certificate[] certChain = new Certificate[]{deviceCertificate};

            // store keys in AndroidKeyStore.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // An existing entry under the same alias is replaced.
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), null, certChain);

        } catch (IOException e) {
            throw new RDMException(e);
        } catch (GeneralSecurityException e) {
            throw new RDMException(e);
        }

        // Every path that does not throw returns true.
        return true;
    }

    @Override
    public PrivateKey loadPrivateKey(String privateSessionID, String alias) throws RDMException {

        KeyStore.PrivateKeyEntry privateKeyEntry = loadPrivateKeyEntry(alias);

        if (privateKeyEntry == null) {
            throw new RDMException("Key not found for the given Alias.");
        }

        return privateKeyEntry.getPrivateKey();
    }

    @Override
    public void storePassword(String privateSessionID, String alias) throws RDMException {
        try {
            KeyStore key = KeyStore.getInstance("AndroidKeyStore");
            key.load(null);
            // Deletes whatever entry the alias holds; no password is written.
            key.deleteEntry(alias);
            RdmSecurityUtils.logInfo("Key Deleted from keyStore with alias:" + alias);
        } catch (Exception e) {
            throw new RDMException("Read private key exception.", e);
        }
    }

    @Override
    public void deleteKeyPair(String privateSessionID, String alias) throws RDMException {
        // Does nothing but log, so no key pair is removed here.
        RdmSecurityUtils.logInfo("KeyStore upgrade is not supported for non android environment");
    }
}
