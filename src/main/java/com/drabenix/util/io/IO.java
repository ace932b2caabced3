package com.drabenix.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Small I/O helpers.
 */
public final class IO {

	private IO() {
	}

	/** Closes a stream, reader, writer, file or channel, ignoring null and any failure. */
	public static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// nothing more to do with a resource that cannot be closed
			}
		}
	}

	/** Copies {@code source} to {@code destination}, replacing it if it exists. */
	public static void copyFile(File source, File destination) throws IOException {
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
