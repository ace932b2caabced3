package com.drabenix.server.plugin;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.engine.DatabaseEngine;
import com.drabenix.server.license.LicenseChangeEventListener;
import com.drabenix.server.license.LicenseManager;
import com.drabenix.server.plugin.genplugin.PluginsType;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.config.EmbeddedConfiguration;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.framework.deployment.ObjectDeploymentListener;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PluginManager implements LicenseChangeEventListener {
	
	/**
	 * Keeps registration order, which fixes the order of startup, shutdown and decoration. For
	 * plugins that extend AbstractPlugin, a second plugin with an existing name is not added.
	 */
	private final Set<Plugin> m_plugins;

	private static String TIGERHOME="tigerlogic.home";
	private static String PLUGINFILE= "plugins.xml";
	private static String PLUGINPATH= "/config/" + PLUGINFILE;

	private boolean m_arePluginsLoaded = false;
	private boolean m_arePluginsStarted = false;
	
	private static final PluginManager PLUGINMANAGER = new PluginManager();
	
	public static PluginManager getInstance() {
		return PLUGINMANAGER;
	}
	
	private PluginManager() {
		m_plugins = new LinkedHashSet<Plugin>();
	}

	public boolean isPluginLoaded() {
		return (m_arePluginsLoaded);
	}
	
	public boolean isPluginStarted() {
		return (m_arePluginsStarted);
	}
	
	/**
	 * Iterates over the registered plugins instantiating and starting up all
	 * plugins in dependency chains.
	 */
	public void startup() {
		// Dependencies created during this pass are collected here and added only after the loop,
		// because adding to m_plugins while iterating over it would throw
		// ConcurrentModificationException.
		Map<String, Plugin> nested = new HashMap<String, Plugin>();
		Iterator<Plugin> iterator = m_plugins.iterator();
		while(iterator.hasNext()) {
			Plugin plugin = iterator.next();
			// Skips a registered plugin whose name matches a dependency already started in this
			// pass.
			if(!nested.containsKey(plugin.getName())) {
				Iterator dependencies = plugin.getDependencies();
				while(dependencies.hasNext()) {
					Class dependency = (Class)dependencies.next();
					// Dependencies are started before the plugin that names them. A dependency
					// whose class is already registered is not started here; it starts on its own
					// turn. The dependencies of a created dependency are not followed.
					if(!containsType(m_plugins, dependency) && !containsType(nested.values(), dependency)) {
						Plugin dependent = create(dependency);
						// create returns null when instantiation fails; that dependency is skipped
						// and the dependent plugin still starts.
						if(dependent != null) {
							dependent.startup();
							nested.put(dependent.getName(), dependent);
						}
					}
				}
				plugin.startup();
			}
		}
		if(!nested.isEmpty()) {
			m_plugins.addAll(nested.values());
		}
		m_arePluginsStarted = true;
	}

	/**
	 * Iterates over registered plugins calling shutdown for each
	 * one then clears the registration map. Exceptions are simply
	 * logged.
	 */
	public void deregister() {
		Iterator<Plugin> iterator = m_plugins.iterator();
		while(iterator.hasNext()) {
			Plugin plugin = iterator.next();
			try {
				// Only TLException is caught, so one failing plugin does not stop the others. A
				// runtime exception ends the loop before the set is cleared.
				plugin.shutdown();
			}
			catch(TLException fatal) {
				TraceLogMessage.error("Failed on plugin shutdown: " + plugin.getName(), fatal);
			}
		}
		m_plugins.clear();
	}

	/**
	 * Iterates over registered plugins allowing them to decorate this datasource
	 * and allowing them to publicize any special ICM API features. As above, this
	 * method enables powerful behavior, and it's up to the plugins to know the
	 * implications of adding features.
	 */
	public final DataSource decorate(DataSource datasource, PluginExtendedFeatures extendedFeatures) {
		Iterator<Plugin> iterator = m_plugins.iterator();
		while(iterator.hasNext()) {
			Plugin plugin = iterator.next();
			// Each plugin decorates the previous plugin's result, in registration order.
			datasource = plugin.decorate(datasource);
			/**
			 * Centralizes the ICM API specific features extraction.
			 */
			plugin.getExtendedFeatures(extendedFeatures);
		}
		/**
		 * Freezes the registered features into the list used by decorate.
		 */
		extendedFeatures.markAsConstructed();
		return datasource;
	}
	
    public boolean isPluginLoaded(String plugin) {
    	boolean loaded = false;
    	Iterator iterator = m_plugins.iterator();
    	while(iterator.hasNext()) {
    		Plugin pl = (Plugin)iterator.next();
    		// Lookup by name here ignores case, while duplicate detection in the set relies on
    		// equals.
    		if (pl.getName().equalsIgnoreCase(plugin)) {
    			loaded = true;
    			break;
    		}
    	}
    	return(loaded);
    }
 
    public boolean isPluginReady(String plugin) {
    	boolean ready = false;
    	Iterator iterator = m_plugins.iterator();
    	while(iterator.hasNext()) {
    		Plugin pl = (Plugin)iterator.next();
    		if (pl.getName().equalsIgnoreCase(plugin)) {
    			ready = pl.isReady();
    			break;
    		}
    	}
    	// Returns false when no plugin has that name.
    	return ready;
    }
    /**
     * Load all plugins that are registered to the server
     */
	public void loadPlugins() {
		System.out.println("-------------------------------------------------------------------------------");
		System.out.println("    PLUGINS");
		System.out.println();
		
		try {
			//Iterate through established Plugins
			String homedir=System.getProperty(TIGERHOME) ;
			String fullPathToPlugins=homedir + PLUGINPATH;
			Reader r = null;
			
			// In embedded mode the configuration comes from memory; otherwise it is read from the
			// config directory under the tigerlogic.home property.
			if (ConfigurationManager.embeddedMode()) {
				// in embedded mode, get plugin configuration from a preloaded (in-memory) string
				r = new StringReader(EmbeddedConfiguration.getConfiguration(PLUGINFILE));
			} else {
				r = new FileReader(fullPathToPlugins);
			}
			DatabaseEngine databaseEngine = Server.getInstance().getDatabaseEngine();
			PluginsType plugins;
			try {
				plugins = PluginsType.unmarshalPluginsType(r);
			} finally {
				r.close();
			}
			// A single try covers the whole loop, so one bad entry stops the rest of the file.
			// Plugins registered before that entry stay registered.
			for (int x=0; x<plugins.getPluginCount(); x++) {
				Plugin p = (Plugin)Class.forName(plugins.getPlugin(x)).newInstance();
				// If plugin is supported by database engine pass it to server
				if(databaseEngine.isPluginSupported(p.getName())) {
					loadPlugin(p);
				}
			}
		}
		catch (Exception e) {
			System.out.println("Exception in registering plugin" + e.getMessage());
		}
		/*
		 * Iterates over all plugins according to plugin deployment information.
		 */
		XQueryEngine.getDeploymentProperties(new ObjectDeploymentListener(){
			public String getPrefix(){
				return "xdms.plugin.";
			}
			// Each property value under this prefix must be a Plugin instance, or the cast fails.
			protected void onProperty(String key, Object value){
				if(PluginLicenseDefinition.getInstance().isFeatureSupported(LicenseManager.getInstance().getLicenseType(),((Plugin) value).getName())) {
					loadPlugin((Plugin) value);
				}
			}
		});
		// Set even when reading the file failed, so a later license change will not trigger
		// another load.
		m_arePluginsLoaded = true;
		System.out.println("-------------------------------------------------------------------------------");
	
	}

	private void loadPlugin(Plugin plugin) {
		try {
			System.out.print("    PLUGIN: ");
			System.out.println(plugin.getName());
			output(plugin.getDescription());
			System.out.println();
			/**
			 * Registers the plugin in the runtime local instance.
			 */
			register(plugin);
		}
		catch (Exception e) {
			System.out.println("Exception in registering plugin" + e.getMessage());
		}	
	}
	
	/**
	 * Shut down and start a plugin
	 * @param plugin name of the plugin
	 * @return Success or Fail
	 */
    public boolean startPlugin(String plugin) { 
    	// Returns true when no plugin matches the name. Restarting means shutdown followed by
    	// startup on the same instance.
    	boolean started = true;
    	try {
	    	Iterator iterator = m_plugins.iterator();
	    	while(iterator.hasNext()) {
	    		Plugin pl = (Plugin)iterator.next();
	    		if (pl.getName().equalsIgnoreCase(plugin)) {
	    			System.out.print("    shutting down " + plugin + " plugin.");
	    			pl.shutdown();
	    			System.out.print("    starting up " + plugin + " plugin.");
			    	pl.startup();
	    			break;
	    		}
	    	}
    	}
    	catch (Exception e) {
    		System.out.println("Exception when starting plugin " + e.getMessage());
    		started = false;
    	}	
    	return(started);
    }

	/**
	 * Shutdown a plugin
	 * @param plugin name of the plugin
	 * @return Success or Fail
	 */
    public boolean stopPlugin(String plugin) {
    	// Returns true when no plugin matches the name.
    	boolean stopped = true;
    	try {
	    	Iterator iterator = m_plugins.iterator();
	    	while(iterator.hasNext()) {
	    		Plugin pl = (Plugin)iterator.next();
	    		if (pl.getName().equalsIgnoreCase(plugin)) {
	    			System.out.print("    shutting down " + plugin + " plugin.");
	    			pl.shutdown();
	    			break;
	    		}
	    	}
    	}
    	catch (Exception e) {
    		System.out.println("Exception when stopping plugin " + e.getMessage());
    		stopped = false;
    	}	
    	return(stopped);
    }

	private void register(Plugin plugin) {
		m_plugins.add(plugin);
	}

	/**
	 * Returns whether one of the plugins has exactly the given class.
	 */
	private static boolean containsType(Collection<Plugin> plugins, Class<?> type) {
		for(Plugin plugin : plugins) {
			// Exact class comparison, so an instance of a subclass does not match.
			if(plugin.getClass() == type) {
				return true;
			}
		}
		return false;
	}

	private static Plugin create(Class<?> type) {
		Plugin plugin = null;
		try {
			plugin = (Plugin)type.newInstance();
		}
		catch(InstantiationException fatal) {
			TraceLogMessage.error("Failed to register dependent plugin: " + type, fatal);
		}
		catch(IllegalAccessException fatal) {
			TraceLogMessage.error("Failed to register dependent plugin: " + type, fatal);
		}
		return plugin;
	}

	/**
	 * Prints the text wrapped at 76 columns, indented by four spaces. A line breaks at the last
	 * whitespace before column 76, and that whitespace starts the next line. For example, with 100
	 * characters and whitespace at index 70, the output is characters 0–69, then characters 70–99.
	 */
	private static void output(String description) {
		int index = 0;
		int length = description.length();
		while(index < length) {
			System.out.print("    ");
			// The remaining text fits within 76 characters, so it is printed as the last line.
			if((index + 76) >= length) {
				System.out.println(description.substring(index, Math.min(index + 76, length)));
				index = length;
			}
			else {
				int offset = index + 76;
				char c = description.charAt(offset);
				while(offset > index && !CharacterClasses.isWhitespace(c)) {
					c = description.charAt(--offset);
				}
				// No whitespace to break at: cut the line at full width
				if(offset == index) {
					offset = index + 76;
				}
				String out = description.substring(index, offset);
				System.out.println(out);
				index = offset;
			}
		}
	}

	@Override
	public void notifyChangeLicenseType() {
		/* This change should cause plugins to reload
		 * 
		 */
		if (false == isPluginLoaded()) {
			loadPlugins();
			startup();
			
			try {
				Server.getInstance().reloadNativeAdapter();
			} catch (TLException e) {
				e.printStackTrace();
			} finally {
				RequestStateManager.clearRequestStateManager();
			}
		}
	}

	@Override
	public void notifyChangeProductId() {
		//Do nothing
	}

	@Override
	public void notifyChangeResourceLimit() {
		//Do nothing
	}

	@Override
	public void notifyLicenseExpired() {
		//Do nothing
	}

}
