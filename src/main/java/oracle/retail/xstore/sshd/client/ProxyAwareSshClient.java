/*
 * Builds Apache MINA SSHD clients that open their socket to an HTTP proxy instead of the SSH
 * server when both http.proxyHost and http.proxyPort are set as the client is constructed. Each
 * connect call wraps the real target in an HttpProxyConnector, stores it in that call's
 * AttributeRepository context and refreshes the proxy Authenticator. doConnect then dials the
 * proxy with that context, and the session factory builds ProxyAwareClientSession objects for the
 * resulting IO sessions. Without both properties, connections go straight to the target.
 */
package oracle.retail.xstore.sshd.client;

import dtv.util.common.CommonConstants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;

import oracle.retail.xstore.secret.ProxyAuthenticator;
import oracle.retail.xstore.sshd.client.proxy.HttpProxyConnector;
import oracle.retail.xstore.sshd.client.session.ProxyAwareClientSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.HostConfigEntry;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.future.DefaultConnectFuture;
import org.apache.sshd.client.session.ClientSessionImpl;
import org.apache.sshd.client.session.SessionFactory;
import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.future.SshFutureListener;
import org.apache.sshd.common.io.IoConnectFuture;
import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

/**
 * ProxyAwareSshClient is an SshClient that retrieves proxy info from JVM properties and
 * creates a connector for the target address through the specified proxy. Only http proxy
 * is supported here.
 */
public class ProxyAwareSshClient extends SshClient {
    private static final Logger LOG = LogManager.getLogger();

    private static final String PROXY_HOST_PROP_NAME = "http.proxyHost";
    private static final String PROXY_PORT_PROP_NAME = "http.proxyPort";

    /**
     * A null value means direct connections. The address is fixed for the client's lifetime, so
     * later property changes affect only clients built afterwards.
     */
    private final InetSocketAddress _proxyAddress;
    
    /**
     * Wrapper function to replace setUpDefaultClient() from SshClient parent class
     * @return ProxyAwareSshClient object casted to SshClient
     */
    public static SshClient setUpDefaultClient() {
        // The factory makes build() return a ProxyAwareSshClient with the builder's default
        // settings instead of a plain SshClient. The caller still has to start it.
        ClientBuilder builder = ClientBuilder.builder().factory(ProxyAwareSshClient::new);

        return builder.build();
    }

    /**
     * Constructor
     */
    public ProxyAwareSshClient() {
        String proxyHost = System.getProperty(PROXY_HOST_PROP_NAME);
        String proxyPort = System.getProperty(PROXY_PORT_PROP_NAME);
        // Both values must be non-empty. A port that is not a plain unsigned number makes
        // parseUnsignedInt throw NumberFormatException, and a port above 65535 makes the
        // InetSocketAddress constructor throw IllegalArgumentException.
        if (!StringUtils.isEmpty(proxyHost) && !StringUtils.isEmpty(proxyPort)) {
            _proxyAddress = new InetSocketAddress(proxyHost, Integer.parseUnsignedInt(proxyPort));
            LOG.info(CommonConstants.SENSITIVE_LOG_MARKER, "Http proxy server: " + _proxyAddress);

        } else {
            _proxyAddress = null;
            LOG.info("No Http proxy host or port is specified.");
        }
    }
    
    @Override
    public ConnectFuture connect(String argUsername, String argHost, int argPort) throws IOException {

        LOG.info(CommonConstants.SENSITIVE_LOG_MARKER, "ProxyAwareSshClient connect is called with remote address: "
              + argUsername + "@" + argHost + ":" + argPort);
        AttributeRepository context = null;
        if (_proxyAddress != null) {
            // The caller's host and port are kept only inside the connector, because the socket
            // itself goes to the proxy in doConnect.
            InetSocketAddress remoteAddress = new InetSocketAddress(argHost, argPort);
            HttpProxyConnector proxyConnector = new HttpProxyConnector(_proxyAddress, remoteAddress);
            // The connector travels in this connect's own context to the session it creates, so
            // connects to different targets at the same time each keep their own target.
            context = AttributeRepository.ofKeyValuePair(ProxyAwareClientSession.PROXY_CONNECTOR, proxyConnector);

            // Rereads the proxy password file and reinstalls the default Authenticator before
            // every proxied connect, so a rotated password is picked up. Direct connects skip this
            // step.
            ProxyAuthenticator.setDefault(true);
        }

        return super.connect(argUsername, argHost, argPort, context, null);
    }

    @Override
    protected SessionFactory createSessionFactory() {
        // Installs the factory below, so every session this client opens, proxied or direct, is a
        // ProxyAwareClientSession.
        return new ProxyAwareSessionFactory(this);
    }

    @Override
    protected ConnectFuture doConnect(
            String username,
            SocketAddress targetAddress,
            AttributeRepository context,
            SocketAddress localAddress,
            KeyIdentityProvider identities,
            HostConfigEntry hostConfig)
            throws IOException {
        // connector is the IO connector that exists once the client has started. The proxy path
        // never reaches the parent's doConnect, so this method checks it itself.
        if (connector == null) {
            throw new IllegalStateException(
                    "SshClient not started. Please call start() method before connecting to a server");
        }

        if (_proxyAddress != null) {
            LOG.info(CommonConstants.SENSITIVE_LOG_MARKER, MessageFormat.format("Connect to the target server {0} through proxy {1}",
                  targetAddress, _proxyAddress));
            // This future is returned to the caller at once. The parent's completion listener
            // completes it when the TCP connect to the proxy finishes or fails.
            ConnectFuture connectFuture = new DefaultConnectFuture(username + "@" + targetAddress, null);
            SshFutureListener<IoConnectFuture> listener = createConnectCompletionListener(
                    connectFuture, username, targetAddress, identities, hostConfig);

            // Dials the proxy address, not targetAddress, and passes the context so that the
            // connector set in connect reaches the session created for this socket.
            IoConnectFuture connectingFuture = connector.connect(_proxyAddress, context, localAddress);
            connectingFuture.addListener(listener);
            return connectFuture;

        } else {
            LOG.info(MessageFormat.format("Connect to the target server {0} directly", targetAddress));

            return super.doConnect(username, targetAddress, context, localAddress, identities, hostConfig);
        }
    }

    /**
     * Creates ProxyAwareClientSession instances for this client.
     */
    private static class ProxyAwareSessionFactory extends SessionFactory {
        public ProxyAwareSessionFactory(ProxyAwareSshClient argClient) {
            super(argClient);
        }

        @Override
        protected ClientSessionImpl doCreateSession(IoSession argIoSession) throws Exception {
            // The IoSession here is the socket opened by doConnect, which goes to the proxy when
            // one is configured.
            return new ProxyAwareClientSession(getClient(), argIoSession);
        }
    }
}
