/*
 * Holds the one trace of native-storage writes, id 4 and name NativeWriter, by which
 * ComponentLogFactory switches it.
 */
package com.drabenix.util.nlog.component;

/**
 * The switchable trace of writes to native storage.
 */
public final class NativeWriterComponentLog extends AbstractComponentLog {

	private static final NativeWriterComponentLog m_instance = new NativeWriterComponentLog();

	private NativeWriterComponentLog() {
		super(4, "NativeWriter", "writes to native storage");
	}

	public static NativeWriterComponentLog getInstance() {
		return m_instance;
	}
}
