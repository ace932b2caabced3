/*
 * Starts the configuration from the home directory and checks the JNDI bindings derived from
 * ConfigManager.xml. Each dotted name is root, configurable, instance and then an optional
 * property. The master list is bound as ConfigurationSettings. Rebinding it after edits redoes the
 * derived bindings and notifies listeners on the changed names. Each test runs between its own
 * startup and shutdown.
 */
package com.drabenix.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.util.Home;
import com.drabenix.util.config.dataobject.ConfigurationSettings;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The shipped home/config/ConfigManager.xml reaches JNDI under its dotted names, and a rebound
 * master list is derived again.
 */
public class ConfigurationManagerTest {

	@Before
	public void start() throws Exception {
		// "home" is a relative path, so the tests must run from the directory that holds it.
		System.setProperty(Home.HOME_PROPERTY, "home");
		Home.startup("ConfigManager.xml");
	}

	@After
	public void stop() throws Exception {
		// Shutting down and clearing the property keeps one test's bindings and edits out of the
		// next.
		Home.shutdown();
		System.clearProperty(Home.HOME_PROPERTY);
	}

	@Test
	public void valuesReachDottedNames() throws Exception {
		EventContext context = Home.getInitialContext();
		ConfigurationProperties pool = (ConfigurationProperties) context.lookup("ServerConfiguration.Globals.PoolFactory");
		assertEquals("60000", pool.getProperty("poolMonitorSleepTime"));
		assertEquals("PoolFactory", pool.getInstanceId());
		// A single property is bound as its plain string value, not as a ConfigurationProperties.
		assertEquals("4", context.lookup("ServerConfiguration.Globals.Session.historicQueryCount"));
		// Several instances under one configurable are bound together as a list, in the order they
		// are declared.
		List<?> loggers = (List<?>) context.lookup("LogManager.Loggers");
		ConfigurationProperties trace = (ConfigurationProperties) loggers.get(0);
		assertEquals("LogManager.Loggers.TraceLog", trace.getCompositeId());
		assertEquals("Default", trace.getProperty("appenders"));
		assertTrue(context.lookup(ConfigurationManager.MASTER_LIST) instanceof ConfigurationSettings);
	}

	@Test
	public void reboundMasterListIsDerivedAgain() throws Exception {
		EventContext context = Home.getInitialContext();
		final List<Object> seen = new ArrayList<Object>();
		// The listener watches the instance name, so a change to any of its properties must arrive
		// as one changed object.
		context.addNamingListener("ServerConfiguration.Globals.Timeout", EventContext.OBJECT_SCOPE,
			new ObjectChangeListener() {
				public void objectChanged(NamingEvent event) {
					seen.add(event.getNewBinding().getObject());
				}

				public void namingExceptionThrown(NamingExceptionEvent event) {
				}
			});
		ConfigurationSettings settings = (ConfigurationSettings) context.lookup(ConfigurationManager.MASTER_LIST);
		// The test relies on these indexes reaching the first property of the Timeout instance,
		// and in the second edit, the AuditLog logger.
		settings.getRoot(0).getConfigurable(0).getInstance(3).getProperty(0).setValue("9000");
		settings.getRoot(1).getConfigurable(2).getInstance(1).setId("OtherLog");
		// Rebinding the master list rebuilds every derived binding from the edited settings.
		context.rebind(ConfigurationManager.MASTER_LIST, settings);

		// Exactly one event is expected: the rebuild must not fire once for each property.
		assertEquals(1, seen.size());
		assertEquals("9000", ((ConfigurationProperties) seen.get(0)).getProperty("Update"));
		assertEquals("9000", context.lookup("ServerConfiguration.Globals.Timeout.Update"));
		try {
			// After the rename, the old name is unbound, and the same properties appear under the
			// new name.
			context.lookup("LogManager.Loggers.AuditLog");
			fail("a renamed instance stays bound under its old name");
		} catch (NameNotFoundException expected) {
		}
		assertEquals("info", context.lookup("LogManager.Loggers.OtherLog.priority"));
	}
}
