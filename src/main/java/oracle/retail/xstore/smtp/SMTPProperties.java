/*
 * Reads SMTP settings from environment variables once, when the class is initialized, and serves
 * the SMTP user and password from two secret files through caching OnDemandSecretLoader instances.
 * A background Timer only raises the reloadUser and reloadPass flags. The next getSMTPUser or
 * getSMTPPass call, on the caller's thread, sees its flag, rereads that file and lowers the flag.
 * Initialization first refreshes the proxy authenticator, which publishes the proxy credentials
 * under the two mail.smtp.proxy system properties.
 */
package oracle.retail.xstore.smtp;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.retail.xstore.secret.OnDemandSecretLoader;
import oracle.retail.xstore.secret.ProxyAuthenticator;
import oracle.retail.xstore.secret.SecretLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SMTPProperties class reads other SMTP values from System environmental
 * variables. These values are SMTP server, SMTP Sender, SMTP Auth, STARTTLS
 * enabled and SMTP Authentication credentials (user and password)
 */
public class SMTPProperties {
	private static final Logger LOG = LogManager.getLogger();

	/**
	 * 15 * 60 = 900 seconds, which becomes 900000 milliseconds when the timer is scheduled.
	 */
	private static final int DEFAULT_SMTP_SECRET_RELOAD_INTERVAL_SEC = 15 * 60;

    private static final String SMTP_SERVER_ENV = "SMTP_SERVER";
	private static final String SMTP_USER_PATH_ENV = "SMTP_USER_PATH";
	private static final String SMTP_PASS_PATH_ENV = "SMTP_PASS_PATH";
	private static final String SMTP_SENDER_ENV = "SMTP_SENDER";
	private static final String SMTP_AUTH_ENV = "SMTP_AUTH";
	private static final String SMTP_START_TLS_ENV = "SMTP_START_TLS";

	/**
	 * These are compile-time constants, so ProxyAuthenticator can read them without starting this
	 * class's static initializer.
	 */
	public static final String SMTP_PROXY_USER_PROP="mail.smtp.proxy.user";
	public static final String SMTP_PROXY_PW_PROP="mail.smtp.proxy.password";

	private static final String SMTP_SERVER;
	private static final String SMTP_SENDER;
	private static final boolean SMTP_AUTH;
	private static final boolean SMTP_START_TLS;

	private static SecretLoader secretUserLoader;
	private static SecretLoader secretPassLoader;

	/**
	 * ReloadTask sets these and the getters clear them after a successful reload. While a flag is
	 * false, its getter returns the loader's cached value.
	 */
	private static AtomicBoolean reloadPass = new AtomicBoolean(false);
	private static AtomicBoolean reloadUser = new AtomicBoolean(false);
	private static Timer timer;

	static {
		// Runs before any SMTP value is read. It sets nothing when the proxy username or the
		// password-file variable is missing.
		ProxyAuthenticator.setDefault(true);

		String smtpServer = System.getenv(SMTP_SERVER_ENV);
		// A missing server or sender is only logged: the field stays null and its getter returns
		// null.
		if (smtpServer == null) {
			LOG.fatal("{} was not defined.  Cannot find smtp property!", SMTP_SERVER_ENV);
		}
		SMTP_SERVER = smtpServer;

		String smtpSender = System.getenv(SMTP_SENDER_ENV);
		if (smtpSender == null) {
			LOG.fatal("{} was not defined.  Cannot find smtp property!", SMTP_SENDER_ENV);
		}
		SMTP_SENDER = smtpSender;

		String smtpStartTLS = System.getenv(SMTP_START_TLS_ENV);
		if (smtpStartTLS == null) {
			LOG.debug("{} was not defined.  Cannot find smtp property! Setting it to true by default", SMTP_START_TLS_ENV);
			smtpStartTLS = "true";
		}
		// Boolean.parseBoolean is true only for "true" in any letter case. An unset variable
		// therefore means true, but a value such as "yes" or "1" means false.
		SMTP_START_TLS = Boolean.parseBoolean(smtpStartTLS);

		String smtpAuth = System.getenv(SMTP_AUTH_ENV);
		if (smtpAuth == null) {
			LOG.debug("{} was not defined.  Cannot find smtp property! Setting it to true by default", SMTP_AUTH_ENV);
			smtpAuth = "true";
		}
		SMTP_AUTH = Boolean.parseBoolean(smtpAuth);

		String smtpUserPath = System.getenv(SMTP_USER_PATH_ENV);
		if (smtpUserPath == null) {
			// A null loader makes getSMTPUser return null on every call, and the same holds for
			// the password loader below.
			secretUserLoader = null;
			LOG.fatal("{} was not defined.  Cannot find smtp property!", SMTP_USER_PATH_ENV);
		} else {
			secretUserLoader = new OnDemandSecretLoader(Paths.get(smtpUserPath));
		}

		String smtpPassPath = System.getenv(SMTP_PASS_PATH_ENV);
		if (smtpPassPath == null) {
			secretPassLoader = null;
			LOG.fatal("{} was not defined.  Cannot find smtp property!", SMTP_PASS_PATH_ENV);
		} else {
			secretPassLoader = new OnDemandSecretLoader(Paths.get(smtpPassPath));
		}

		timer = new Timer();
		// ReloadTask runs every 900 seconds after class loading, so each rotation of the secret
		// files is picked up. The Timer thread is not a daemon.
		long reloadIntervalMillis = getSMTPSecretReloadIntervalSeconds() * 1000L;
		// The initial delay and the period are both the interval, so the first flag is raised one
		// interval after startup, not at once. 1000L keeps the multiplication in long arithmetic.
		timer.schedule(new ReloadTask(), reloadIntervalMillis, reloadIntervalMillis);
	}

	public static String getSMTPPass() {
		String smtpPass = null;

		if (secretPassLoader != null) {
			try {
				// getSecretAfterReload clears the loader's cache and rereads the file. The flag is
				// lowered only after that read succeeds, so an IOException leaves it true and the
				// next call tries the file again.
				if (reloadPass.get()) {
					LOG.debug("Asking for reload of smtp pass secret file");
					smtpPass = secretPassLoader.getSecretAfterReload();
					reloadPass.compareAndSet(true, false);
				} else {
					LOG.debug("Loaded smtp pass from cached loader");

					smtpPass = secretPassLoader.getSecret();
				}
			} catch (IOException ex) {
				// On a failed read the method logs the error and returns null instead of throwing.
				LOG.error("Unable to read smtp pass secret file due to: {}", ex.getMessage(), ex);
			}
		}

		LOG.debug("smtp pass is " + (smtpPass == null ? "<null>" : "not null"));

		return smtpPass;
	}

	/**
	 * Returns the interval at which the SMTP secrets are reloaded.
	 * 
	 * @return the reload interval in seconds
	 */
	public static int getSMTPSecretReloadIntervalSeconds() {
		return DEFAULT_SMTP_SECRET_RELOAD_INTERVAL_SEC;
	}

	public static String getSMTPSender() {
		return SMTP_SENDER;
	}

	public static String getSMTPServer() {
		return SMTP_SERVER;
	}

	public static String getSMTPUser() {
		String smtpUser = null;

		if (secretUserLoader != null) {
			try {
				// Uses the same flag protocol as getSMTPPass: reload when the flag is raised and
				// lower it after success, otherwise serve the cached secret.
				if (reloadUser.get()) {
					LOG.debug("Asking for reload of smtp user secret file");
					smtpUser = secretUserLoader.getSecretAfterReload();
					reloadUser.compareAndSet(true, false);
				} else {
					LOG.debug("Loaded smtp user from cached loader");

					smtpUser = secretUserLoader.getSecret();
				}
			} catch (IOException ex) {
				LOG.error("Unable to read smtp user secret file due to: {}", ex.getMessage(), ex);
			}
		}

		LOG.debug("smtp user is " + (smtpUser == null ? "<null>" : "not null"));

		return smtpUser;
	}

	public static boolean isSmtpAuth() {
		return SMTP_AUTH;
	}

	public static boolean isSmtpStartTls() {
		return SMTP_START_TLS;
	}

	/**
	 * Flags the SMTP user and password secrets to be reloaded on their next access.
	 *
	 */
	private static class ReloadTask extends TimerTask {
		@Override
		public void run() {
			// compareAndSet(false, true) leaves a flag that is already raised unchanged, so
			// several missed intervals collapse into one reload on the next access.
			reloadPass.compareAndSet(false, true);
			reloadUser.compareAndSet(false, true);
		}
	}
}
