/*
 * Tests the admin-document write path and the start-up fail-safe against a copy of the shipped
 * home. A datasource descriptor is streamed through the bridged metadata file output sequence, and
 * the test expects its file plus an identical ".lg1" copy. The file is then damaged and an orphan
 * copy is added. Constructing the fail-safe must restore the file from its copy, keep the damaged
 * bytes as ".bad" and delete the orphan. A second test adds references to a missing data source to
 * an adapter descriptor and expects the fail-safe to drop every such reference while keeping the
 * valid one.
 */
package com.drabenix.server.datasources.file.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.DataSourceDocument;
import com.drabenix.server.datasources.file.io.MetaDataWriteableFileOutputSequence;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.io.NodeOutputSequenceBridge;
import com.drabenix.server.log.LogManagerContextImpl;
import com.drabenix.util.Home;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.streaming.XMLInputSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An admin document written through the file-system write path (the file data source's output
 * sequence behind the writeable's bridges) replaces its file and leaves a ".lg1" last good copy;
 * at the next start the fail-safe restores a descriptor that can no longer be read from that copy
 * (keeping the damaged one as ".bad") and deletes copies whose document is gone.
 */
public class LastGoodOneTest {
	@ClassRule
	public static TemporaryFolder m_home = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// Copies the shipped home tree into the temporary folder so the tests can damage files
		// freely. Files.walk visits each directory before its contents, so target directories
		// exist before their files are copied.
		Path from = new File("home").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Iterator<Path> i = paths.iterator(); i.hasNext();) {
				Path source = i.next();
				Path target = m_home.getRoot().toPath().resolve(from.relativize(source).toString());
				if (Files.isDirectory(source))
					Files.createDirectories(target);
				else
					Files.copy(source, target);
			}
		}
		// The home property must point at the copy before Home.startup reads the configuration
		// there.
		System.setProperty(Home.HOME_PROPERTY, m_home.getRoot().getPath());
		Home.startup("ConfigManager.xml");
		LogManager.createInstance(LogManagerContextImpl.getInstance());
	}

	@AfterClass
	public static void stop() throws Exception {
		Home.shutdown();
		System.clearProperty(Home.HOME_PROPERTY);
	}

	private static File admin(String collection, String name) {
		return new File(m_home.getRoot(), "database/collections/" + collection + "/" + name);
	}

	@Test
	public void aWrittenDescriptorKeepsALastGoodCopyTheFailSafeRestores() throws Exception {
		// The engine is initialized with a context that discards log output and with an empty
		// function registry; the runtime hands out this one engine.
		final XQueryEngine engine = new XQueryEngine();
		engine.initialize(new AbstractExecutionContext() {
			public Log getLog() {
				return NullLog.getInstance();
			}
		}, new FunctionRegistry());
		QueryRuntime runtime = new AbstractQueryRuntime() {
			public XQueryEngine getXQueryEngine() {
				return engine;
			}
		};
		File root = admin("datasource", "root");
		// Writes go through both bridges into the metadata file output sequence, which targets the
		// root descriptor file.
		OutputSequence write = new OutputSequenceBridge(new NodeOutputSequenceBridge(
			new MetaDataWriteableFileOutputSequence(runtime, new MetaData(), root, false, true)));
		// The source is the shipped root descriptor, not the copy being written over.
		XMLInputSequence document = new XMLInputSequence(runtime, new FileInputStream(new File("home/database/collections/datasource/root")));
		document.storeAll(write, 0);
		// The file and its last good copy are checked only after the sequence is completed.
		write.setComplete();
		byte[] written = Files.readAllBytes(root.toPath());
		assertTrue(new String(written, StandardCharsets.UTF_8).contains("<name>root</name>"));
		assertArrayEquals(written, Files.readAllBytes(admin("datasource", "root.lg1").toPath()));

		// A truncated start tag that can no longer be parsed as a descriptor.
		byte[] damaged = "<datasource-descriptor".getBytes(StandardCharsets.UTF_8);
		Files.write(root.toPath(), damaged);
		// A last good copy in the collection directory with no document of that name beside it.
		File orphan = admin("collection", "gone.lg1");
		Files.write(orphan.toPath(), written);
		// The fail-safe does its repair when it is constructed; no further call is needed.
		new FileSytemDatabaseFailSafe();
		assertArrayEquals(written, Files.readAllBytes(root.toPath()));
		assertArrayEquals(damaged, Files.readAllBytes(admin("datasource", "root.bad").toPath()));
		assertTrue(admin("datasource", "root.lg1").exists());
		assertFalse(orphan.exists());
		// Passing an empty name gives the datasource directory itself, and no entry whose name
		// starts with a dot may remain there.
		assertEquals(0, admin("datasource", "").list((dir, name) -> name.startsWith(".")).length);
	}

	@Test
	public void theFailSafeDropsEachReferenceToAMissingDataSourceAndKeepsTheOthers() throws Exception {
		File adapter = admin("adapters", "Native");
		String read = new String(Files.readAllBytes(adapter.toPath()), StandardCharsets.UTF_8);
		// Adds two references to the same missing data source after the existing root reference,
		// so a duplicate is covered too.
		Files.write(adapter.toPath(), read.replace("<descriptor name=\"root\"/>",
			"<descriptor name=\"root\"/><descriptor name=\"gone\"/><descriptor name=\"gone\"/>").getBytes(StandardCharsets.UTF_8));
		new FileSytemDatabaseFailSafe();
		DataSourceDocument[] left = AdapterDescriptor.unmarshalAdapterDescriptor(new FileReader(adapter)).getDataSources().getDescriptor();
		// Both "gone" references are dropped and only root remains.
		assertEquals(1, left.length);
		assertEquals("root", left[0].getName().toString());
	}
}
