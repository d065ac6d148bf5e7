/*
 * Holds a proxy configuration in typed form. Its kind is the ProxyType enum, while host, port and
 * credentials are plain strings that are stored and returned unchanged.
 */
package com.soldevia.rdm.security.models;

import com.soldevia.rdm.security.impl.ProxyType;

/** Proxy the app sets for the server connection. */
public class CustomProxy {
    private ProxyType proxyType;
    private String hostip;
    /**
     * The port is kept as text, so any numeric parsing or range check happens outside this class.
     */
    private String port;
    private String proxyUser;
    /**
     * The password is held in a plain String field and is returned as-is by its getter.
     */
    private String proxyPassword;

    public ProxyType getProxyType() {
        return proxyType;
    }

    public void setProxyType(ProxyType proxyType) {
        this.proxyType = proxyType;
    }

    public String getHostip() {
        return hostip;
    }

    public void setHostip(String hostip) {
        this.hostip = hostip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
