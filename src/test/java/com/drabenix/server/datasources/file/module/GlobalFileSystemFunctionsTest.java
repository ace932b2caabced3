/*
 * Tests file-system functions that are called statically, with the home set to a shared temporary
 * directory. The zip tests build archives in that directory and expect extraction to write only
 * the requested entry beside the zip, named from the zip path and an encoded entry name. The
 * tracing test switches the trace file under the home's logs on and off through the functions and
 * checks the tracing singleton. The counting test builds a two-level directory and compares
 * recursive and non-recursive counts.
 */
package com.drabenix.server.datasources.file.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drabenix.server.datasources.file.io.FileSystemTracing;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file-system functions that need no session: fs:extract-zip materializes the one entry asked
 * for beside the zip, and fs:enable/disable-file-system-tracing switch the trace file in the home's
 * logs, and fs:count-files counts the files of a directory (through the stand-in of the native
 * library tlasync). (The existence and clean-up functions look names and collections up in a session.)
 */
public class GlobalFileSystemFunctionsTest {
	/**
	 * Shared by every test in the class, so each one uses file names of its own.
	 */
	private static Path m_home;

	@BeforeClass
	public static void setHome() throws Exception {
		m_home = Files.createTempDirectory("home");
		// The tracing functions write to logs/fstrace.log under the home, so that directory must
		// already exist.
		Files.createDirectories(m_home.resolve("logs"));
		System.setProperty("tigerlogic.home", m_home.toString());
	}

	@Test
	public void extractZipWritesTheEntryAskedForBesideTheZip() throws Exception {
		File zip = m_home.resolve("orders.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String entry : new String[] { "2024/jan.xml", "2024/feb.xml" }) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(("<month>" + entry + "</month>").getBytes(StandardCharsets.UTF_8));
			}
		}
		// The target is the zip path, then '#', then the entry name with '/' written as %2f, so
		// the entry 2024/feb.xml becomes orders.zip#2024%2ffeb.xml beside the zip.
		String wanted = zip.getPath() + "#2024%2ffeb.xml";
		assertSame(XSBoolean.TRUE, GlobalFileSystemFunctions.extractZip(new XSString(zip.getPath()), new XSString(wanted)));
		assertEquals("<month>2024/feb.xml</month>", new String(Files.readAllBytes(new File(wanted).toPath()), StandardCharsets.UTF_8));
		assertFalse("only the entry asked for", new File(zip.getPath() + "#2024%2fjan.xml").exists());
		// After a successful extraction the archive itself is deleted.
		assertFalse("the zip is removed", zip.exists());
		// An empty zip argument yields the EMPTY boolean rather than TRUE or FALSE.
		assertSame(XSBoolean.EMPTY, GlobalFileSystemFunctions.extractZip(new XSString(), new XSString(wanted)));
	}

	@Test
	public void extractZipKeepsAZipEntryAskedFor() throws Exception {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(inner)) {
			// An empty entry is enough to make the inner bytes a valid zip.
			out.putNextEntry(new ZipEntry("jan.xml"));
		}
		File zip = m_home.resolve("archive.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("inner.zip"));
			out.write(inner.toByteArray());
		}
		String wanted = zip.getPath() + "#inner.zip";
		assertSame(XSBoolean.TRUE, GlobalFileSystemFunctions.extractZip(new XSString(zip.getPath()), new XSString(wanted)));
		// The requested entry, itself a zip, must be written out as a file under the encoded name.
		assertTrue("the entry asked for stays", new File(wanted).exists());
	}

	@Test
	public void tracingIsSwitchedByItsFile() throws Exception {
		File trace = m_home.resolve("logs/fstrace.log").toFile();
		assertSame(XSBoolean.TRUE, GlobalFileSystemFunctions.enableFileSystemTracing());
		// The result tells whether this call turned tracing on, so a second enable reports FALSE.
		assertSame("already on", XSBoolean.FALSE, GlobalFileSystemFunctions.enableFileSystemTracing());
		FileSystemTracing.getInstance().trace("opened orders.zip");
		assertTrue(new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8).startsWith("opened orders.zip"));
		assertSame(XSBoolean.TRUE, GlobalFileSystemFunctions.disableFileSystemTracing());
		// Disabling deletes the trace file as well as switching the singleton off.
		assertFalse(trace.exists());
		assertFalse(FileSystemTracing.getInstance().isEnabled());
	}

	@Test
	public void countFilesCountsFilesBelowTheDirectoryOnlyWhenRecursive() throws Exception {
		// Lays out count/a.xml and count/sub/b.xml, so only one file sits directly in the counted
		// directory.
		Path sub = Files.createDirectories(m_home.resolve("count/sub"));
		Files.write(sub.getParent().resolve("a.xml"), new byte[0]);
		Files.write(sub.resolve("b.xml"), new byte[0]);
		XSString directory = new XSString(sub.getParent().toString());
		// Without recursion only a.xml counts, and the subdirectory adds nothing; with recursion
		// b.xml brings the total to 2.
		assertEquals("1", GlobalFileSystemFunctions.countFiles(new XSInt(), directory, XSBoolean.FALSE).toString());
		assertEquals("2", GlobalFileSystemFunctions.countFiles(new XSInt(), directory, XSBoolean.TRUE).toString());
	}
}
