/*
 * Declares key rotation. rotateKeys turns request params into a response. Setters configure retry
 * count, key server environment and key alias, and deleteKey removes a key by alias.
 */
package com.soldevia.rdm.security.spi;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.ServerEnvironment;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.KeyRotationResponse;

public interface KeyRotationManager {
    /**
     * Only this method declares RDMException; the setters and deleteKey declare no checked
     * exceptions.
     */
    KeyRotationResponse rotateKeys(KeyRotationRequestParams keyRotationRequestParams) throws RDMException;

    void setRetryCount(int retryCount);

    void setKeyServerEnvironment(ServerEnvironment keyServerEnvironment);

    void setKeyAlias(String keyAlias);

    void deleteKey(String keyAlias);
}
