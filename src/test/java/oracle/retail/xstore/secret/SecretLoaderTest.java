/*
 * Contrasts two SecretLoader implementations reading one file in a fresh temp directory.
 * LoadEveryAccessSecretLoader rereads the file on every getSecret call. OnDemandSecretLoader keeps
 * its first successful read until getSecretAfterReload rereads the file. Both trim surrounding
 * whitespace, and both throw IOException while the file is missing.
 */
package oracle.retail.xstore.secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecretLoaderTest {
    @TempDir
    Path dir;

    @Test
    void loadEveryAccessReadsTheFileEachTime() throws IOException {
        Path file = dir.resolve("secret");
        SecretLoader loader = new LoadEveryAccessSecretLoader(file);
        assertThrows(IOException.class, loader::getSecret);

        // Leading spaces and the newline are trimmed, so "  first\n" reads as first.
        Files.writeString(file, "  first\n");
        assertEquals("first", loader.getSecret());
        Files.writeString(file, "second\n");
        assertEquals("second", loader.getSecret());
        assertEquals("second", loader.getSecretAfterReload());
    }

    @Test
    void onDemandKeepsTheFirstValueUntilReload() throws IOException {
        Path file = dir.resolve("secret");
        SecretLoader loader = new OnDemandSecretLoader(file);
        // A failed read caches nothing, so the file is read once it exists.
        assertThrows(IOException.class, loader::getSecret);

        Files.writeString(file, "first\n");
        assertEquals("first", loader.getSecret());
        Files.writeString(file, "second\n");
        // The file now says second, but the cached first is still returned.
        assertEquals("first", loader.getSecret());
        assertEquals("second", loader.getSecretAfterReload());
        Files.writeString(file, "third\n");
        // The reload cached second, so third in the file stays unseen until the next reload.
        assertEquals("second", loader.getSecret());
    }
}
