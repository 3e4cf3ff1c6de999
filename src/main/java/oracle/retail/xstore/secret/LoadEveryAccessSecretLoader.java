package oracle.retail.xstore.secret;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a default secret loader - it reads a secret file every single time a secret is asked for.
 * This could load quickly or slowly depending on the file system.
 *
 */
public class LoadEveryAccessSecretLoader implements SecretLoader
{
    /**
     * Only the constructor warns about a missing file; later reads do not log here and report a
     * missing file as an IOException.
     */
    private static final Logger LOG = LogManager.getLogger();

    private Path _secretFilePath;

    /**
     * Constructor
     * @param argSecretFilePath the file that contains the secret for us to load. If this file does not exist, we will keep trying to load it.
     */
    public LoadEveryAccessSecretLoader(Path argSecretFilePath)
    {
        _secretFilePath = argSecretFilePath;

        // A missing file is not fatal, so the file may be created after construction and still be
        // picked up on the next read.
        if(!Files.exists(argSecretFilePath))
        {
            LOG.warn("Secret file {} does not exist", argSecretFilePath);
        }
    }

    @Override
    public String getSecret() throws IOException
    {
        // Every call reads the whole file again, so edits take effect at once. Trim drops a
        // trailing newline or spaces, so a file holding "abc\n" yields "abc".
        return new String(Files.readAllBytes(getSecretFilePath()), StandardCharsets.UTF_8).trim();
    }

    @Override
    public String getSecretAfterReload() throws IOException
    {
        // Since every read already goes to disk, a reload needs no extra step.
        return getSecret();
    }

    /**
     * Returns the location of the file that contains the secret we want to load.
     * @return the secret file path
     */
    protected Path getSecretFilePath()
    {
        return _secretFilePath;
    }
}
