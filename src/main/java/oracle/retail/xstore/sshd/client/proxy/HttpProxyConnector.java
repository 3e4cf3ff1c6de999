/*
 * Opens an SSH connection through an HTTP proxy by means of a CONNECT tunnel.
 * sendClientProxyMetadata registers this connector on the ProxyAwareClientSession and then writes
 * a CONNECT request that carries a Basic Proxy-Authorization header. From then on the session
 * routes incoming bytes to messageReceived, which splits the proxy reply into lines and accepts
 * only status 200. messageReceived passes the bytes after the reply's header block, together with
 * any failure, to the registered IProxyCompleteCallback through finish. When no callback is
 * registered, a failure is rethrown to the caller instead.
 */
package oracle.retail.xstore.sshd.client.proxy;

import dtv.util.common.CommonConstants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.retail.xstore.sshd.client.session.ProxyAwareClientSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.util.Readable;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

/**
 * This class enables to establish connection to the remote SSH server via http proxy server.
 *
 */
public class HttpProxyConnector implements IStatefulProxyConnector {
    private static final Logger LOG = LogManager.getLogger();

    /**
     * Writing the CONNECT request must complete within 30 000 ms; otherwise verify throws.
     */
    private static final long DEFAULT_PROXY_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
    private static final String HTTP_HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization:";
    /**
     * Matches the header name case-insensitively up to the end of its line, because "." stops at
     * CR and LF. This keeps the credential out of the logged request while leaving its line break
     * in place.
     */
    private static final Pattern AUTH_HEADER_PATTERN = Pattern.compile("(?:" + HTTP_HEADER_PROXY_AUTHORIZATION + ".*)",
            Pattern.CASE_INSENSITIVE);

    private final InetSocketAddress _remoteAddress;
    private final InetSocketAddress _proxyAddress;
    private final BasicAuthentication _basicAuth;
    /**
     * The session sets this from sendKexInit. It stays null until then, and finish reads it.
     */
    private IProxyCompleteCallback _completeCallback;

    public HttpProxyConnector(InetSocketAddress argProxyAddress, InetSocketAddress argRemoteAddress) {
        _proxyAddress = argProxyAddress;
        _remoteAddress = argRemoteAddress;

        // The proxy address serves both as the target of the credential request and in error
        // messages.
        _basicAuth = new BasicAuthentication(argProxyAddress);
    }

    /**
     * Reads every available byte and splits it on CRLF. finish() runs on both success and failure,
     * so each received message reaches the callback, or the caller, exactly once, with the bytes
     * that follow the reply.
     */
    @Override
    public void messageReceived(IoSession argSession, Readable argBuffer) throws Exception {
        Exception exception = null;
        Readable rest = argBuffer;

        try {
            int length = argBuffer.available();
            byte[] data = new byte[length];
            argBuffer.getRawBytes(data, 0, length);

            // Decoding as ASCII covers the status line and headers needed here.
            String text = new String(data, StandardCharsets.US_ASCII);
            // Bytes behind the blank line that ends the reply already come from the SSH server, so
            // they are handed on to the callback.
            int end = text.indexOf("\r\n\r\n");
            // Example: "HTTP/1.1 200 OK\r\n\r\nSSH-2.0-x" has its blank line at index 15, so start
            // is 19 and rest holds "SSH-2.0-x". Without a blank line, start equals length and rest
            // is empty.
            int start = (end < 0) ? length : end + 4;
            rest = new ByteArrayBuffer(data, start, length - start);
            // String.split drops trailing empty strings. SSH bytes after the reply can also show
            // up as lines here, but handleMessage reads only the first line.
            String[] reply = text.split("\r\n");
            handleMessage(argSession, Arrays.asList(reply));
        } catch (Exception e) {
            exception = e;
            // The exception is handed over to the IProxyCompleteCallback (or rethrown) in finish().
        } finally {
            // If reading fails before rest is rebuilt, finish receives the original buffer, which
            // may already be consumed.
            finish(rest, exception);
        }
    }

    @Override
    public void registerCompleteCallback(IProxyCompleteCallback argCallback) throws Exception {
        // Replaces any earlier callback. If no callback is set when the reply arrives, a
        // successful reply is passed nowhere.
        _completeCallback = argCallback;
    }

    /**
     * Implement {@link ClientProxyConnector#sendClientProxyMetadata(ClientSession)}
     * 
     * @param argSshSession
     *        the SSH client session
     */
    public void sendClientProxyMetadata(ClientSession argSshSession) throws Exception {
        LOG.info("Proxy connector sendClientProxyMetadata is called...");

        // Registration must come before the write, so that the session already forwards the
        // proxy's reply to this connector when it arrives.
        init(argSshSession);

        StringBuilder msg = connect();
        // The token is fetched here, so missing credentials throw IllegalStateException before any
        // bytes are sent.
        msg = authenticate(msg, _basicAuth.getToken());
        send(msg, argSshSession.getIoSession());
    }

    /**
     * The callback receives both success and failure. Anything it throws leaves messageReceived.
     */
    protected void finish(Readable argMsg, Exception argException) throws Exception {
        if (_completeCallback != null) {
            _completeCallback.onComplete(this, argMsg, argException);
        } else if (argException != null) {
            throw argException;
        }
    }

    /**
     * Only the status line is checked, and only code 200 is accepted; any other code fails,
     * including other 2xx codes. IOExceptions pass through unchanged, while parse errors are
     * wrapped with the raw line. The catch order matters because IOException is also an Exception.
     */
    protected void handleMessage(IoSession argSession, List<String> argReplies) throws Exception {
        LOG.info("Proxy connector handles replies from server...");

        if ((argReplies.isEmpty()) || (argReplies.get(0).isEmpty())) {
            throw new IOException(MessageFormat.format("Unexpected HTTP proxy response from {0}: {1}",
                    _proxyAddress, "<empty>"));
        }

        try {
            LOG.info(CommonConstants.SENSITIVE_LOG_MARKER, "reply line: " + argReplies.get(0));

            // Example: "HTTP/1.1 407 Proxy Authentication Required" gives code 407, which leads to
            // "failed with code 407: Proxy Authentication Required".
            StatusLine status = StatusLine.parseStatusLine(argReplies.get(0));
            switch (status.getResultCode()) {
                case 200:
                    LOG.info("Proxy connection succeeded.");
                    break;

                default:
                    throw new IOException(MessageFormat.format("HTTP Proxy connection to {0} failed with code {1}: {2}",
                            _proxyAddress, Integer.toString(status.getResultCode()), status.getReason()));
            }
       } catch (IOException ioe) {
            throw ioe;
       } catch (Exception e) {
            throw new IOException(MessageFormat.format("Unexpected HTTP proxy response from {0}: {1}", _proxyAddress, argReplies.get(0)));
       }
    }

    /**
     * Only a ProxyAwareClientSession forwards incoming reads to a connector, so any other session
     * type is rejected.
     */
    protected void init(ClientSession argSession) {
        if (argSession instanceof ProxyAwareClientSession) {
            ProxyAwareClientSession s = (ProxyAwareClientSession) argSession;
            s.setProxyConnector(this);
        } else {
            throw new IllegalStateException("Not a ProxyAwareClientSession: " + argSession.getClass().getName());
        }
    }

    private StringBuilder authenticate(StringBuilder argMsg, String argToken) {
        argMsg.append(HTTP_HEADER_PROXY_AUTHORIZATION).append(' ').append(argToken);
        return eol(argMsg);
    }

    private StringBuilder connect() {
        StringBuilder msg = new StringBuilder();
        // The port goes through Integer.toString so that MessageFormat does not group its digits;
        // 2222 would otherwise become "2,222". Example: host "h" and port 22 give "CONNECT h:22
        // HTTP/1.1".
        return msg.append(MessageFormat.format("CONNECT {0}:{1} HTTP/1.1\r\n"
                + "Proxy-Connection: keep-alive\r\n"
                + "Connection: keep-alive\r\n"
                + "Host: {0}:{1}\r\n",
                _remoteAddress.getHostString(), Integer.toString(_remoteAddress.getPort())));
    }

    private StringBuilder eol(StringBuilder argMsg) {
        return argMsg.append('\r').append('\n');
    }

    private void send(StringBuilder argMsg, IoSession argSession) throws Exception {
        // This final CRLF is the blank line that ends the request's header block.
        String msg = eol(argMsg).toString();

        // Characters that are not ASCII are encoded as '?'.
        byte[] data = msg.getBytes(StandardCharsets.US_ASCII);
        Buffer buffer = new ByteArrayBuffer(data.length, false);
        buffer.putRawBytes(data);

        argSession.writeBuffer(buffer).verify(DEFAULT_PROXY_TIMEOUT_MILLIS);

        Matcher matcher = AUTH_HEADER_PATTERN.matcher(msg);
        // Only the first match is removed; the rest of the request is logged as sent.
        String logMsg = matcher.find() ? msg.replace(matcher.group(), "") : msg;
        LOG.info(CommonConstants.SENSITIVE_LOG_MARKER, "Sent msg to proxy: " + logMsg);
    }

    /*
     * Represents an HTTP status line in the
     * Version SP Status-Code SP Reason-Phrase format.
     */
    private static class StatusLine {
        private final String _version;
        private final int _resultCode;
        private final String _reason;

        /**
         * Parses the provided line representing a status line of a HTTP message.
         *
         * @param argLine
         *        the line string representing the protocol and status line
         * @return a {@link StatusLine}
         */
        public static StatusLine parseStatusLine(String argLine) {
            // Example: "HTTP/1.1 200" has no reason phrase, so secondBlank becomes the line length
            // and the reason is "". A line with no space throws IllegalArgumentException. A code
            // that is empty, signed or not a number, as with a double space, throws
            // NumberFormatException.
            int firstBlank = argLine.indexOf(' ');
            if (firstBlank < 0) {
                throw new IllegalArgumentException("Failed to parse HTTP status line: " + argLine);
            }

            int secondBlank = argLine.indexOf(' ', firstBlank + 1);
            if (secondBlank < 0) {
                secondBlank = argLine.length();
            }

            int resultCode = Integer.parseUnsignedInt(argLine.substring(firstBlank + 1, secondBlank));
            String reason = "";
            if (secondBlank < argLine.length()) {
                reason = argLine.substring(secondBlank + 1);
            }

            return new StatusLine(argLine.substring(0, firstBlank), resultCode, reason);
        }

        /**
         * Constructor
         *
         * @param argVersion
         *        the version of the http protocol
         * @param argResultCode
         *        the result code
         * @param argReason
         *        the reason phrase
         */
        public StatusLine(String argVersion, int argResultCode, String argReason) {
            _version = argVersion;
            _resultCode = argResultCode;
            _reason = argReason;
        }

        public String getReason() {
            return _reason;
        }

        public int getResultCode() {
            return _resultCode;
        }

        public String getVersion() {
            return _version;
        }
    }
}
