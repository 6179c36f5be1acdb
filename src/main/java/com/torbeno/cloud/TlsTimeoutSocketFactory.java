/*
 * SSL socket factory that connects, runs the TLS handshake eagerly and only then returns the
 * socket, with each stage bounded by a timeout. Every host- or address-based createSocket goes
 * through connectTls, which opens a plain socket and layers TLS over it through the wrapping
 * createSocket. Cipher-suite queries go straight to the delegate.
 */
package com.torbeno.cloud;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Performs and bounds the TLS handshake before the socket is returned. */
public final class TlsTimeoutSocketFactory extends SSLSocketFactory {
    /**
     * Used both as the TCP connect timeout and as the read timeout during the handshake,
     * regardless of timeoutMs.
     */
    private static final int DEFAULT_HANDSHAKE_TIMEOUT_MS = 3500;
    public final SSLSocketFactory delegate;
    public final int timeoutMs;

    public TlsTimeoutSocketFactory(SSLSocketFactory delegate, int timeoutMs) {
        this.delegate = delegate;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket raw = delegate.createSocket(socket, host, port, autoClose);
        // A delegate result that is not an SSLSocket is closed and rejected, so callers only ever
        // get an SSLSocket back.
        if (!(raw instanceof SSLSocket)) { raw.close(); throw new IOException("Not a TLS socket"); }
        SSLSocket ssl = (SSLSocket) raw;
        try {
            ssl.setSoTimeout(DEFAULT_HANDSHAKE_TIMEOUT_MS);
            ssl.startHandshake();
            // Only after the handshake succeeds does the read timeout switch to timeoutMs. A value
            // of 0 means reads never time out.
            ssl.setSoTimeout(timeoutMs);
            return ssl;
        } catch (IOException | RuntimeException e) {
            // A failed handshake closes the TLS socket before rethrowing. When called from
            // connectTls with autoClose true, this also closes the plain socket.
            try { ssl.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    @Override public Socket createSocket(String host, int port) throws IOException {
        return connectTls(host, port, null, 0);
    }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return connectTls(host, port, localHost, localPort);
    }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException {
        return connectTls(host.getHostAddress(), port, null, 0);
    }
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return connectTls(address.getHostAddress(), port, localAddress, localPort);
    }

    public SSLSocket connectTls(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket plain = new Socket();
        try {
            if (localAddress != null) plain.bind(new InetSocketAddress(localAddress, localPort));
            plain.connect(new InetSocketAddress(host, port), DEFAULT_HANDSHAKE_TIMEOUT_MS);
            // With autoClose true, the plain socket's lifetime follows the TLS socket. The cast
            // holds because the wrapping createSocket returns only an SSLSocket.
            return (SSLSocket) createSocket(plain, host, port, true);
        } catch (IOException | RuntimeException e) {
            // Bind, connect or handshake failures all close the plain socket before rethrowing.
            // Closing an already closed socket is harmless.
            try { plain.close(); } catch (IOException ignored) {}
            throw e;
        }
    }
}
