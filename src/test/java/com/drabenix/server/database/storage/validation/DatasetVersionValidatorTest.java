package com.drabenix.server.database.storage.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;
import com.drabenix.error.server.DatasetVersionNotSupportedException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The start checks the dataset version stored in the home against the one in the jars: a home
 * holding a version the jars do not support stops the start before the server is ready. (The
 * shipped home holds the jars' own version and starts: StartupTest.)
 */
public class DatasetVersionValidatorTest {

	@Test
	public void unsupportedDatasetVersionStopsTheStart() throws Exception {
		String descriptor = "database/collections/server/default";
		String shipped = new String(Files.readAllBytes(Paths.get("home", descriptor)), StandardCharsets.UTF_8);
		String older = shipped.replace("<dataset-version>0430<", "<dataset-version>0420<");
		assertFalse("the shipped version is the jars' 0430", shipped.equals(older));
		Path home = TestServer.start(descriptor, older);
		try {
			assertFalse("ready", TestServer.isReady());
			String trace = new String(Files.readAllBytes(home.resolve("logs/trace.log")), StandardCharsets.UTF_8);
			assertTrue(trace.contains(DatasetVersionNotSupportedException.class.getName()));
		} finally {
			TestServer.stop();
		}
	}
}
