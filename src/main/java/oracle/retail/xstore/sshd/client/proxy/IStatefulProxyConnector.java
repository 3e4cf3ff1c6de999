package oracle.retail.xstore.sshd.client.proxy;

import org.apache.sshd.client.session.ClientProxyConnector;
import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.util.Readable;

/**
 * The interface a stateful proxy connector must implement.
 *
 */
public interface IStatefulProxyConnector extends ClientProxyConnector {

    /**
     * Handles a message received from the proxy server.
     * 
     * @param argSession
     *        the I/O session
     * @param argBuffer
     *        the buffer that contains received bytes
     * @throws Exception
     *         if an error occurs
     */
    public void messageReceived(IoSession argSession, Readable argBuffer) throws Exception;

    /**
     * Registers a complete callback method to be invoked when the connection to the SSH server has been established successfully, i.e. how to SSH client
     * would like to continue communicating with the remote server.
     * 
     * @param argCallback
     *        the callback method to register
     * @throws Exception
     *         if an error occurs
     */
    public void registerCompleteCallback(IProxyCompleteCallback argCallback) throws Exception;
}
