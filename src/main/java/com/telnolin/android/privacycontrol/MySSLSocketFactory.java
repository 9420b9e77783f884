/*
 * Every createSocket overload passes its arguments unchanged to the delegate and runs the returned
 * socket through enableModernProtocols before handing it back, while the cipher-suite queries go
 * straight to the delegate. Sockets that are not SSLSockets come back untouched.
 */
package com.telnolin.android.privacycontrol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Delegates to the given factory and enables TLS 1.2 and 1.3 on every socket it creates where the
 * platform supports them (older platforms leave them off by default).
 */
public final class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * Only names that the socket itself reports as supported get enabled, so on a platform without
     * TLSv1.3 a socket just gains TLSv1.2.
     */
    public static final List<String> MODERN_PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3"); //$NON-NLS-1$ //$NON-NLS-2$

    public final SSLSocketFactory delegate;

    public MySSLSocketFactory(final SSLSocketFactory delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * The protocols are changed before this socket has run a handshake, so they apply to its first
     * handshake.
     */
    @Override
    public Socket createSocket() throws IOException {
        return enableModernProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose)
            throws IOException {
        return enableModernProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return enableModernProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException {
        return enableModernProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return enableModernProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
            final int localPort) throws IOException {
        return enableModernProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    public static Socket enableModernProtocols(final Socket socket) {
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            // This is copied into an ArrayList because the list from Arrays.asList has a fixed
            // size, and add would throw UnsupportedOperationException.
            final List<String> enabled = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // The loop walks the supported protocols rather than MODERN_PROTOCOLS, which keeps
            // unsupported names away from setEnabledProtocols, since it rejects them with
            // IllegalArgumentException. Example: with TLSv1 and TLSv1.1 enabled and TLSv1 to
            // TLSv1.2 supported, the result is TLSv1, TLSv1.1, TLSv1.2, and the entries that were
            // already enabled keep their order.
            for (final String protocol : sslSocket.getSupportedProtocols()) {
                if (MODERN_PROTOCOLS.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
