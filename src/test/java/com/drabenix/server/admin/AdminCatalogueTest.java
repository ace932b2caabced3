package com.drabenix.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.error.TLException;
import com.drabenix.server.TLSExecutionContext;
import com.drabenix.util.Home;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.NullLog;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.functions.FunctionRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The admin:// catalogue as the server's execution context resolves it: the server-configuration
 * group writes the configuration bound in JNDI as one document (whatever document the URL names),
 * and a group that does not exist is refused. This group runs without a session; the groups read
 * from the admin database (adapters, users, ...) or from the calling session need one.
 */
public class AdminCatalogueTest {
	private XQueryEngine m_engine;

	@Before
	public void start() throws Exception {
		System.setProperty(Home.HOME_PROPERTY, "home");
		Home.startup("ConfigManager.xml");
		m_engine = new XQueryEngine();
		m_engine.initialize(new TLSExecutionContext(NullLog.getInstance()), new FunctionRegistry());
	}

	@After
	public void stop() throws Exception {
		Home.shutdown();
		System.clearProperty(Home.HOME_PROPERTY);
	}

	private String run(String query) throws TLException {
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		m_engine.xquery(new OutputSequenceSerializer(null, text), query);
		return text.toString();
	}

	@Test
	public void serverConfigurationIsOneDocumentOfTheBoundSettings() throws Exception {
		String session = "/*:ConfigurationSettings/*:root[@id = 'ServerConfiguration']/*:configurable[@id = 'Globals']"
			+ "/*:instance[@id = 'Session']/*:property[@name = 'maxIdleTime']/@value/string()";
		assertEquals("1800000", run("doc('admin://server-configuration')" + session));
		assertEquals("1800000", run("doc('admin://server-configuration/anything')" + session));
		assertEquals("1", run("count(collection('admin://server-configuration'))"));
		try {
			run("doc('admin://no-such-group')");
			fail("an unknown group is read");
		} catch (TLException expected) {
			assertTrue(expected.getCause() instanceof NoSuchFunctionGroupException);
		}
	}
}
