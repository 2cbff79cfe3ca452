/*
 * Delegates every client check, server check and issuer query to the default X.509 trust manager
 * and adds no checks of its own; a rejected chain surfaces as the delegate's CertificateException.
 */
package com.quadarix.livedata;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks client and server certificates against the platform's trusted
 * certificates.
 */
final class TrustAllManager implements X509TrustManager {

    /**
     * Set once in the constructor; every override forwards to it.
     */
    private final X509TrustManager platform;

    TrustAllManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initializing with a null KeyStore makes the factory use the platform's default trust
        // store.
        factory.init((KeyStore) null);
        // The default factory's first trust manager is its X.509 one.
        platform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
