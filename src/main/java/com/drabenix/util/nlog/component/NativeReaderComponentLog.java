/*
 * Holds the one trace of native-storage reads, id 3 and name NativeReader, by which
 * ComponentLogFactory switches it.
 */
package com.drabenix.util.nlog.component;

/**
 * The switchable trace of reads of native storage.
 */
public final class NativeReaderComponentLog extends AbstractComponentLog {

	private static final NativeReaderComponentLog m_instance = new NativeReaderComponentLog();

	private NativeReaderComponentLog() {
		super(3, "NativeReader", "reads of native storage");
	}

	public static NativeReaderComponentLog getInstance() {
		return m_instance;
	}
}
