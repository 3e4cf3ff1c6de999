/*
 * Builds the value of an HTTP Basic proxy authorization header. getToken asks getCredentials for a
 * user name and password for the proxy address given at construction. It joins them as UTF-8 bytes
 * in the form "user:password", Base64-encodes the result and prefixes "Basic ". The password
 * bytes, the password char array and the joined buffer are zeroed after use.
 */
package oracle.retail.xstore.sshd.client.proxy;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provide implementation of basic authentication.
 *
 */
public class BasicAuthentication {
    private static final Logger LOG = LogManager.getLogger();

    private InetSocketAddress _proxy;

    /**
     * Constructor
     * 
     * @param argProxy
     *        the proxy
     */
    public BasicAuthentication(InetSocketAddress argProxy) {
        _proxy = argProxy;
    }

    /**
     * Example: user "a" and password "b" give the bytes "a:b", which encode to "YTpi", so the
     * token is "Basic YTpi". A null password gives "a:".
     */
    public String getToken() {
        PasswordAuthentication auth = getCredentials();

        byte[] user = auth.getUserName().getBytes(StandardCharsets.UTF_8);
        byte[] password = convert(auth.getPassword());
        byte[] toEncode = new byte[user.length + 1 + password.length];
        System.arraycopy(user, 0, toEncode, 0, user.length);
        toEncode[user.length] = ':';
        System.arraycopy(password, 0, toEncode, user.length + 1, password.length);
        // The password bytes have already been copied into toEncode, so clearing them here does
        // not affect the encoded value.
        Arrays.fill(password, (byte)0x00);

        String result = Base64.getEncoder().encodeToString(toEncode);
        Arrays.fill(toEncode, (byte) 0x00);

        return "Basic " + result;
    }

    /**
     * Asks the JVM-wide Authenticator for PROXY credentials with scheme "Basic" and protocol
     * "ssh". The request runs inside doPrivileged so that it uses this class's permissions. When
     * no authenticator supplies credentials, this throws IllegalStateException before getToken
     * builds anything. Overriding this method changes where getToken takes its credentials from.
     */
    protected PasswordAuthentication getCredentials() {
        PasswordAuthentication auth = AccessController.doPrivileged(new PrivilegedAction<PasswordAuthentication>() {
            @Override
            public PasswordAuthentication run() {
                return Authenticator.requestPasswordAuthentication(_proxy.getHostString(), _proxy.getAddress(),
                        _proxy.getPort(), "ssh", "Proxy password", "Basic", null, Authenticator.RequestorType.PROXY);
            }
        });

        if (auth == null) {
            throw new IllegalStateException("No credential for basic auth is found.");
        }

        return auth;
    }

    private byte[] convert(final char[] argPass) {
        if (argPass == null) {
            return new byte[0];
        }

        // The encoder's backing array can be longer than the encoded bytes, so only remaining()
        // bytes are copied out before the whole array is zeroed.
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(argPass));

        byte[] pwd = new byte[bytes.remaining()];
        bytes.get(pwd);

        if (bytes.hasArray()) {
            Arrays.fill(bytes.array(), (byte) 0x00);
        }

        Arrays.fill(argPass, '\0');
        return pwd;
    }
}
