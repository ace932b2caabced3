package com.drabenix.server.datasources.file.io;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip/Unzip util.
 */
public final	class ZipExtractor
{
	/**
	 * Extracts the entry matching the given path from the zip file, recursing
	 * into nested zip files. The zip file is deleted afterwards.
	 * @param zipFile input zip file
	 * @param cache path of the entry to be materialized
	 * @param diffEnc different encoding, true means we will use %23 instead of #
	 * @throws IOException if cannot extract the zip file correctly
	 */
	public static void doExtract(String zipFile, String cache, boolean diffEnc) throws IOException {
		FileOutputStream fos = null;
		InputStream io = null;
		byte[] buf = new byte[8192];

		ZipFile zipArc = new ZipFile( zipFile );

		try {
			List zipEntries = getZipEntries(zipArc);
			UnsyncStringBuffer outputPath = new UnsyncStringBuffer();

			for (Iterator iter = zipEntries.iterator(); iter.hasNext();) {
				ZipEntry entry = (ZipEntry) iter.next();

				// construct the output name.
				outputPath.append(zipFile).append(diffEnc ? "%23" : "#").append(entry.getName().replace("/", "%2f"));
				// re-encode if possible.
				String outputAbsolutelyPath = outputPath.toString();
				// Example: zipFile "a.zip", entry "dir/x.xml", diffEnc false gives
				// "a.zip#dir%2fx.xml", beside the zip file.
				System.out.println(outputAbsolutelyPath);
				// The buffer is reset for each entry, so every name starts again from zipFile.
				outputPath.clear();

				// skip entries which resolve outside the folder of the zip file.
				if (!isBesideZipFile(zipFile + (diffEnc ? "%23" : "#"), outputAbsolutelyPath)) {
					// Entries whose canonical parent directory differs from that of the
					// zip prefix are skipped.
					continue;
				}

				// check output file path.
				if (cache.equalsIgnoreCase(outputAbsolutelyPath) || outputAbsolutelyPath.endsWith(".zip")) {
					io = zipArc.getInputStream(entry);
					try {
						fos = new FileOutputStream(outputAbsolutelyPath);
						int numRead = 0;
						try {
							while ((numRead = io.read(buf)) > 0) {
								fos.write(buf, 0, numRead);
							}
							fos.flush();
						} finally {
							IO.close(fos);
						}
					} finally {
						IO.close(io);
					}
				} else {
					continue;
				}

				// see if it is zip file.
				if (!cache.equalsIgnoreCase(outputAbsolutelyPath) && outputAbsolutelyPath.endsWith(".zip")) {
					// Nested archives are searched the same way and deleted by the recursive call.
					doExtract(outputAbsolutelyPath, cache, true); // nested zip files always use %23.
				} else {
					System.out.println("matched: " + outputAbsolutelyPath);
					// The search stops at the first match, and later entries are not written.
					break;
				}
			}
		} finally {
			// The archive is always closed and deleted, even if extraction throws. Delete failures
			// are ignored.
			zipArc.close();
			try {
				new File(zipFile).delete();
			} catch (Exception e) {}
		}
	}

	private static boolean isBesideZipFile(String prefix, String outputPath) throws IOException {
		File expected = new File(prefix).getCanonicalFile().getParentFile();
		File actual = new File(outputPath).getCanonicalFile().getParentFile();
		// Both being null means both paths resolve at a filesystem root.
		return expected == null ? actual == null : expected.equals(actual);
	}

	private static List<ZipEntry> getZipEntries(ZipFile zipArc) {
		List<ZipEntry> l = new ArrayList<ZipEntry>();

		Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zipArc.entries();
		while (e.hasMoreElements()) {
			l.add(e.nextElement());
		}

		return l;
	}
}
