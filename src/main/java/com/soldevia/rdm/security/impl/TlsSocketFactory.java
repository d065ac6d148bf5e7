/*
 * Wraps an SSLContext's socket factory so that each of the six createSocket overloads returns its
 * socket with enabled protocols narrowed by filterTlsProtocols; cipher suite queries go straight
 * to the delegate. ApiClient installs it on each HTTPS connection it opens, so every socket those
 * connections use gets the same filtering.
 */
package com.soldevia.rdm.security.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public TlsSocketFactory(final SSLContext context) {
        this.delegate = context.getSocketFactory();
    }

    /**
     * Non-SSL sockets and null are returned untouched. If filtering or setting the protocols
     * throws, the error is logged at info level and the socket keeps the delegate's default
     * protocols.
     */
    private Socket applyProtocols(final Socket socket) {
        try {
            if (socket != null && (socket instanceof SSLSocket)) {
                ((SSLSocket) socket).setEnabledProtocols(
                        RdmSecurityUtils.filterTlsProtocols(socket));
            }
        } catch (final Exception e) {
            RdmSecurityUtils.logInfo(e.getMessage());
        }

        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return applyProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return applyProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return applyProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over an existing socket s, which is closed along with the new one when
        // autoClose is true.
        return applyProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }


}
