/*
 * Checks the static SMTPProperties getters against values the test JVM's environment supplies. The
 * user name and password come from the files named by SMTP_USER_PATH and SMTP_PASS_PATH, with
 * trailing newlines trimmed. Loading the class is also expected to set the SMTP proxy user
 * property from the proxy credential setup.
 */
package oracle.retail.xstore.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class SMTPPropertiesTest {
    @Test
    void readsSettingsFromTheEnvironmentAndSecretFiles() throws Exception {
        // All three secret files are written before the first getter call below, so their contents
        // are in place when the class reads them.
        Path proxyPass = Paths.get(System.getenv("PROXY_FILE_PATH"));
        Files.createDirectories(proxyPass.getParent());
        Files.writeString(proxyPass, "proxy-secret");
        Files.writeString(Paths.get(System.getenv("SMTP_USER_PATH")), "mailer\n");
        Files.writeString(Paths.get(System.getenv("SMTP_PASS_PATH")), "mail-secret\n");
        // Clearing the property first means the final assertion passes only if the property is set
        // again.
        System.clearProperty(SMTPProperties.SMTP_PROXY_USER_PROP);

        assertEquals("smtp.example.test", SMTPProperties.getSMTPServer());
        assertEquals("pos@example.test", SMTPProperties.getSMTPSender());
        assertFalse(SMTPProperties.isSmtpAuth());
        // The message records that isSmtpStartTls reports true when SMTP_START_TLS is unset.
        assertTrue(SMTPProperties.isSmtpStartTls(), "unset SMTP_START_TLS defaults to true");
        assertEquals("mailer", SMTPProperties.getSMTPUser());
        assertEquals("mail-secret", SMTPProperties.getSMTPPass());
        // Loading the class installed the proxy credentials.
        assertEquals("proxyuser", System.getProperty(SMTPProperties.SMTP_PROXY_USER_PROP));
    }
}
