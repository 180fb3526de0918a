/*
 * Builds at most once a TLS socket factory whose trust store holds a single certificate read from
 * the class path, and hands it out through getInstance. create turns the resource into a key
 * store, the key store into trust managers and those into an SSLContext, whose socket factory
 * becomes the delegate. Each overridden method forwards to that delegate unchanged, so the class
 * adds nothing beyond the trust it was built with.
 */
package io.repro.android.network;

import io.repro.android.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS sockets that trust only the certificate shipped next to this class as "pinned.crt".
 * getInstance() gives null when no such certificate ships, and connections then use the platform's
 * trust.
 */
public final class PinnedSslSocketFactory extends SSLSocketFactory {

    private static final String CERTIFICATE = "pinned.crt";

    /**
     * Kept apart from instance so that a null result, from a missing or unreadable certificate, is
     * also remembered and create is never run a second time.
     */
    private static boolean loaded = false;
    private static PinnedSslSocketFactory instance;

    private final SSLSocketFactory delegate;

    private PinnedSslSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Synchronized so concurrent first callers cannot both run create; later calls just read the
     * cached result.
     */
    public static synchronized PinnedSslSocketFactory getInstance() {
        if (!loaded) {
            loaded = true;
            instance = create();
        }
        return instance;
    }

    private static PinnedSslSocketFactory create() {
        try (InputStream in = PinnedSslSocketFactory.class.getResourceAsStream(CERTIFICATE)) {
            if (in == null) {
                return null;
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream gives an empty, initialised store; without it
            // setCertificateEntry would throw because the store has not been loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("pinned", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // leaves the default source.
            context.init(null, trust.getTrustManagers(), null);
            return new PinnedSslSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException | IOException e) {
            Logger.error("PinnedSslSocketFactory: the pinned certificate could not be loaded.", e);
            return null;
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
