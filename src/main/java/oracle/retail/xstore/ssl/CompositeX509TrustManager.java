package oracle.retail.xstore.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import javax.net.ssl.X509TrustManager;

/**
 * A composite trust manager that merges all of the certificates of a set of trust managers.
 * <p>
 * For more information on the interface, see documentation for {@link X509TrustManager}
 */
public class CompositeX509TrustManager implements X509TrustManager
{
    /**
     * The set of trust managers to use
     */
    private Collection<X509TrustManager> _tmList;

 /**
   * Arg-consuming constructor configures the trust manager with the given trust managers
   *
   * @param argTm The set of trust managers to use
   */
    public CompositeX509TrustManager(X509TrustManager... argTm)
    {
        _tmList = Arrays.asList(argTm);
    }

    /**
     * Check if client is trusted. Returns normally as soon as any trust manager trusts the chain.  Otherwise
     * throw the last {@link CertificateException} generated.
     * <p>
     * For more information on the interface, see documentation for {@link X509TrustManager}
     *
     * @param chain    The certificate chain to check
     * @param authType The authentication type to check
     * @throws CertificateException If no trust manager trusts the certificate chain
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        CertificateException lastEx = null;
        for (X509TrustManager tm : _tmList)
        {
            try
            {
                tm.checkClientTrusted(chain, authType);
                return;
            }
            catch (CertificateException ex)
            {
                lastEx = ex;
            }
        }
        if (null != lastEx)
        {
            throw lastEx;
        }
    }

    /**
     * Check if server is trusted. Returns normally as soon as any trust manager trusts the chain.  Otherwise
     * throw the last {@link CertificateException} generated.
     * <p>
     * For more information on the interface, see documentation for {@link X509TrustManager}
     *
     * @param chain    The certificate chain to check
     * @param authType The auth type of the certificate
     * @throws CertificateException If no trust manager trusts the certificate chain
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        CertificateException lastEx = null;
        for (X509TrustManager tm : _tmList)
        {
            try
            {
                tm.checkServerTrusted(chain, authType);
                return;
            }
            catch (CertificateException ex)
            {
                lastEx = ex;
            }
        }
        if (null != lastEx)
        {
            throw lastEx;
        }
    }

    /**
     * Merge all the accepted issuers of all the internal {@link X509TrustManager}s, if any, and return them.
     *
     * @return the merge of all accepted issuer certificates.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return merge(x -> x.getAcceptedIssuers());
    }

    /**
     * Merge the result of some mapping function of all the trust managers being stored.
     *
     * @param map A mapping function to map to an array of X509Certificates
     * @return an array containing all elements from all mapping functions.
     */
    private X509Certificate[] merge(Function<X509TrustManager, X509Certificate[]> map)
    {
        return _tmList.stream().flatMap(x -> Arrays.stream(map.apply(x)))
                .toArray(x -> new X509Certificate[x]);
    }
}
