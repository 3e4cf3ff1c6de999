package oracle.retail.xstore.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory class to assist with configuring the SSL Context.  Callers can fetch the {@link SSLContext} via
 * {@link #getSSLContext()}.
 *
 * <p>
 * <b>Property Prefix:</b> <code>TRUSTED_CERT_</code>
 *
 */
public class SSLContextFactory
{
    private static final Logger LOG = LogManager.getLogger(SSLContextFactory.class);

    private static final String X_509_CERT_TYPE = "X.509";
    private static final String ENV_VAR_PREFIX = "TRUSTED_CERT_";
    private static final String SSL_HOST_NAME_ENABLED_KEY = "SSL_HOST_NAME_VERIFY_ENABLED";
    private static final SSLContextFactory INSTANCE = new SSLContextFactory();

    /**
     * Get the SSLContext to use
     *
     * @return The configured SSLContext, or the system default if it could not be configured
     */
    public static SSLContext getSSLContext() throws NoSuchAlgorithmException
    {
        if (INSTANCE.tlsContext != null)
        {
            return INSTANCE.tlsContext;
        }
        else
        {
            return SSLContext.getDefault();
        }
    }

    /**
     * Helper method to return true if SSL Host Name Verification is enabled.  It is enabled unless the setting is
     * explicitly <code>false</code>.
     * 
     * Disabling it is <em>not recommended for production</em>, as certificates not matching their host are then
     * trusted
     * 
     * @return True if Host Name Verification is enabled
     */
    public static boolean isSSLHostNameVerifierEnabled()
    {
        String enableSSLHostNameVerifier = System.getenv(SSL_HOST_NAME_ENABLED_KEY);
        if (enableSSLHostNameVerifier == null)
        {
            enableSSLHostNameVerifier = System.getProperty(SSL_HOST_NAME_ENABLED_KEY);
        }
        return !"false".equalsIgnoreCase(enableSSLHostNameVerifier);
    }

    /**
     * Method to allow startup / initialization to be called on static class
     */
    public static void startup()
    {
        // Nothing needed, just is a dummy method to allow for clients to call startup() method on this framework class
    }

    /**
     * Helper method to configure default SSL Context to open trust all SSL Hosts
     * 
     * @param argContext The context to configure
     */
    private static void disableSSLVerification(SSLContext argContext)
    {
        HttpsURLConnection.setDefaultSSLSocketFactory(argContext.getSocketFactory());
        HostnameVerifier allHostsValid = new HostnameVerifier()
        {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                return true;
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
    }

    /** TLS SSL Context for secure communications, will be null if SSL was unable to be configured properly */
    private SSLContext tlsContext = null;

    /**
     * Private Constructor configures the SSL Context using environment settings
     */
    private SSLContextFactory()
    {
        SSLContext defaultContext = null;
        SSLContext newContext = null;

        try
        {
            defaultContext = SSLContext.getDefault();

            // Gets the default X509TrustManger
            X509TrustManager defaultTm = getDefaultX509TrustManager();

            // Gets the CUSTOM X509TrustManger
            X509TrustManager customTm = getCustomX509TrustManager();

            LOG.info("Combining default and custom trust certificates");

            // Create a combined trust manager object
            X509TrustManager uberTm = new CompositeX509TrustManager(defaultTm, customTm);

            // Store to a temporary context in case anything goes wrong
            SSLContext tempContext = SSLContext.getInstance("TLSv1.2");
            tempContext.init(null, new TrustManager[] {uberTm}, null);
            newContext = tempContext;

            // Set as default so java uses in built functions and make self
            // reference to return
            SSLContext.setDefault(newContext);

            LOG.info("Set default SSLContext to the combined default and custom trust");

            // if we really don't want to worry about host name verification,
            // disable it
            if (!isSSLHostNameVerifierEnabled())
            {
                LOG.warn("Disabled SSL Host Name Verification.  Not intended for Production");
                disableSSLVerification(SSLContext.getDefault());
            }
        }
        catch (GeneralSecurityException | IOException ex)
        {
            LOG.warn("Could not build SSLContext due to: {}, falling back to default", ex.getMessage(), ex);

            // Something went wrong, clear the new context and allow the system to use its own defaults.
            newContext = null;

            if (defaultContext != null)
            {
                SSLContext.setDefault(defaultContext);
            }
        }

        this.tlsContext = newContext;
    }

    /**
     * Method that returns the name of the certificate to import as using the environment entry passed in, get the name
     * of the certificate without the prefix.
     *
     * @param entry The environment entry for the certificate
     * @return The cert name to import without the prefix
     */
    private String getCertNameToImport(Map.Entry<String, String> entry)
    {
        return entry.getKey().substring(ENV_VAR_PREFIX.length());
    }

    /**
     * Method to fetch the set of environment entries that may be imported as trust certificates
     *
     * @return The set of environment entries
     */
    private Set<Map.Entry<String, String>> getCertsToImport()
    {
        return System.getenv().entrySet();
    }

    /**
     * Method to configure a X509TrustManager instance using the custom settings.  If no custom trust certificates have
     * been specified, then the returned manager has no trust certificates.
     *
     * @return A X509 Trust Manager configured with the correct custom certificates
     */
    private X509TrustManager getCustomX509TrustManager()
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
    {
        LOG.info("Loading custom trust certificates");
        // The custom trust store
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null);

        CertificateFactory factory = CertificateFactory.getInstance(X_509_CERT_TYPE);

        for (Map.Entry<String, String> entry : getCertsToImport())
        {
            if (isCertToImport(entry))
            {
                importCert(trustStore, factory, entry);
            }
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        return getX509TrustManager(tmf);
    }

    /**
     * Method to configure a X509TrustManager instance using the default settings
     *
     * @return A X509 Trust Manager configured with the default certificates
     */
    private X509TrustManager getDefaultX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException
    {
        LOG.info("Loading default trust certificates");

        // Gets the default X509TrustManger
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        // Null means default keystore
        tmf.init((KeyStore) null);

        return getX509TrustManager(tmf);
    }

    /**
     * Method to fetch the 509 trust manger from the Trust Manager Factory.  If more than one is found, the first one
     * found will be returned.
     *
     * @param tmf The trust manager factory to search
     * @return The first X509TrustManager found, or null if there is none
     */
    private X509TrustManager getX509TrustManager(TrustManagerFactory tmf)
    {
        X509TrustManager defaultTm = null;
        for (TrustManager tm : tmf.getTrustManagers())
        {
            if (tm instanceof X509TrustManager)
            {
                defaultTm = (X509TrustManager) tm;
                break;
            }
        }

        return defaultTm;
    }

    /**
     * Method to import the certificates of an environment entry into a trust store
     *
     * @param trustStore The trust set to import into
     * @param factory The factory used to build certs
     * @param entry The certificate entry to extract certificate from
     */
    private void importCert(KeyStore trustStore, CertificateFactory factory, Map.Entry<String, String> entry)
            throws CertificateException, KeyStoreException
    {
        String certName = getCertNameToImport(entry);
        LOG.info("Loading trust certificate " + certName);
        Collection<? extends Certificate> certs =
            factory.generateCertificates(
                new ByteArrayInputStream(
                        entry.getValue().getBytes(
                            StandardCharsets.US_ASCII)));

        int index = 0;
        for (Certificate cert : certs)
        {
            trustStore.setCertificateEntry(certName + (index++), cert);
        }
    }

    /**
     * Method to check if a specified environment entry starts with the correct cert prefix.
     *
     * @param entry The entry to check
     * @return False if the entry is NOT for a certificate to import
     */
    private boolean isCertToImport(Map.Entry<String, String> entry)
    {
        return entry.getKey().startsWith(ENV_VAR_PREFIX);
    }
}
