/*
 * Uses the current operating system's platform name, from the OS library, as the alias.
 */
package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.core.spi.AliasProvider;

import org.jsoftbiz.utils.OS;

public class OsPlatformProvider implements AliasProvider {

    @Override
    public String getAlias() {
        return OS.getOs().getPlatformName();
    }
}
