/*
 * Builds one server SSLContext per JVM from a newly generated key pair: keytool writes a temporary
 * PKCS12 store, which is loaded and then deleted, and the context is made to build an engine once
 * while any Conscrypt provider is briefly removed from first place.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Part of the stand-in servers (not app code): the TLS side of the HTTPS stand-ins. A self-signed
 * certificate for 127.0.0.1 is made once per JVM with the JDK's keytool, at first use.
 */
public final class Tls {
    private static SSLContext context;

    private Tls() {
    }

    public static synchronized SSLContext serverContext() throws Exception {
        if (context == null) {
            File store = File.createTempFile("standin", ".p12");
            store.delete();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin",
                    "-keypass", "standin").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, "standin".toCharArray());
            }
            store.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");   // not Conscrypt, which a Robolectric sandbox puts first
            ctx.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS tables (sun.security.ssl.NamedGroup) are built once, with the first
            // provider's EC parameters; Conscrypt's refuse the binary curves, so build them without it.
            java.security.Provider first = java.security.Security.getProviders()[0];
            boolean moved = first.getName().equals("AndroidOpenSSL") || first.getName().startsWith("Conscrypt");
            if (moved) java.security.Security.removeProvider(first.getName());
            try {
                ctx.createSSLEngine();
            } finally {
                if (moved) java.security.Security.insertProviderAt(first, 1);
            }
            context = ctx;
        }
        return context;
    }
}
