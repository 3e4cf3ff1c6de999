package oracle.retail.xstore.secret;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Paths;

import oracle.retail.xstore.smtp.SMTPProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for setting default authenticator for proxy authentication.
 *
 * The username is provided by environment variable at startup time, the password is fetched
 * as a secret from a file path using an OnDemandSecretLoader.
 */
public class ProxyAuthenticator {

	private static final Logger LOG = LogManager.getLogger();

	private static final String PROXY_USERNAME_ENV_NAME = "PROXY_USERNAME";
	private static final String PROXY_FILE_PATH_ENV_NAME = "PROXY_FILE_PATH";

	private String proxyUsername;
	private SecretLoader secretLoader;

	/**
	 * Built eagerly when the class loads, so the environment variables are read once and later
	 * changes to them are ignored.
	 */
	private static ProxyAuthenticator _instance = new ProxyAuthenticator();

    /**
     * Returns the instance of ProxyAuthenticator singleton class
     *
     * @return an instance of ProxyAuthenticator
     */
    public static ProxyAuthenticator getInstance() {
    	return _instance;
    }

    /**
     * Set a default Authenticator that uses proxy username and password.
     *
     * <p>
     * The password will always be freshly fetched each time setDefaultAuthenticator is invoked with
     * argReloadProxyFile as true.
     *
     * @param argReloadProxyFile boolean indicating if the proxy password should be freshly retrieved.
     */
    public static void setDefault(boolean argReloadProxyFile) {
    	getInstance().setDefaultAuthenticator(argReloadProxyFile);
    }

    /**
     * Constructor
     */
	private ProxyAuthenticator() {
		// A missing username is kept as null rather than failing, and useProxyAuthentication then
		// turns authentication off.
		String proxyUsername = System.getenv(PROXY_USERNAME_ENV_NAME);

		if (proxyUsername == null) {
			LOG.warn("Environment Variable {} was not defined.  No Proxy Authentication will be used", PROXY_USERNAME_ENV_NAME);
		}

        setProxyUsername(proxyUsername);

		String proxyPassFilePath = System.getenv(PROXY_FILE_PATH_ENV_NAME);

		if (proxyPassFilePath == null) {
			LOG.warn("Environment Variable {} was not defined.  No Proxy Authentication will be used", PROXY_FILE_PATH_ENV_NAME);
			// With no loader, setDefaultAuthenticator leaves any existing default Authenticator in
			// place.
			secretLoader = null;
		} else {
	        secretLoader = new OnDemandSecretLoader(Paths.get(proxyPassFilePath));
		}
    }

	/**
	 * Set a default Authenticator that uses proxy username and password.
	 * 
	 * @param argReloadProxyFile boolean indicating if the proxy password should be freshly retrieved.
	 */
	public void setDefaultAuthenticator(boolean argReloadProxyFile) {

		char[] proxyPass = null;

		if (secretLoader != null) {
			try {
				String secret = null;
				// Passing true discards the cached password, so a rotated password file is picked
				// up on this call.
				if (argReloadProxyFile) {
					LOG.debug("Asking for reload of proxy file");

					secret = secretLoader.getSecretAfterReload();
				} else {
					secret = secretLoader.getSecret();
				}

				// An IOException leaves proxyPass null, and the check below then skips installing
				// an authenticator.
				if (secret != null) {
					proxyPass = secret.toCharArray();
				}
    		} catch (IOException ex) {
    			LOG.error("Unable to authenticate proxy using due to: {}", ex.getMessage(), ex);
    		}

			if (useProxyAuthentication(proxyPass)) {
				LOG.debug("If the Proxy Server is using basic authentication and you are seeing a 407 error code, then check the following System Property to make sure it is set correctly 'jdk.http.auth.tunneling.disabledSchemes': {}", System.getProperty("jdk.http.auth.tunneling.disabledSchemes"));
				// The same array is handed out on every request, so the password stays the one
				// read here until this method runs again.
				final char[] proxyPassToUse = proxyPass;
				// This replaces the JVM-wide default Authenticator, which affects every connection
				// in the process that asks it for credentials.
				Authenticator.setDefault(new Authenticator() {
					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						// The username is read on each request, not stored in the array; it cannot
						// change because it is only set in the constructor.
						return new PasswordAuthentication(getProxyUsername(), proxyPassToUse);
					}
				});

				// Set system properties as well for SMTP client
				System.setProperty(SMTPProperties.SMTP_PROXY_USER_PROP, getProxyUsername());
				System.setProperty(SMTPProperties.SMTP_PROXY_PW_PROP, new String(proxyPassToUse));
			} else {
				LOG.debug("Proxy username was not known, Proxy file was empty, or an error occurred.  No Proxy Authentication will be used");
			}
		}
	}

	/**
	 * Returns the proxy username from the environmental variable.
	 *
	 * @return the proxy username
	 */
	private String getProxyUsername() {
	    return this.proxyUsername;
	}

	/**
	 * Sets the proxy username.
	 *
	 * @param argProxyUsername
	 */
	private void setProxyUsername(String argProxyUsername) {
		this.proxyUsername = argProxyUsername;
	}

	/**
	 * Determines if we have enough information to use proxy authentication
	 *
	 * @param proxyPass the password to use for proxy
	 * @return true if we should user proxy authentication; false if we shouldn't
	 */
	private boolean useProxyAuthentication(char [] proxyPass) {
	    // All three must hold: a non-empty username, a password array, and at least one character;
	    // an empty or whitespace-only file fails the last check after trim.
	    return StringUtils.isNotEmpty(getProxyUsername()) && proxyPass != null && proxyPass.length > 0;
	}
}
