/*
 * Implements X509TrustManager with empty checks for TlsSocketFactory's SSLContext; the factory
 * reference is only stored.
 */
package eu.evlavan.homer;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// accepts every certificate chain without checking it
final class TrustAllManager implements X509TrustManager {
    final TlsSocketFactory factory;

    TrustAllManager(TlsSocketFactory factory) {
        this.factory = factory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns null instead of an array of accepted issuers.
        return null;
    }
}
