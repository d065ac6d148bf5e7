/*
 * Sends JSON requests over HTTPS for one device serial number and returns the response body as a
 * string. Each call first applies the telemetry reporter's patch update, then gets a connection
 * from the host policy and installs a TlsSocketFactory whose enabled protocols are filtered.
 * sendPost builds its TLS context from trust managers that SslCertificateManager gives for the
 * serial number, and adds timeout, authentication, tenant, customer and rdsId-rdsVersion headers.
 * The read timeout, rdsId and rdsVersion are instance state that the setters fill and that stay
 * set for later calls.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.exception.SecurityPatchUpdaterException;
import com.soldevia.rdm.security.spi.SecurityPatchUpdater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class ApiClient {
    private static final RDMCipherNative cipher = new RDMCipherNative();
    SecurityPatchUpdater provider;
    private String serialNo = null;
    /**
     * Zero means unset: sendPost then uses 60 000 ms and writes that value back here. Only
     * sendPost applies it; fetch leaves the connection's read timeout as it is.
     */
    private int readTimeout;
    private String rdsId;
    private String rdsVersion;

    protected ApiClient(final String serialNo) {
        super();
        this.serialNo = serialNo;
    }

    /**
     * Gives null unless both parts have non-blank trimmed text. For example, rdsId ABC and
     * rdsVersion 2.1 give ABC-2.1, while a blank version gives null and the header is left out.
     */
    private String getRdsIdVersion() {
        if (RdmSecurityUtils.trimmedLength(rdsId) == 0
                || RdmSecurityUtils.trimmedLength(rdsVersion) == 0) {
            return null;
        }
        return rdsId + "-" + rdsVersion;
    }

    /**
     * Used by fetch. The connection must be an HttpsURLConnection or the cast throws, and fetch
     * wraps that in an RDMException.
     */
    private void configureTls(HttpURLConnection conn) throws Exception {
        final SSLContext context = SSLContext.getInstance("TLS");
        // Default trust managers: the server certificate is checked against the system trust store
        context.init(null, null, new java.security.SecureRandom());
        // The unconnected socket is only probed for which protocols survive filtering; an empty
        // result stops the call before the request is sent.
        final String[] protocols = RdmSecurityUtils.filterTlsProtocols(
            context.getSocketFactory().createSocket());
        if (protocols.length == 0) {
            throw new SecurityPatchUpdaterException("Latest Cryptographic protocol is not " +
                                                    "supported");
        }
        ((HttpsURLConnection) conn)
            .setSSLSocketFactory(new TlsSocketFactory(context));
    }

    private boolean isAuthRequired(ServerEnvironment enumEnv) throws RDMException {
        String sAuthRequired = RdmSecurityUtils.getProperty("mtom.authentication.required", enumEnv);
        // A missing property means authentication is required; any value other than true, in any
        // letter case, reads as false, so yes gives false.
        return sAuthRequired == null ? true : Boolean.parseBoolean(sAuthRequired);
    }

    private String getTenantCode(ServerEnvironment enumEnv) throws RDMException {
        return RdmSecurityUtils.getProperty("tenant.code", enumEnv);
    }

    /**
     * The URL must be https, since the connection is cast to HttpsURLConnection, and body must be
     * non-null. A handshake failure comes back as a SecurityPatchUpdaterException; every other
     * failure, including the RDMException thrown for a 404, is caught by the last clause and
     * wrapped in a new RDMException.
     */
    public String sendPost(String urlString, String body, String requestMethod,
                           ServerEnvironment enumEnv, String deviceCode)
            throws RDMException {
        try {
            provider = ComponentFactory.getTelemetryReporter();
            provider.applyPatchUpdate();
            final SslCertificateManager certificateManager = new SslCertificateManager(enumEnv);
            final TrustManager[] trustManagers = certificateManager.getTrustManagers(serialNo);

            final TlsSocketFactory socketFactory;
            try {
                final SSLContext context = SSLContext.getInstance("TLS");
                // Unlike fetch, trust comes from the per-serial trust managers, not the system
                // trust store.
                context.init(null, trustManagers, new SecureRandom());
                final String[] protocols = RdmSecurityUtils.filterTlsProtocols(
                    context.getSocketFactory().createSocket());
                if (protocols.length == 0) {
                    throw new SecurityPatchUpdaterException("Latest Cryptographic protocol is not " +
                                                            "supported");
                }

                // Set on this request's connection only, so other connections keep their own trust
                // managers.
                socketFactory = new TlsSocketFactory(context);
            } catch (Exception ex) {
                RdmSecurityUtils.logError(ex.getMessage(), ex);
                throw new RDMException(ex);
            }
            URL url = new URL(urlString);
            HttpURLConnection conn = ComponentFactory
                    .getHostPolicy().openConnection(url, serialNo);
            ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
            ((HttpsURLConnection) conn)
                .setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String arg0, SSLSession arg1) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                    }
                });

            conn.setRequestMethod(requestMethod);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The connect timeout is fixed at 60 000 ms, whatever setReadTimeout was given.
            conn.setConnectTimeout(60 * 1000);
            readTimeout = (readTimeout == 0) ? (60 * 1000) : readTimeout;
            RdmSecurityUtils.logInfo("Request readTimeOut : " + readTimeout);
            conn.setReadTimeout(readTimeout);

            final boolean required = isAuthRequired(enumEnv);
            RdmSecurityUtils.logInfo("API authentication required:" + required);
            RdmSecurityUtils.logInfo("Server Environment:" + enumEnv);

            if (required) {
                // This one date string feeds both buildAuthHeader and the Service-Date header, so
                // the two always carry the same value; the service name passed with it is the full
                // URL.
                final String date = new Date().toString();
                final String serviceName = urlString;
                final String authHeader = RDMCipherNative.buildAuthHeader(serviceName, requestMethod, body, date, enumEnv
                        .toString());
                conn.setRequestProperty("Service-Date", date);
                conn.setRequestProperty("AuthorizationInformation", authHeader);
            }

            //Adding tenant code into request header
            conn.setRequestProperty("tenantCode", getTenantCode(enumEnv));
            final String customerCode = RdmSecurityUtils.getCustomerCode(serialNo, deviceCode);
            if (RdmSecurityUtils.trimmedLength(customerCode) != 0) {
                conn.setRequestProperty("customerCode", customerCode);
            }
            // Adding rdsId-rdsVersion into request header
            final String rdsIdVersion = getRdsIdVersion();
            if (RdmSecurityUtils.trimmedLength(rdsIdVersion) != 0) {
                conn.setRequestProperty("rdsId-rdsVersion", rdsIdVersion);
            }
            // Access and send the request
            final OutputStream os = conn.getOutputStream();
            // Writing the body and then asking for the response code sends the request; a null
            // body fails here with a NullPointerException, which ends up wrapped.
            os.write(body.getBytes("UTF-8"));
            os.flush();
            final int responseCode = conn.getResponseCode();
            RdmSecurityUtils.logInfo("Server Response Code:" + responseCode);

            // 404 is the only status that throws. Any other non-200 status, such as 500, returns
            // the server's error body like a normal result, so callers must inspect the text.
            if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                throw new RDMException("Got invalid status code POST 404 Not Found");
            }

            //get the response string
            final InputStream is;
            // Only 200 reads the input stream. For any other status getErrorStream may give null,
            // and then the loop below never runs and the result is an empty string.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            final byte[] tmp = new byte[1024];
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c;
            // A status without a body has no error stream, and its body is empty.
            for (c = -1; is != null && (c = is.read(tmp)) != -1; ) {
                baos.write(tmp, 0, c);
                baos.flush();
            }
            // Decoded with the platform default charset, while the request body was encoded as
            // UTF-8.
            return new String(baos.toByteArray());
        } catch (MalformedURLException ex) {
            throw new RDMException(ex);
        } catch (SSLHandshakeException ex) {
            throw new SecurityPatchUpdaterException(ex.getMessage());
        } catch (Exception ex) {
            throw new RDMException(ex);
        }
    }

    /**
     * Stays set for every later sendPost on this instance; passing 0 brings back the 60 000 ms
     * default.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setRdsVersion(String rdsVersion) {
        this.rdsVersion = rdsVersion;
    }

    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }

    /**
     * Sends a GET with no body, no read timeout and none of sendPost's authentication or tenant
     * headers, and checks the server against the system trust store through configureTls. The
     * response is read as in sendPost, but a 404 returns its error body instead of throwing.
     */
    public String fetch(String urlStr) throws RDMException {
        try {
            URL url = new URL(urlStr);
            provider = ComponentFactory.getTelemetryReporter();
            provider.applyPatchUpdate();
            HttpURLConnection conn = ComponentFactory
                    .getHostPolicy().openConnection(url, serialNo);
            configureTls(conn);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(60 * 1000);
            final int responseCode = conn.getResponseCode();
            final InputStream is;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            final byte[] tmp = new byte[1024];
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c;
            for (c = -1; is != null && (c = is.read(tmp)) != -1; ) {
                baos.write(tmp, 0, c);
                baos.flush();
            }
            return new String(baos.toByteArray());
        } catch (MalformedURLException ex) {
            throw new RDMException(ex);
        } catch (Exception ex) {
            throw new RDMException(ex);
        }
    }

}
