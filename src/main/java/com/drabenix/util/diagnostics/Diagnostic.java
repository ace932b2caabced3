package com.drabenix.util.diagnostics;

/**
 * Diagnostic switches of the server, set by system properties:
 * <ul>
 * <li>{@value #MODE_PROPERTY}: "test" starts the server in test mode, where only the load-test
 * facade answers; anything else, or nothing, is the normal operational mode;</li>
 * <li>{@value #THREADS_PROPERTY}: "true" lists the live threads at shutdown;</li>
 * <li>{@value #IO_MONITOR_PROPERTY}: a file that records the bytes of every response.</li>
 * </ul>
 */
public final class Diagnostic {

	public static final String MODE_PROPERTY = "diagnostic.mode";
	public static final String THREADS_PROPERTY = "diagnostic.threads";
	public static final String IO_MONITOR_PROPERTY = "diagnostic.iomonitor.file";

	/** The facade connectors use in test mode. */
	private static final String TEST_FACADE = "com.drabenix.server.ServerFacadeConnectorLoadTestImpl";

	private Diagnostic() {
	}

	public static boolean isOperationalMode() {
		return !"test".equalsIgnoreCase(System.getProperty(MODE_PROPERTY));
	}

	/** The class name of the facade that answers in test mode; null in operational mode. */
	public static String getServerFacade() {
		return isOperationalMode() ? null : TEST_FACADE;
	}

	public static boolean displayThreadStatus() {
		return Boolean.getBoolean(THREADS_PROPERTY);
	}

	public static boolean isServerIOMonitorFileEnabled() {
		return getServerIOMonitorFile() != null;
	}

	/** The response monitor file, or null. */
	public static String getServerIOMonitorFile() {
		String file = System.getProperty(IO_MONITOR_PROPERTY);
		return file == null || file.length() == 0 ? null : file;
	}
}
