/*
 * Mirrors CustomProxy field for field, except that the proxy type is a plain String instead of the
 * ProxyType enum. Host, port and credentials are stored and returned unchanged.
 */
package com.soldevia.rdm.security.models;

/** The proxy setting as stored. */
public class ProxyDAO {
    /**
     * Conversion between this text and ProxyType happens outside this class. Any string, including
     * null, is accepted here.
     */
    private String proxyType;
    private String hostip;
    private String port;
    private String proxyUser;
    private String proxyPassword;

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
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
