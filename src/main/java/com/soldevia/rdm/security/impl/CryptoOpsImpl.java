/*
 * Gives PID encryption and data signing through one PidEncryptor built for the context directory.
 * The three encryptPidData overloads differ only in which helper method they reach: no service id,
 * a service id for the current environment, or a service id with an explicit environment.
 * Construction also persists the registered environment for that directory.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.PidEncryptedData;
import com.soldevia.rdm.security.spi.CryptoOps;

public class CryptoOpsImpl implements CryptoOps {

    private final String contextDirPath;
    private final String serialNo;
    private PidEncryptor helper;

    public CryptoOpsImpl(final String contextDirPath, final String serialNo) throws RDMException {
        this.contextDirPath = contextDirPath;
        this.serialNo = serialNo;
        this.helper = new PidEncryptor(contextDirPath);
        RdmSecurityUtils.persistRegisteredEnvironment(contextDirPath);
    }

    @Override
    public PidEncryptedData encryptPidData(final byte[] pidData) throws RDMException {
        return helper.encryptPid(pidData);
    }

    @Override
    public PidEncryptedData encryptPidData(final byte[] pidData, final String rdServiceId) throws RDMException {
        return helper.encryptPidForCurrentEnv(pidData, rdServiceId);
    }

    @Override
    public PidEncryptedData encryptPidData(final byte[] pidData, final String rdServiceId,
                                           final ServerEnvironment environment) throws RDMException {
        return helper.buildPidData(pidData, rdServiceId, environment);
    }

    @Override
    public byte[] signData(final byte[] data) throws RDMException {
        // Signing uses the keystore under the context path and the serial number fixed at
        // construction.
        return helper.signWithKeystore(data, contextDirPath, serialNo);
    }

}
