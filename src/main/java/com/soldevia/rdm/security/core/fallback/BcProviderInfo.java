/*
 * Supplies the fixed device id "BC" through the TokenSupplier interface.
 */
package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.spi.TokenSupplier;

public class BcProviderInfo implements TokenSupplier{

    @Override
    public String getDeviceId() {
        return "BC";
    }
}
