/*
 * Hands out the JDK's empty input stream, which reports end of stream at once.
 */
package com.drabenix.util.io;

import java.io.InputStream;

/**
 * The empty input stream.
 */
public final class NullInputStream {

	private NullInputStream() {
	}

	public static InputStream getInstance() {
		return InputStream.nullInputStream();
	}
}
