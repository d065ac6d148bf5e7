/*
 * Names the two domain override choices: NONE makes setDomainOverrideDetail drop any stored
 * override, while IP_AND_PORT needs a non-empty ip and port.
 */
package com.soldevia.rdm.security.impl;

/**
 * This class is for Domain Override Options
 */
public enum DomainOverrideOption {

    /**
     * NONE.
     */
    NONE("NONE"),

    /**
     * IP_AND_PORT.
     */
    IP_AND_PORT("IP_AND_PORT");

    private final String domainOverrideOption;

    DomainOverrideOption(String domainOverrideOption) {
        this.domainOverrideOption = domainOverrideOption;
    }

    @Override
    public String toString() {
        return domainOverrideOption;
    }
}
