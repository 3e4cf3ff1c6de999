/*
 * Runs ProxyAwareSshClient against a real Apache SSHD server on loopback and a tinyproxy process
 * that demands Basic authentication as proxyuser with password proxy-secret. The client goes
 * through the proxy only when the http.proxyHost and http.proxyPort system properties are set, and
 * it takes the proxy password from the PROXY_FILE_PATH file. The servers are shared by every test:
 * they start once in startServers and stop in stopServers. Each test's client and proxy properties
 * are cleared in stopClient. The last two tests drive HttpProxyConnector and BasicAuthentication
 * directly, without any network traffic.
 */
package oracle.retail.xstore.sshd.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.retail.xstore.sshd.client.proxy.BasicAuthentication;
import oracle.retail.xstore.sshd.client.proxy.HttpProxyConnector;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSH through Debian's tinyproxy, started here on a free loopback port with Basic authentication.
 */
class ProxyAwareSshClientTest {
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final Path PROXY_PASS_FILE = Paths.get(System.getenv("PROXY_FILE_PATH"));

    private static SshServer sshServer;
    private static Process tinyproxy;
    private static int proxyPort;

    @BeforeAll
    static void startServers(@TempDir Path argDir) throws Exception {
        sshServer = startSshServer("APACHE-SSHD");

        // Binding port 0 gets a free port from the OS. The socket is closed right away so
        // tinyproxy can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        // The proxy listens on loopback only, and its Basic credentials match the proxy-secret
        // that the passing tests write to the password file.
        Path config = Files.writeString(argDir.resolve("tinyproxy.conf"), "Port " + proxyPort + "\nListen 127.0.0.1\n"
                + "Allow 127.0.0.1\nBasicAuth proxyuser proxy-secret\nLogLevel Critical\n");
        // The -d option keeps tinyproxy in the foreground, so this Process is the proxy itself and
        // destroy in stopServers ends it.
        tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.toString()).inheritIO().start();
        // Polls every 50 ms until a TCP connect succeeds. It gives up, rethrowing the last connect
        // error, once the 20 s TIMEOUT has passed or the tinyproxy process has exited.
        long deadline = System.currentTimeMillis() + TIMEOUT.toMillis();
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", proxyPort)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !tinyproxy.isAlive()) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Port 0 lets the server pick a free port, which callers read back with getPort. The server
     * accepts only user pos with password ssh-secret.
     */
    private static SshServer startSshServer(String argIdentification) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "pos".equals(user) && "ssh-secret".equals(password));
        // The identification becomes the version string the client sees: "APACHE-SSHD" gives
        // SSH-2.0-APACHE-SSHD, which concurrentConnectsKeepTheirOwnTargets uses to tell the two
        // servers apart.
        CoreModuleProperties.SERVER_IDENTIFICATION.set(server, argIdentification);
        server.start();
        return server;
    }

    @AfterAll
    static void stopServers() throws Exception {
        tinyproxy.destroy();
        sshServer.stop();
    }

    private SshClient client;

    @AfterEach
    void stopClient() throws IOException {
        // The proxy properties are JVM-wide, so a test that leaves them set would send the next
        // test's client through the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (client != null) {
            client.stop();
        }
    }

    private static void useProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxyPort));
    }

    private static void writeProxyPassword(String argProxyPassword) throws IOException {
        Files.createDirectories(PROXY_PASS_FILE.getParent());
        Files.writeString(PROXY_PASS_FILE, argProxyPassword);
    }

    /**
     * Writes the proxy password before the client is set up and started. The client is kept in the
     * field so stopClient stops it, and the caller must close the returned session.
     */
    private ClientSession connect(String argProxyPassword) throws Exception {
        writeProxyPassword(argProxyPassword);
        client = ProxyAwareSshClient.setUpDefaultClient();
        client.start();
        ClientSession session = client.connect("pos", "127.0.0.1", sshServer.getPort()).verify(TIMEOUT).getSession();
        session.addPasswordIdentity("ssh-secret");
        session.auth().verify(TIMEOUT);
        return session;
    }

    @Test
    void connectsThroughTheProxy() throws Exception {
        useProxy();
        try (ClientSession session = connect("proxy-secret")) {
            assertTrue(session.isAuthenticated());
        }
    }

    @Test
    void wrongProxyPasswordFailsWithTheProxyStatus() throws Exception {
        useProxy();
        // With the wrong password, tinyproxy answers 401. The connect is expected to fail with an
        // IOException that wraps another IOException and whose message names code 401.
        Exception e = assertThrows(IOException.class, () -> connect("wrong").close());
        assertTrue(e.getCause() instanceof IOException && e.getMessage().contains("code 401"), e.toString());
    }

    @Test
    void connectsDirectlyWithoutProxyProperties() throws Exception {
        // No proxy properties are set, so the connection goes directly to the server and the wrong
        // proxy password is never used.
        try (ClientSession session = connect("wrong")) {
            assertTrue(session.isAuthenticated());
        }
    }

    @Test
    void concurrentConnectsKeepTheirOwnTargets() throws Exception {
        SshServer other = startSshServer("other");
        useProxy();
        writeProxyPassword("proxy-secret");
        client = ProxyAwareSshClient.setUpDefaultClient();
        // The first session is held at its creation until the second connect has been made.
        CountDownLatch secondConnect = new CountDownLatch(1);
        // getAndSet makes only the first created session wait. The wait is bounded by TIMEOUT, so
        // a missing countDown cannot hang the test.
        AtomicBoolean first = new AtomicBoolean(true);
        client.addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session argSession) {
                try {
                    if (first.getAndSet(false)) {
                        secondConnect.await(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        client.start();
        ConnectFuture toFirst = client.connect("pos", "127.0.0.1", sshServer.getPort());
        // Both connects are issued while the first session is still held at creation. Each session
        // must still reach its own server, as the version checks below show.
        ConnectFuture toOther = client.connect("pos", "127.0.0.1", other.getPort());
        secondConnect.countDown();
        try (ClientSession a = toFirst.verify(TIMEOUT).getSession(); ClientSession b = toOther.verify(TIMEOUT).getSession()) {
            for (ClientSession session : new ClientSession[] {a, b}) {
                session.addPasswordIdentity("ssh-secret");
                session.auth().verify(TIMEOUT);
            }
            assertEquals("SSH-2.0-other", b.getServerVersion());
            assertEquals("SSH-2.0-APACHE-SSHD", a.getServerVersion());
        } finally {
            other.stop();
        }
    }

    @Test
    void proxyReplyHandling() throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", proxyPort);
        HttpProxyConnector connector = new HttpProxyConnector(address, address);
        // The replies are a non-200 status, a line with no HTTP status, a non-numeric status and
        // an empty buffer. Each must throw IOException, and only the 403 case's message is checked
        // for its code.
        for (String bad : new String[] {"HTTP/1.1 403 Forbidden\r\n\r\n", "garbage\r\n", "HTTP/1.1 abc OK\r\n", ""}) {
            IOException e = assertThrows(IOException.class, () -> connector.messageReceived(null, reply(bad)));
            assertTrue(!bad.contains("403") || e.getMessage().contains("403"), e.getMessage());
        }
        // A 200 completes, and what the server sent behind the reply reaches the callback.
        StringBuilder completed = new StringBuilder();
        // On success the callback receives a null exception and the buffer positioned after the
        // blank line that ends the proxy reply.
        connector.registerCompleteCallback((proxy, msg, e) -> {
            byte[] rest = new byte[msg.available()];
            msg.getRawBytes(rest, 0, rest.length);
            completed.append(e).append(' ').append(new String(rest, StandardCharsets.US_ASCII));
        });
        connector.messageReceived(null, reply("HTTP/1.1 200 Connection established\r\n\r\nSSH-2.0-x\r\n"));
        // Shows the null exception, then the SSH banner bytes that followed the reply, passed
        // through unchanged.
        assertEquals("null SSH-2.0-x\r\n", completed.toString());
    }

    @Test
    void basicAuthenticationNeedsCredentials() {
        // With no default Authenticator installed, getToken has no credentials and is expected to
        // throw IllegalStateException.
        Authenticator.setDefault(null);
        assertThrows(IllegalStateException.class,
                () -> new BasicAuthentication(new InetSocketAddress("127.0.0.1", proxyPort)).getToken());
    }

    private static ByteArrayBuffer reply(String argText) {
        return new ByteArrayBuffer(argText.getBytes(StandardCharsets.US_ASCII));
    }
}
