package com.drabenix.server.database.storage.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.bootstrap.TestServer;
import com.drabenix.error.server.DatasetVersionNotSupportedException;
import com.drabenix.server.dataobjects.ServerDescriptor;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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

	private static ServerDescriptor descriptor(String version, String supported) throws Exception {
		return ServerDescriptor.unmarshalServerDescriptor(new StringReader(
			"<server-descriptor xmlns='http://www.rainingdata.com/TigerLogic/namespaces/tig'><product-name>Rocket MVS</product-name>"
			+ "<product-version>1.0</product-version><dataset-version>" + version + "</dataset-version><permissions/>"
			+ supported + "</server-descriptor>"));
	}

	/** An upgrade that applies but whose class cannot be loaded fails the validation. */
	@Test
	public void upgradeThatCannotBeLoadedFailsTheValidation() throws Exception {
		ServerDescriptor home = descriptor("0420", "");
		ServerDescriptor jars = descriptor("0430", "<supported-versions><version backwards-compatible='0420'>0430</version>"
			+ "<upgrade version='0430' class='com.drabenix.server.database.upgrade.NoSuchUpgrade'/></supported-versions>");
		Method validate = DatasetVersionValidator.class.getDeclaredMethod("validateCompatibilityVersions", ServerDescriptor.class, ServerDescriptor.class);
		validate.setAccessible(true);
		try {
			validate.invoke(new DatasetVersionValidator(), home, jars);
			fail("validated without its upgrade");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof DatasetVersionNotSupportedException);
		}
	}
}
