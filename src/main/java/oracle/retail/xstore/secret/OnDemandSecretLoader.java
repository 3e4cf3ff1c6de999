package oracle.retail.xstore.secret;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Caches the first value read from the file until getSecretAfterReload asks for a fresh read.
 */
public class OnDemandSecretLoader extends LoadEveryAccessSecretLoader implements SecretLoader
{
    // synchronization between getSecret and clearLoadedSecret has been taken care of.
    private volatile String _loadedSecret;

    /**
     * Constructor
     * @param argSecretFilePath the file that contains the secret for us to load. If this file does not exist, we will keep trying to load it.
     */
    public OnDemandSecretLoader(Path argSecretFilePath)
    {
        super(argSecretFilePath);
    }

    /**
     * Returns the secret that was in the file. The file will only be read from if the secret returned
     * was previously never fetched.
     *
     * @return the secret from the loaded file.
     * @throws IOException
     */
    @Override
    public synchronized String getSecret() throws IOException
    {
        // A failed read throws before the field is set, so the next call retries the file instead
        // of caching a failure.
        if(_loadedSecret == null)
        {
            _loadedSecret = super.getSecret();
        }
        return _loadedSecret;
    }

    @Override
    public String getSecretAfterReload() throws IOException
    {
        // Clearing and reading are two separate locked calls, so another thread may refill the
        // cache between them, and both callers then get whatever it read.
        clearLoadedSecret();
        return getSecret();
    }

    private synchronized void clearLoadedSecret()
    {
        _loadedSecret = null;
    }
}
