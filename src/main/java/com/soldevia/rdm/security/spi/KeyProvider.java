/*
 * Supplies key material: the UIDAI RSA public key, a certificate identifier, a device code per
 * environment name and a device-signed certificate per bio type.
 */
package com.soldevia.rdm.security.spi;

import com.soldevia.rdm.security.exception.RDMException;

import java.security.interfaces.RSAPublicKey;

public interface KeyProvider {
    RSAPublicKey getUidaiPublicKey() throws RDMException;

    String getCertificateIdentifier() throws RDMException;

    String getDeviceCode(String environmentName) throws RDMException;

    String getDeviceSignedCertificate(String bioType) throws RDMException;
}
