package com.drabenix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drabenix.server.Server;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.datasources.file.module.GlobalFileSystemFunctions;
import com.drabenix.server.index.fulltext.FullTextDiagnostics;
import com.drabenix.server.module.SessionMgmtFunctions;
import com.drabenix.server.module.TransactionMgmtFunctions;
import com.drabenix.server.module.UserContextFunctions;
import com.drabenix.server.module.admin.AdministrativeFunctions;
import com.drabenix.server.module.diagnostic.DiagnosticFunctions;
import com.drabenix.server.names.AdapterId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.security.pki.module.PKIFunctions;
import com.drabenix.server.semantic.SemanticModelingFunctions;
import com.drabenix.server.xquery.extension.TransactionExtension;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.compile.extension.Extension;
import com.drabenix.xquery.module.XQueryModules;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.Test;

/**
 * The server starts on the file-system engine from a copy of the shipped home, reaches ready with
 * its modules, extension, adapter and data sources registered, and shuts down; a start without its
 * configuration stops.
 */
public class StartupTest {

	@Test
	public void startsOnTheShippedHomeAndShutsDown() throws Exception {
		TestServer.start();
		try {
			assertTrue("ready", TestServer.isReady());
			for (XQueryModule module : new XQueryModule[] { UserContextFunctions.getInstance(),
					SessionMgmtFunctions.getInstance(), DiagnosticFunctions.getInstance(), PKIFunctions.getInstance(),
					AdministrativeFunctions.getInstance(), TransactionMgmtFunctions.getInstance(),
					SemanticModelingFunctions.getInstance(), FullTextDiagnostics.getInstance(),
					GlobalFileSystemFunctions.getInstance() })
				assertRegistered(module);
			assertNotNull("transaction extension", Extension.getFactory(TransactionExtension.QNAME));
			assertNotNull("native adapter", Server.getAdapter(AdapterId.NATIVE_ADAPTER));
			RulesDataSource root = Server.getDatasource(DataSourceId.ROOT);
			assertNotNull("root data source", root);
			for (Iterator<XQueryModule> i = root.getDelegatingDataSource().getXQueryModules(); i.hasNext();)
				assertRegistered(i.next());
		} finally {
			TestServer.stop();
		}
		assertFalse("stopped", TestServer.isReady());
	}

	/**
	 * A start whose configuration file is missing stops, and the shutdown that follows logs through
	 * the trace log without a log manager (run as a program of its own in an empty home).
	 */
	@Test
	public void startWithoutItsConfigurationStopsCleanly() throws Exception {
		Path home = Files.createTempDirectory("home");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Dfsdb=true", "-Dtigerlogic.home=" + home, "-cp", System.getProperty("java.class.path"),
			Bootstrap.class.getName(), "-config", "nosuch.xml").directory(home.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		Files.delete(home);
		assertTrue(output, output.contains("Rocket MVS startup failure, stopping.") && output.contains("Rocket MVS has shutdown."));
		assertFalse(output, output.contains("ExceptionInInitializerError"));
	}

	private static void assertRegistered(XQueryModule module) {
		assertSame(module.getNamespaceURI().toString(), module, XQueryModules.getModule(module.getNamespaceURI()));
	}
}
