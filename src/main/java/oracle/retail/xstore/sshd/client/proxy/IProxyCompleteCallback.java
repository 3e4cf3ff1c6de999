package oracle.retail.xstore.sshd.client.proxy;

import org.apache.sshd.common.util.Readable;

/**
 * Provides a complete callback for proxy connection.
 * 
 * @see IStatefulProxyConnector#registerCompleteCallback(IProxyCompleteCallback)
 *
 */
@FunctionalInterface
public interface IProxyCompleteCallback {

    /**
     * The callback method invoked by a stateful proxy connector on completion of a connection operation it is associated with, i.e. how to SSH client
     * would like to continue with the remote SSH server after the connection to the SSH server has been established.
     * 
     * @param argProxy
     *        the proxy connector associated with this callback
     * @param argMsg
     *        the message buffer received
     * @param argException
     *        the exception in case the connection could not be established
     * @throws Exception
     *         if an error occurs
     */
    void onComplete(IStatefulProxyConnector argProxy, Readable argMsg, Exception argException) throws Exception;
}
