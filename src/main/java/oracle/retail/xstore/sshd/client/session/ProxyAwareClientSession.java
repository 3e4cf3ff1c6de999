package oracle.retail.xstore.sshd.client.session;

import java.io.IOException;
import java.net.InetSocketAddress;

import oracle.retail.xstore.sshd.client.proxy.IStatefulProxyConnector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.ClientFactoryManager;
import org.apache.sshd.client.session.ClientProxyConnector;
import org.apache.sshd.client.session.ClientSessionCreator;
import org.apache.sshd.client.session.ClientSessionImpl;
import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.io.IoWriteFuture;
import org.apache.sshd.common.util.Readable;
import org.apache.sshd.common.util.net.SshdSocketAddress;

/**
 * The SSH session with support for connecting via proxy servers.
 *
 */
public class ProxyAwareClientSession extends ClientSessionImpl {
    private static final Logger LOG = LogManager.getLogger();

    /** The proxy connector that a connect hands to its own session in the connection context. */
    public static final AttributeKey<ClientProxyConnector> PROXY_CONNECTOR = new AttributeKey<>();

    private IStatefulProxyConnector _proxyConnector;

    public ProxyAwareClientSession(ClientFactoryManager argManager, IoSession argSession) throws Exception {
        super(argManager, argSession);
    }

    /**
     * The connector from this session's connection context comes first, then the client's.
     */
    @Override
    public ClientProxyConnector getClientProxyConnector() {
        AttributeRepository context = getConnectionContext();
        ClientProxyConnector proxy = (context == null) ? null : context.getAttribute(PROXY_CONNECTOR);
        return (proxy != null) ? proxy : super.getClientProxyConnector();
    }

    /**
     * Synchronized so that a connector set or cleared on one path is seen by messageReceived on
     * another.
     */
    public synchronized IStatefulProxyConnector getProxyConnector() {
        return _proxyConnector;
    }

    /**
     * While a connector is set, every incoming read goes to it and bypasses SSH parsing; only the
     * bytes behind the proxy's HTTP reply come back through onProxyComplete. Once onProxyComplete
     * clears it, normal SSH handling resumes.
     */
    @Override
    public void messageReceived(Readable argBuffer) throws Exception {
        IStatefulProxyConnector proxy = getProxyConnector();
        if (proxy != null) {
            LOG.info("Client session forwards message to proxy connector...");

            proxy.messageReceived(getIoSession(), argBuffer);
        } else {
            LOG.debug("Client session handles the received message...");

            super.messageReceived(argBuffer);
        }
    }

    public synchronized void setProxyConnector(IStatefulProxyConnector argProxyConnector) {
        _proxyConnector = argProxyConnector;
    }

    @Override
    protected void checkKeys() throws IOException {
        // Records the actual connect address as TARGET_SERVER so that super.checkKeys() sees it.
        // Non-Inet addresses are left untouched.
        if (getConnectAddress() instanceof InetSocketAddress) {
            setAttribute(ClientSessionCreator.TARGET_SERVER, new SshdSocketAddress((InetSocketAddress)getConnectAddress()));
        }
        super.checkKeys();
    }

    /**
     * Overridden to suppress sending the client ID string here. It is sent together with the kex-init proposal by
     * sendStartSsh().
     *
     * @see ClientSessionImpl#sendClientIdentification()
     */
    @Override
    protected IoWriteFuture sendClientIdentification() throws Exception {
        // Left empty since the client identification is sent from sendStartSsh().
        return null;
    }

    /**
     * Overridden to avoid sending the kex-init proposal in case we are connected to a proxy server. This will be done upon completion of the proxy server
     * connection operation.
     *
     * @see ClientSessionImpl#sendKexInit()
     */
    @Override
    protected byte[] sendKexInit() throws Exception {
        // With a proxy, nothing is sent yet. The identification and KEXINIT are deferred to
        // onProxyComplete. Non-IO registration errors are wrapped in IOException.
        IStatefulProxyConnector proxy = getProxyConnector();
        if (proxy != null) {
            try {
                proxy.registerCompleteCallback( (connector, buffer, exception) -> onProxyComplete(connector, buffer, exception));
            } catch (IOException e) {
                throw e;
            } catch (Exception other) {
                throw new IOException(other.getLocalizedMessage(), other);
            }
            // suppress the client id string and kex-init proposal for now
            return null;
        } else {
            return sendStartSsh();
        }
    }

    /**
     * Acts only for the currently registered connector. It is cleared before the exception check,
     * so later messages go to SSH handling even after a failure.
     */
    private synchronized void onProxyComplete(IStatefulProxyConnector argProxy, Readable argMsg,
            Exception argException) throws Exception {
        if (argProxy == getProxyConnector()) {
            setProxyConnector(null);

            if (argException != null) {
                LOG.error("The proxy connector failed to establish a connection to the remote server "
                        + "with exception ", argException);

                throw argException;
            }

            LOG.info("The proxy connector succeeded to establish a connection to the remote server.");

            // send start SSH without checking again if we are connected to a proxy server!
            sendStartSsh();

            // What the server sent in the same read as the proxy's reply is SSH data.
            if (argMsg.available() > 0) {
                super.messageReceived(argMsg);
            }
        } else {
            LOG.info("With no proxy specified, let client session handle the received message...");

            super.messageReceived(argMsg);
        }
    }

    /**
     * Calls the superclass methods directly because the overrides here would send nothing or
     * re-check the proxy. The identification must go before KEXINIT.
     */
    private byte[] sendStartSsh() throws Exception {
        LOG.info("Start ssh right now...");

        // send client id string and kex-init proposal
        super.sendClientIdentification();
        return super.sendKexInit();
    }
}
