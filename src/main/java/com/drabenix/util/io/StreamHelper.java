package com.drabenix.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamHelper {

	private StreamHelper() {
	}

	/** Reads the stream to its end, discarding the bytes. */
	public static void drain(InputStream in) throws IOException {
		in.transferTo(NullOutputStream.getInstance());
	}
}
