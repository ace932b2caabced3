package com.drabenix.util.io;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it (and stays usable after close).
 */
public final class NullOutputStream extends OutputStream {

	private static final NullOutputStream INSTANCE = new NullOutputStream();

	private NullOutputStream() {
	}

	public static NullOutputStream getInstance() {
		return INSTANCE;
	}

	public void write(int b) {
	}

	public void write(byte[] bytes, int offset, int length) {
	}
}
