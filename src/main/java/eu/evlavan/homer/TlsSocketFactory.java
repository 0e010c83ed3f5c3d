/*
 * An Apache HttpClient SSLSocketFactory whose sockets come from its own SSLContext. That context
 * has a TrustAllManager as its only trust manager, so server certificate chains are not checked.
 * With restrictCiphers set, each socket is limited to the listed cipher suites and protocol
 * versions; if the platform rejects a list, the socket keeps its defaults. The layered
 * createSocket also sets the host name on the underlying socket's address, then runs the factory's
 * host name verifier on the new socket.
 */
package eu.evlavan.homer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class TlsSocketFactory extends SSLSocketFactory {
    SSLContext sslContext;
    boolean restrictCiphers;
    static final String[] CIPHER_SUITES = new String[] {
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA",
            "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
            "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5"
    };
    static final String[] PROTOCOLS = new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" };

    public TlsSocketFactory(KeyStore truststore, boolean restrictCiphers) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // The truststore goes to the Apache superclass, which supplies the host name verifier used
        // below.
        super(truststore);
        this.restrictCiphers = restrictCiphers;
        sslContext = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        TrustManager[] tms = tmf.getTrustManagers();
        // Only the TrustAllManager is installed; key managers and the random source are null,
        // leaving those to the platform's defaults.
        sslContext.init(null, new TrustManager[] { new TrustAllManager(this) }, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
        if (restrictCiphers) {
            try {
                // setEnabledCipherSuites throws IllegalArgumentException if any listed suite is
                // unsupported. The protocols are then never set, so both stay at their defaults.
                socket.setEnabledCipherSuites(CIPHER_SUITES);
                socket.setEnabledProtocols(PROTOCOLS);
            } catch (IllegalArgumentException exception) {
            }
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // make the wrapped socket report the requested host name
        try {
            // Writes the requested host into InetAddress's private hostName field; where that
            // field doesn't exist, the exception is swallowed and the address is left as it was.
            Field hostNameField = InetAddress.class.getDeclaredField("hostName");
            hostNameField.setAccessible(true);
            hostNameField.set(socket.getInetAddress(), host);
        } catch (Exception e) {
        }
        // Layers TLS over the already connected socket; with autoClose, closing the TLS socket
        // also closes the one underneath.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        if (restrictCiphers) {
            try {
                sslSocket.setEnabledCipherSuites(CIPHER_SUITES);
                sslSocket.setEnabledProtocols(PROTOCOLS);
            } catch (IllegalArgumentException exception) {
            }
        }
        // verify throws IOException when the certificate doesn't match the host, so such a socket
        // is never returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
