package com.soldevia.rdm.security.impl;

/**
 * This is proxy type enum.
 */
public enum ProxyType {
    /** No proxy */
    NONE("NONE"),
    /** manual setting */
    MANUAL_SETTING("MANUAL_SETTING"),
    /** username password setting */
    USERNAME_AND_PASSWORD_SETTING("USERNAME_AND_PASSWORD_SETTING"),
    /** system proxy setting */
    USE_SYSTEM_SETTING("USE_SYSTEM_SETTING");

    private final String proxySet;

    ProxyType(String proxySet) {
        this.proxySet = proxySet;
    }

    /**
     * Returns the label, which matches the constant name. This string is what proxyObjToJson
     * stores.
     */
    @Override
    public String toString() {
        return proxySet;
    }

}
