/*
 * Opens HTTPS connections for a session, optionally through an HTTP proxy described by the
 * session's CustomProxy settings. For the system-setting and user-and-password types,
 * openConnection first fills host and port from the device. It then builds a java.net.Proxy, and
 * applyProxyAuth adds a Basic credentials header where the proxy type needs one. Any exception
 * along the way falls back to a direct connection. Both paths cast to HttpsURLConnection, so the
 * URL must use https.
 */
package com.soldevia.rdm.security.android;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;
import com.soldevia.rdm.security.impl.ProxyType;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CustomProxy;
import com.soldevia.rdm.security.spi.HttpConnectionFactory;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpConnectionFactory implementation for <tt>android</tt> os with proxy support.
 *
 */
public class ProxyConnectionFactory implements HttpConnectionFactory {


    private String getProxyHost(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
        wifiManager.getConnectionInfo();

        // From API 14 on, the host comes from the JVM property https.proxyHost, which may be null
        // when no proxy is set. Older releases read android.net.Proxy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {


            return System.getProperty("https.proxyHost");
        } else {


            return Proxy.getHost(ctx);
        }

    }
    private HttpsURLConnection applyProxyAuth(HttpsURLConnection httpsURLConnection,CustomProxy customProxy) {

        RdmSecurityUtils.logInfo("Current Proxy Setting : " +customProxy.getProxyType());
        RdmSecurityUtils.logInfo("CustomProxy connection : " +httpsURLConnection.usingProxy());
        // Only the user-and-password and manual types get the header; a system-setting proxy is
        // used without credentials.
        if (customProxy.getProxyType().equals(ProxyType.USERNAME_AND_PASSWORD_SETTING) || customProxy.getProxyType().equals(ProxyType.MANUAL_SETTING)) {
            String userCredentials = customProxy.getProxyUser() + ":" + customProxy.getProxyPassword();
            // Example: user u and password p give "u:p", and the header value is "Basic dTpw".
            // NO_WRAP keeps the value on one header line.
            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);

            httpsURLConnection.setRequestProperty("Proxy-Authorization", basicAuth);
        }

        return httpsURLConnection;
    }

    private String getProxyPort(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
        wifiManager.getConnectionInfo();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // This is the same system-property source as the host, so the two values match.
            return System.getProperty("https.proxyPort");
        } else {
            return String.valueOf(Proxy.getPort(ctx));
        }
    }

    @Override
    public HttpURLConnection openConnection(URL url, String privateSessionID) throws Exception {

        try {

            Context ctx = AppContextHolder.getContext().getApplicationContext();
            CustomProxy customProxy = RdmSecurityUtils.getProxySettings(privateSessionID);
            HttpsURLConnection httpsConnection;
            java.net.Proxy javaProxy;


            // With null settings or type NONE, no proxy is used.
            if (customProxy != null && !customProxy.getProxyType().equals(ProxyType.NONE)) {
                // For these two types, host and port from the stored settings are overwritten by
                // the device values. Manual settings keep their stored host and port.
                if (customProxy.getProxyType().equals(ProxyType.USE_SYSTEM_SETTING) || customProxy.getProxyType().equals(ProxyType.USERNAME_AND_PASSWORD_SETTING)) {
                    customProxy.setHostip(getProxyHost(ctx));
                    customProxy.setPort(getProxyPort(ctx));
                }

                // A missing or non-numeric port makes parseInt throw, which falls back to the
                // direct connection below. A port outside 0 to 65535 makes the address constructor
                // throw, with the same fallback.
                javaProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(customProxy.getHostip(), Integer.parseInt(customProxy.getPort())));
                httpsConnection = (HttpsURLConnection) url.openConnection(javaProxy);
                httpsConnection = applyProxyAuth(httpsConnection, customProxy);
            } else {


                httpsConnection = (HttpsURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
            }
            return (HttpsURLConnection) httpsConnection;

        } catch (Exception ex) {

            RdmSecurityUtils.logInfo("Error came during getting proxy :" + ex.getMessage());
            RdmSecurityUtils.logInfo("Continue using normal connection");

            // This cast sits outside the try, so for a non-HTTPS URL its ClassCastException leaves
            // the method.
            return (HttpsURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);

        }
    }


}
