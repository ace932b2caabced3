package com.drabenix.util.nlog.component;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The trace of one component. It is off until enabled through {@link ComponentLogFactory}; when
 * on, its entries go to the TraceLog at INFO level, prefixed with the component's name.
 */
public abstract class AbstractComponentLog implements ComponentLogable {

	private final int m_id;
	private final String m_name;
	private final String m_description;
	private volatile boolean m_enabled;

	protected AbstractComponentLog(int id, String name, String description) {
		m_id = id;
		m_name = name;
		m_description = description;
	}

	public final int getId() {
		return m_id;
	}

	public final String getName() {
		return m_name;
	}

	public final String getDescription() {
		return m_description;
	}

	public final boolean isEnabled() {
		return m_enabled;
	}

	final void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	public void log(String message) {
		write(message, null);
	}

	/** Logs the lines as one entry. */
	public void log(String[] lines) {
		write(String.join(System.lineSeparator(), lines), null);
	}

	public void log(Throwable exception) {
		StringWriter trace = new StringWriter();
		exception.printStackTrace(new PrintWriter(trace));
		write(trace.toString(), null);
	}

	public void log(String message, Throwable exception) {
		write(message, exception);
	}

	private void write(String message, Throwable exception) {
		LogManager manager = LogManager.getInstance();
		if (m_enabled && manager != null) {
			LogListener trace = manager.getLog("TraceLog");
			LogEvent event = LogEvent.INFO.newFor(trace);
			event.set("message", "[" + m_name + "] " + message);
			if (exception != null) {
				event.set("exception", exception);
			}
			trace.log(event);
		}
	}
}
