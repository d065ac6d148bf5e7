/*
 * Opens HTTPS connections after applying the proxy described by the saved settings to the whole
 * JVM through system properties and the default Authenticator. openConnection reads a CustomProxy,
 * picks a setup by its type, then opens the URL. Any failure along the way, an unsupported type
 * included, is logged and answered with a direct connection. Properties set here stay in force for
 * later connections.
 */
package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.ProxyType;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.models.CustomProxy;
import com.soldevia.rdm.security.spi.HttpConnectionFactory;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ProxyConnectionFactory implements HttpConnectionFactory {

	private void setManualProxy(final CustomProxy proxy) {
		System.setProperty("https.proxyHost", proxy.getHostip());
		System.setProperty("https.proxyPort", proxy.getPort());
		// An empty value lifts the JDK's default ban on Basic authentication for HTTPS proxy
		// tunnels.
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
	}

	private void setSystemProxy(final CustomProxy proxy) {
		System.setProperty("java.net.useSystemProxies", "true");
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
	}

	private void setProxyAuthenticator(final CustomProxy proxy) {
		// The default Authenticator is replaced only when both user and password are present, and
		// it then answers every request with them.
		if (proxy.getProxyPassword() != null && proxy.getProxyUser() != null) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(proxy.getProxyUser(), proxy.getProxyPassword().toCharArray());
				}
			});
		}
	}

	@Override
	public HttpURLConnection openConnection(URL url, String savedSettings) throws Exception {
		try {
			CustomProxy proxy = RdmSecurityUtils.getProxySettings(savedSettings);
			if (proxy != null && !proxy.getProxyType().equals(ProxyType.NONE)) {
				if (proxy.getProxyType().equals(ProxyType.USE_SYSTEM_SETTING)) {
					// Caught below, so this type ends in a direct connection.
					throw new RDMException(proxy.getProxyType() + " is not supported in windows");
				}
				if (proxy.getProxyType().equals(ProxyType.MANUAL_SETTING)) {
					setManualProxy(proxy);

				}
				if (proxy.getProxyType().equals(ProxyType.USERNAME_AND_PASSWORD_SETTING)) {
					setSystemProxy(proxy);
				}
				this.setProxyAuthenticator(proxy);

				RdmSecurityUtils.logInfo("Current Proxy Setting : " + proxy.getProxyType());

				return (HttpsURLConnection) url.openConnection();
			} else {
				return (HttpsURLConnection) url.openConnection();
			}
		} catch (Exception e) {
			RdmSecurityUtils.logInfo("Error came during getting proxy :" + e.getMessage());
			RdmSecurityUtils.logInfo("Continue using normal connection");
			// The cast needs an https URL; for other schemes it fails here as well and the
			// exception reaches the caller.
			return (HttpsURLConnection) url.openConnection();
		}

	}
}
