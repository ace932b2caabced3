package com.drabenix.util.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers.
 */
public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * Writes the files (by their plain names; directories and missing files are skipped) into a new zip
	 * archive {@code destination}, replacing an existing one.
	 * @return true when the archive was written
	 */
	public static boolean zip(File destination, File[] files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destination))) {
			if (files != null)
				for (File file : files) {
					if (file == null || !file.isFile())
						continue;
					out.putNextEntry(new ZipEntry(file.getName()));
					Files.copy(file.toPath(), out);
					out.closeEntry();
				}
		}
		return true;
	}
}
