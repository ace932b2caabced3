package com.drabenix.util.config;

import com.drabenix.util.Home;
import com.drabenix.util.config.dataobject.Configurable;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Property;
import com.drabenix.util.config.dataobject.Root;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * Publishes the server configuration in JNDI. The configuration file (ConfigManager.xml) is read
 * into a {@link ConfigurationSettings} bound as {@value #MASTER_LIST}, and every part of it is bound
 * under its dotted name:
 * <ul>
 * <li>Root.Configurable: a List of the {@link ConfigurationProperties} of its instances;</li>
 * <li>Root.Configurable.Instance: the instance's {@link ConfigurationProperties};</li>
 * <li>Root.Configurable.Instance.Property: the property value, a String.</li>
 * </ul>
 * Whenever the master list is rebound, the names are derived again from it: names whose value
 * changed are rebound (so their listeners hear of it) and names it no longer holds are unbound.
 */
public final class ConfigurationManager implements ObjectChangeListener {

	/** The JNDI name of the whole parsed configuration. */
	public static final String MASTER_LIST = "configuration-master-list";

	private static ConfigurationManager m_instance;

	private final EventContext m_context;

	/** The dotted names bound from the current master list. */
	private final Set<String> m_derivedNames = new HashSet<String>();

	private ConfigurationManager(ConfigurationSettings settings) throws NamingException {
		m_context = Home.getInitialContext();
		m_context.addNamingListener(MASTER_LIST, EventContext.OBJECT_SCOPE, this);
		m_context.rebind(MASTER_LIST, settings);
		publish(settings);
	}

	/**
	 * The manager; the first call reads the configuration file named at {@link Home#startup} and
	 * publishes it.
	 */
	public static synchronized ConfigurationManager getInstance() throws IOException {
		if (m_instance == null) {
			ConfigurationSettings settings = read(Home.getConfigurationFile());
			try {
				m_instance = new ConfigurationManager(settings);
			} catch (NamingException e) {
				throw new IOException("Unable to publish the configuration: " + e.getMessage(), e);
			}
		}
		return m_instance;
	}

	/** Stops following the master list and unbinds it together with the names derived from it. */
	public static synchronized void shutdown() throws NamingException {
		if (m_instance != null) {
			ConfigurationManager manager = m_instance;
			m_instance = null;
			manager.m_context.removeNamingListener(manager);
			manager.publish(new ConfigurationSettings());
			manager.m_context.unbind(MASTER_LIST);
		}
	}

	/**
	 * Whether the server runs on the file-system database: the system property "fsdb", which
	 * Bootstrap reads before any configuration is loaded.
	 */
	public static boolean fileSystemDatabaseMode() {
		return Boolean.getBoolean("fsdb");
	}

	/**
	 * Whether the server is embedded in another application: the system property "embedded". Its
	 * configuration files then come from {@link EmbeddedConfiguration}.
	 */
	public static boolean embeddedMode() {
		return Boolean.getBoolean("embedded");
	}

	/** Parses a configuration file, from the class path in embedded mode. */
	private static ConfigurationSettings read(File file) throws IOException {
		Reader reader;
		if (embeddedMode()) {
			String text = EmbeddedConfiguration.getConfiguration(file.getName());
			if (text == null) {
				throw new IOException("No embedded configuration " + file.getName());
			}
			reader = new StringReader(text);
		} else {
			reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		}
		try {
			return ConfigurationSettings.unmarshal(reader);
		} catch (Exception e) {
			throw new IOException("Invalid configuration file " + file + ": " + e.getMessage(), e);
		} finally {
			reader.close();
		}
	}

	/** Re-derives the dotted names from a master list rebound by an administrator. */
	public void objectChanged(NamingEvent event) {
		try {
			publish((ConfigurationSettings) event.getNewBinding().getObject());
		} catch (NamingException e) {
			namingExceptionThrown(new NamingExceptionEvent(m_context, e));
		}
	}

	public void namingExceptionThrown(NamingExceptionEvent event) {
		event.getException().printStackTrace();
	}

	private synchronized void publish(ConfigurationSettings settings) throws NamingException {
		Set<String> names = new HashSet<String>();
		for (int r = 0; r < settings.getRootCount(); r++) {
			Root root = settings.getRoot(r);
			for (int c = 0; c < root.getConfigurableCount(); c++) {
				Configurable configurable = root.getConfigurable(c);
				String configurableName = root.getId() + "." + configurable.getId();
				List<ConfigurationProperties> instances = new ArrayList<ConfigurationProperties>();
				for (int i = 0; i < configurable.getInstanceCount(); i++) {
					Instance instance = configurable.getInstance(i);
					String instanceName = configurableName + "." + instance.getId();
					ConfigurationProperties properties =
						new ConfigurationProperties(instanceName, instance.getId());
					for (int p = 0; p < instance.getPropertyCount(); p++) {
						Property property = instance.getProperty(p);
						String value = property.getValue() == null ? "" : property.getValue();
						properties.setProperty(property.getName(), value);
						bind(names, instanceName + "." + property.getName(), value);
					}
					bind(names, instanceName, properties);
					instances.add(properties);
				}
				bind(names, configurableName, Collections.unmodifiableList(instances));
			}
		}
		m_derivedNames.removeAll(names);
		for (String stale : m_derivedNames) {
			m_context.unbind(stale);
		}
		m_derivedNames.clear();
		m_derivedNames.addAll(names);
	}

	/** Rebinds a derived name unless it already holds an equal value. */
	private void bind(Set<String> names, String name, Object value) throws NamingException {
		names.add(name);
		Object old;
		try {
			old = m_context.lookup(name);
		} catch (NameNotFoundException e) {
			old = null;
		}
		if (!value.equals(old)) {
			m_context.rebind(name, value);
		}
	}
}
