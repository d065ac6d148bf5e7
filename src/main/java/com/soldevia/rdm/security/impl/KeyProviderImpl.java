/*
 * Answers key and identity lookups for one context directory. Certificate expiry and the UIDAI
 * public key come from one UidaiCertificateManager, the device code from a DeviceCodeManager, and
 * the signed device certificate from the component factory's keystore.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.spi.KeyStoreManager;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.spi.KeyProvider;

import java.security.interfaces.RSAPublicKey;

public class KeyProviderImpl implements KeyProvider {

    private final String contextDirPath;
    private final UidaiCertificateManager uidaiKeyManager;

    public KeyProviderImpl(final String contextDirPath) {
        this.contextDirPath = contextDirPath;
        uidaiKeyManager = new UidaiCertificateManager(contextDirPath);
    }

    @Override
    public String getCertificateIdentifier() throws RDMException {
        // The certificate expiry value is what is returned as the identifier.
        return uidaiKeyManager.getCertificateExpiry();
    }

    @Override
    public String getDeviceCode(final String serialNo) throws RDMException {
        // A new DeviceCodeManager is built on each call rather than kept as a field.
        DeviceCodeManager codeManager = new DeviceCodeManager(contextDirPath);
        return codeManager.getDeviceCode(serialNo);
    }

    @Override
    public String getDeviceSignedCertificate(final String serialNo) throws RDMException {
        KeyStoreManager keyStoreManager = ComponentFactory.getKeyStore();
        return keyStoreManager.signPayload(contextDirPath, serialNo);
    }

    @Override
    public RSAPublicKey getUidaiPublicKey() throws RDMException {
        return uidaiKeyManager.loadUidaiPublicKey();
    }
}
