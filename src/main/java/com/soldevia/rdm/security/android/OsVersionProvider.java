package com.soldevia.rdm.security.android;

import android.os.Build;

import com.soldevia.rdm.security.core.spi.AliasProvider;

/**
 * Supplies the Android OS release version.
 *
 */
public class OsVersionProvider implements AliasProvider {

    @Override
    public String getAlias() {
        // Returns the release string, not the numeric API level.
        return Build.VERSION.RELEASE;
    }
}
