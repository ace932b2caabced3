package com.drabenix.server.log;

import com.drabenix.util.UnmodifiableIterator;
import com.drabenix.util.nlog.LogManagerContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * </p>
 * <p>
 * The default context for the TraceLog log manager
 * </p>
 * <p>
 * Includes a TraceLog implementation of
 * {@link com.drabenix.util.nlog.LogManagerContext}. This implementation returns
 * a configuration which should result in TraceLog log manager to be created.
 * </p>
 * 
 */
public class TLLogManagerContext implements LogManagerContext {
	/**
	 * Stays false until initialize() runs, so isLoggingEnabled() reports true only on an instance
	 * obtained through getInstance().
	 */
	private boolean m_isEnabled = false;
	
	// TLLogContext implementations
	private List	m_contexts	= new ArrayList();
	
	/**
	 * Created lazily on the first getInstance() call.
	 */
	private static TLLogManagerContext INSTANCE; // Singleton
	
	private static final String GLOBAL_SETTINGS = "LogManager.Globals.Settings";
	private static final String IS_ENABLED_PROPERTY = "isEnabled";

	/**
	 * </p>
	 * <p>
	 * Hidden constructor for singleton
	 * </p>
	 */
	private TLLogManagerContext() {
	}

	/**
	 * @see com.drabenix.util.nlog.LogManagerContext#getLogManagerClassName()
	 */
	public String getLogManagerClassName() {
		// Reports the log manager by class name, not as an instance.
		return TLLogManager.class.getName();
	}

	/**
	 * @see com.drabenix.util.nlog.LogManagerContext#getDefaultLoggingDirectory()
	 */
	public String getDefaultLoggingDirectory() {
		// The default is null. We will use the application default.
		return null;
	}

	/**
	 * @see com.drabenix.util.nlog.LogManagerContext#isLoggingEnabled()
	 */
	public boolean isLoggingEnabled() {
		return m_isEnabled;
	}

	/**
	 * @see com.drabenix.util.nlog.LogManagerContext#close()
	 */
	public void close() {
	}

	/**
	 * Singleton
	 */
	public static synchronized TLLogManagerContext getInstance() {
		// initialize() runs before the new instance is first returned, so the returned context
		// already holds its one registered context.
		if (INSTANCE == null) {
			INSTANCE = new TLLogManagerContext();
			INSTANCE.initialize();
		}

		return INSTANCE;
	}

	/**
	 * @see com.drabenix.util.nlog.LogManagerContext#getContexts()
	 */
	public Iterator getContexts() {
		// Wraps the live list's iterator; contexts are only ever added by initialize().
		return new UnmodifiableIterator(m_contexts.iterator());
	}

	/**
	 * Enables logging and registers the single TraceLog log context.
	 */
	private void initialize() {
		// Set before the context is built so the TraceLog context is created with enabled = true.
		m_isEnabled = true;

		// TraceLog implementation, only support enable/disable for now,
		// and only traps error logging from the TraceLog log manager
		TLLogContext context =
			new TLLogContext("TraceLog", m_isEnabled, "ERROR");

		// The only context ever added; the list holds exactly one entry after initialization.
		m_contexts.add(context);
	}
}
