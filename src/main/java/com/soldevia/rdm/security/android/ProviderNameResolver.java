package com.soldevia.rdm.security.android;

import android.os.Build;

import com.soldevia.rdm.security.spi.TokenSupplier;

/**
 * Supplies the security provider name: none from API 28 on, "BC" before.
 *
 */
public class ProviderNameResolver implements TokenSupplier {

    @Override
    public String getDeviceId() {

        String providerName;
        // From API 28 an empty string is returned, never null; below that, the name BC.
        if (Build.VERSION.SDK_INT >= 28){
            providerName = "";
        }else {
            providerName ="BC";
        }
        return providerName;
    }
}
