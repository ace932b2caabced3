package com.drabenix.server.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabenix.server.engine.FileSystemDatabaseEngine;
import com.drabenix.server.plugin.genplugin.PluginsType;

import java.io.StringReader;

import org.junit.Test;

/**
 * What plugin loading reads and filters: the class names of a plugins.xml, in order, and the
 * licence filter the engine applies to every plugin, which under the unactivated licence lets none
 * through.
 */
public class PluginLicenseTest {

	private static final String[] FEATURES = { "Multivalue", "Discover Web services", "Web Service", "JMS", "JDBC",
		"Cache", "XQuery GeoSpatial", "Connection Manager", "SimpleDB Web Service", "File", "Outlook", "ResultCache" };

	@Test
	public void pluginsFileListsClassNamesInOrder() throws Exception {
		PluginsType plugins = PluginsType.unmarshalPluginsType(new StringReader("<pluginsType>"
			+ "<plugin>com.example.JmsPlugin</plugin><plugin>com.example.CachePlugin</plugin></pluginsType>"));
		assertArrayEquals(new String[] { "com.example.JmsPlugin", "com.example.CachePlugin" }, plugins.getPlugin());
	}

	@Test
	public void unactivatedLicenceAllowsNoPlugin() {
		for (String feature : FEATURES)
			assertFalse(feature, FileSystemDatabaseEngine.getInstance().isPluginSupported(feature));
		PluginLicenseDefinition definition = PluginLicenseDefinition.getInstance();
		assertTrue(definition.isFeatureSupported(2, "JMS"));
		assertFalse(definition.isFeatureSupported(4, "JMS"));
		assertTrue(definition.isFeatureSupported(5, "Cache"));
		assertFalse(definition.isFeatureSupported(5, "File"));
		assertTrue(definition.isFeatureSupported(6, "File"));
	}
}
