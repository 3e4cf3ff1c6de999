/*
 * Tests that ProxyAuthenticator.setDefault installs a JVM-wide Authenticator that answers proxy
 * requests with the password read from the file named by PROXY_FILE_PATH, and copies the same
 * credentials into the SMTP proxy system properties. Both tests rewrite that one file and change
 * the JVM's default authenticator, so each test sets up the file and the default itself before
 * checking. The expected user name proxyuser is not written by this test, so it must come from the
 * test environment.
 */
package oracle.retail.xstore.secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.retail.xstore.smtp.SMTPProperties;

import org.junit.jupiter.api.Test;

class ProxyAuthenticatorTest {
    /**
     * Paths.get throws on a null argument, so an unset PROXY_FILE_PATH fails class initialization
     * before any test runs.
     */
    private static final Path PROXY_PASS_FILE = Paths.get(System.getenv("PROXY_FILE_PATH"));

    private static PasswordAuthentication askForProxyCredentials() {
        // The host, port and scheme are arbitrary. The call goes to the default Authenticator, and
        // the result is null when no default is installed.
        return Authenticator.requestPasswordAuthentication("proxy.test", null, 3128, "http", "proxy", "Basic", null,
                Authenticator.RequestorType.PROXY);
    }

    private static void writePassword(String argPassword) throws IOException {
        Files.createDirectories(PROXY_PASS_FILE.getParent());
        Files.writeString(PROXY_PASS_FILE, argPassword);
    }

    @Test
    void installsTheDefaultAuthenticatorFromTheEnvironment() throws IOException {
        // The trailing newline must be stripped, because the assertions below expect the password
        // first-secret.
        writePassword("first-secret\n");
        ProxyAuthenticator.setDefault(true);
        PasswordAuthentication auth = askForProxyCredentials();
        assertEquals("proxyuser", auth.getUserName());
        assertEquals("first-secret", new String(auth.getPassword()));
        assertEquals("proxyuser", System.getProperty(SMTPProperties.SMTP_PROXY_USER_PROP));
        assertEquals("first-secret", System.getProperty(SMTPProperties.SMTP_PROXY_PW_PROP));

        // A rotated file is seen only when a reload is asked for.
        writePassword("second-secret");
        // Passing false keeps the cached first-secret even though the file now holds
        // second-secret, and passing true rereads the file.
        ProxyAuthenticator.setDefault(false);
        assertEquals("first-secret", new String(askForProxyCredentials().getPassword()));
        ProxyAuthenticator.setDefault(true);
        assertEquals("second-secret", new String(askForProxyCredentials().getPassword()));
        assertEquals("second-secret", System.getProperty(SMTPProperties.SMTP_PROXY_PW_PROP));
    }

    @Test
    void emptyPasswordFileInstallsNothing() throws IOException {
        // A whitespace-only file, which trims to empty, is expected to install no authenticator.
        writePassword(" \n");
        // Clears any authenticator left by the other test, so the null result below can only come
        // from setDefault installing nothing.
        Authenticator.setDefault(null);
        ProxyAuthenticator.setDefault(true);
        assertNull(askForProxyCredentials());
    }
}
