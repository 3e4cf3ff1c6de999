package example;

import java.time.Duration;

import oracle.retail.xstore.smtp.SMTPProperties;
import oracle.retail.xstore.sshd.client.ProxyAwareSshClient;
import oracle.retail.xstore.ssl.SSLContextFactory;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;

/**
 * Short example of the library, kept out of its jar: TLS trust, the SMTP settings, and a password
 * login over SSH, through the HTTP proxy named by http.proxyHost and http.proxyPort when they are set.
 * <p>
 * Arguments: {@code user@host:port password}
 */
public final class SecurityExample {
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private SecurityExample() {
    }

    public static void main(String[] args) throws Exception {
        // The user runs up to the first '@' and the port follows the last ':', so the host may
        // hold colons: user@::1:22 gives host ::1 and port 22.
        if (args.length != 2 || !args[0].matches("[^@]+@.+:\\d+")) {
            System.err.println("usage: SecurityExample user@host:port password");
            System.exit(2);
        }
        String user = args[0].substring(0, args[0].indexOf('@'));
        String host = args[0].substring(args[0].indexOf('@') + 1, args[0].lastIndexOf(':'));
        int port = Integer.parseInt(args[0].substring(args[0].lastIndexOf(':') + 1));

        SSLContextFactory.startup();
        System.out.println("Host name verification: " + (SSLContextFactory.isSSLHostNameVerifierEnabled() ? "on" : "off"));
        // For the user name and password only whether a value was read is printed, never the value
        // itself.
        System.out.println("SMTP server: " + SMTPProperties.getSMTPServer() + ", sender: " + SMTPProperties.getSMTPSender()
                + ", auth: " + SMTPProperties.isSmtpAuth() + ", STARTTLS: " + SMTPProperties.isSmtpStartTls()
                + ", user read: " + (SMTPProperties.getSMTPUser() != null)
                + ", password read: " + (SMTPProperties.getSMTPPass() != null));

        int status = 0;
        SshClient client = ProxyAwareSshClient.setUpDefaultClient();
        // The client is started before connecting, and stopped in finally even when the connection
        // or login fails.
        client.start();
        try (ClientSession session = client.connect(user, host, port).verify(TIMEOUT).getSession()) {
            session.addPasswordIdentity(args[1]);
            session.auth().verify(TIMEOUT);
            System.out.println("Server version: " + session.getServerVersion());
            System.out.println("Authenticated as " + user + " on " + host + ":" + port);
        } catch (Exception e) {
            System.out.println("SSH connection failed: " + e.getMessage());
            status = 1;
        } finally {
            client.stop();
        }
        // SMTPProperties leaves a non-daemon Timer running, so the example ends the JVM itself.
        System.exit(status);
    }
}
