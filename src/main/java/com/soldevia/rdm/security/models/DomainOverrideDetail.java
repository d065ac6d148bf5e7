/*
 * Pairs a DomainOverrideOption with the host and port to use instead of the server's. All three
 * fields are mutable and null until set.
 */
package com.soldevia.rdm.security.models;

import com.soldevia.rdm.security.impl.DomainOverrideOption;

/** Host and port that replace the server's in every URL. */
public class DomainOverrideDetail {
    private DomainOverrideOption domainOverrideOption;
    private String ip;
    /**
     * The port is text, so any parsing or range check happens outside this class.
     */
    private String port;

    public DomainOverrideOption getDomainOverrideOption() {
        return domainOverrideOption;
    }

    public void setDomainOverrideOption(DomainOverrideOption domainOverrideOption) {
        this.domainOverrideOption = domainOverrideOption;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
