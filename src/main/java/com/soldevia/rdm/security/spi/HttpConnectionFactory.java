/*
 * Contract for opening an HttpURLConnection to a URL with a connection info string. It may throw
 * any Exception.
 */
package com.soldevia.rdm.security.spi;

import java.net.HttpURLConnection;
import java.net.URL;

public interface HttpConnectionFactory {
    HttpURLConnection openConnection(URL url, String connectionInfo) throws Exception;
}
