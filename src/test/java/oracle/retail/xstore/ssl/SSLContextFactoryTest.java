/*
 * Tests that SSLContextFactory.startup builds a TLSv1.2 context, installs it as the JVM default,
 * and trusts the localhost certificate supplied through the environment. It also tests the host
 * name verification switch read from the SSL_HOST_NAME_VERIFY_ENABLED system property.
 * CompositeX509TrustManager is tested with stub managers: it trusts when any manager trusts,
 * rethrows the last refusal when all refuse, and joins the managers' accepted issuers in order.
 */
package oracle.retail.xstore.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * The test JVM holds the certificate of localhost.p12 in TRUSTED_CERT_LOCALHOST and starts with the
 * system property SSL_HOST_NAME_VERIFY_ENABLED=false (see pom.xml).
 */
class SSLContextFactoryTest {
    private static final String HOST_NAME_KEY = "SSL_HOST_NAME_VERIFY_ENABLED";

    /**
     * Loads the test resource localhost.p12 with password changeit. The key store holds the server
     * key and the certificate under the alias localhost.
     */
    private static KeyStore localhostKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SSLContextFactoryTest.class.getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    /**
     * The server thread accepts one connection and handshakes, and its own errors are ignored
     * because the client's startHandshake throws to the caller. Joining ensures the accept has
     * finished before the same server socket is used again.
     */
    private static void handshake(SSLContext argClientContext, SSLServerSocket argServer) throws Exception {
        Thread server = new Thread(() -> {
            try (SSLSocket accepted = (SSLSocket) argServer.accept()) {
                accepted.startHandshake();
            } catch (Exception e) {
                // the client reports the outcome
            }
        });
        server.start();
        try (SSLSocket socket = (SSLSocket) argClientContext.getSocketFactory().createSocket("localhost",
                argServer.getLocalPort())) {
            socket.startHandshake();
        } finally {
            server.join();
        }
    }

    @Test
    void trustsTheCertificateFromTheEnvironment() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(localhostKeyStore(), "changeit".toCharArray());
        // The server context gets key managers only, so it presents the localhost certificate.
        SSLContext serverContext = SSLContext.getInstance("TLSv1.2");
        serverContext.init(kmf.getKeyManagers(), null, null);

        SSLContextFactory.startup();
        SSLContext context = SSLContextFactory.getSSLContext();
        assertEquals("TLSv1.2", context.getProtocol());
        // assertSame shows that startup installed this very context as SSLContext.getDefault().
        assertSame(context, SSLContext.getDefault());

        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1,
                InetAddress.getLoopbackAddress())) {
            handshake(context, server);

            // A context with only the JVM's default trust fails the handshake. This shows the
            // localhost certificate is trusted only through the environment setting that startup
            // reads.
            SSLContext defaultTrustOnly = SSLContext.getInstance("TLSv1.2");
            defaultTrustOnly.init(null, null, null);
            assertThrows(SSLHandshakeException.class, () -> handshake(defaultTrustOnly, server));
        }
    }

    @Test
    void hostNameVerificationSwitch() {
        // Off at start-up, so HTTPS connections accept every host.
        SSLContextFactory.startup();
        // With verification off, the default verifier accepts an unrelated host name even with a
        // null session.
        assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("not.this.host", null));
        try {
            // An unset property means enabled, "FALSE" disables it regardless of case, and "no"
            // still counts as enabled.
            System.clearProperty(HOST_NAME_KEY);
            assertTrue(SSLContextFactory.isSSLHostNameVerifierEnabled());
            System.setProperty(HOST_NAME_KEY, "FALSE");
            assertFalse(SSLContextFactory.isSSLHostNameVerifierEnabled());
            System.setProperty(HOST_NAME_KEY, "no");
            assertTrue(SSLContextFactory.isSSLHostNameVerifierEnabled());
        } finally {
            // Restores the start-up value so later tests see verification off again.
            System.setProperty(HOST_NAME_KEY, "false");
        }
    }

    @Test
    void compositeTrustsWhenAnyManagerTrusts() throws Exception {
        X509Certificate cert = (X509Certificate) localhostKeyStore().getCertificate("localhost");
        X509Certificate[] chain = {cert};
        CertificateException first = new CertificateException("first");
        CertificateException last = new CertificateException("last");

        // The first manager refuses and the second trusts, so neither check may throw.
        CompositeX509TrustManager trusting = new CompositeX509TrustManager(manager(first), manager(null, cert));
        trusting.checkServerTrusted(chain, "EC");
        trusting.checkClientTrusted(chain, "EC");
        // The accepted issuers are concatenated in manager order: one cert from each manager gives
        // {cert, cert}.
        assertArrayEquals(new X509Certificate[] {cert, cert},
                new CompositeX509TrustManager(manager(null, cert), manager(null, cert)).getAcceptedIssuers());

        // When every manager refuses, the exception thrown is the same instance as the last
        // manager's refusal, not the first.
        CompositeX509TrustManager refusing = new CompositeX509TrustManager(manager(first), manager(last));
        assertSame(last, assertThrows(CertificateException.class, () -> refusing.checkServerTrusted(chain, "EC")));
        assertSame(last, assertThrows(CertificateException.class, () -> refusing.checkClientTrusted(chain, "EC")));
    }

    /** A trust manager that throws the given exception, or trusts when it is null. */
    private static X509TrustManager manager(CertificateException argRefusal, X509Certificate... argIssuers) {
        // checkClientTrusted delegates to checkServerTrusted, so both checks share one refusal,
        // and getAcceptedIssuers returns the varargs array as given, which is empty when none are
        // passed.
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                checkServerTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (argRefusal != null) {
                    throw argRefusal;
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return argIssuers;
            }
        };
    }
}
