/*
 * Declares PID data encryption into a PidEncryptedData and signing of raw bytes, with every
 * failure reported as RDMException.
 */
package com.soldevia.rdm.security.spi;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.ServerEnvironment;
import com.soldevia.rdm.security.models.PidEncryptedData;

public interface CryptoOps {
    /**
     * Deprecated overload that takes no key id, unlike the two overloads below.
     */
    @Deprecated
    PidEncryptedData encryptPidData(byte[] dataBytes) throws RDMException;

    PidEncryptedData encryptPidData(byte[] dataBytes, String encryptionKeyId) throws RDMException;

    PidEncryptedData encryptPidData(byte[] dataBytes, String encryptionKeyId, ServerEnvironment serverEnvironment) throws RDMException;

    byte[] signData(byte[] dataBytes) throws RDMException;
}
