package com.drabenix.util;

import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.jndi.provider.InitialEventContextFactory;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.event.EventContext;

/**
 * The server's environment: its home directory (the system property {@value #HOME_PROPERTY}, or
 * the current directory when unset), the configuration read from the home's "config" directory,
 * and the JNDI namespace in which the configuration and the services are published.
 */
public final class Home {

	/** The system property naming the install root. */
	public static final String HOME_PROPERTY = "tigerlogic.home";

	/** The configuration file used when {@link #startup} is not given one. */
	public static final String DEFAULT_CONFIGURATION_FILE = "ConfigManager.xml";

	private static String m_configurationFile = DEFAULT_CONFIGURATION_FILE;

	private Home() {
	}

	/**
	 * Reads the configuration file into JNDI. A relative name is resolved against the home's
	 * "config" directory.
	 */
	public static synchronized void startup(String configurationFile) throws IOException {
		m_configurationFile = configurationFile == null ? DEFAULT_CONFIGURATION_FILE : configurationFile;
		ConfigurationManager.getInstance();
	}

	/** Withdraws the configuration and empties the JNDI namespace. */
	public static synchronized void shutdown() throws NamingException {
		ConfigurationManager.shutdown();
		InitialEventContextFactory.clear();
	}

	/** The server's JNDI namespace. */
	public static EventContext getInitialContext() {
		return InitialEventContextFactory.getRootContext(null);
	}

	/** Binds a service under "service." plus its class name, replacing any earlier one. */
	public static void bindServiceToJNDI(Object service) throws NamingException {
		getInitialContext().rebind("service." + service.getClass().getName(), service);
	}

	/** The home directory. */
	public static String getWorkingDirectory() {
		return System.getProperty(HOME_PROPERTY, System.getProperty("user.dir"));
	}

	/** The configuration file named at {@link #startup}, resolved against the home's config directory. */
	public static File getConfigurationFile() {
		return new File(resolvePathName(resolvePathName(getWorkingDirectory(), "config"), m_configurationFile));
	}

	/**
	 * The log directory: the "log-file-directory" of LogManager.Globals.Settings resolved against
	 * the home, or the home's "logs" directory when that is not configured.
	 */
	public static String getLogDirectory() {
		String directory = null;
		try {
			directory = ((Properties) getInitialContext().lookup("LogManager.Globals.Settings"))
				.getProperty("log-file-directory");
		} catch (NamingException e) {
			// not configured
		}
		return resolvePathName(getWorkingDirectory(), directory == null ? "logs" : directory);
	}

	/** The path itself when absolute, else the path below the base directory. */
	public static String resolvePathName(String base, String path) {
		if (path == null) {
			return base;
		}
		return new File(path).isAbsolute() || base == null ? path : new File(base, path).getPath();
	}
}
