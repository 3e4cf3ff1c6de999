package oracle.retail.xstore.secret;

import java.io.IOException;

/**
 * Implementations may cache; callers use getSecretAfterReload when they need the current file
 * contents.
 */
public interface SecretLoader
{
    /**
     * Returns the secret. It is up to the specific implementation to decide
     * what can cause the secret loader to retrieve a new secret.
     * @return the secret
     * @throws IOException
     */
    public String getSecret() throws IOException;

    /**
     * Signals to the {@link SecretLoader} that a new secret needs to be read.
     * @return the new secret
     * @throws IOException
     */
    public String getSecretAfterReload() throws IOException;
}
