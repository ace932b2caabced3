package com.drabenix.server.plugin;

import com.drabenix.error.TLException;
import com.drabenix.server.datasources.DataSource;

import java.util.Iterator;

/**
 * The plugin interface is used for creating server plugins. The basic idea is
 * this: all plugins are somehow annotated with information that tells the
 * server to instantiate that plugin at startup time. Each plugin then has a
 * draconic global startup scope here: all reads and writes are instantaneously
 * visible to everyone. This enables powerful effects, but also dangers.
 */
public interface Plugin {

	/**
	 * The name of the plugin must be unique, since it is used during
	 * registration, at which time a single instance of all plugins are
	 * registered.
	 */
	public String getName();

	/**
	 * Returns a description of the plugin.
	 */
	public String getDescription();

	/**
	 * The startup method is called by the server right after plugin
	 * registration(s). I don't think there is any built-in locking/threading
	 * support in the server for executing one plugin at a time, so all plugins
	 * better be thread safe.
	 */
	public void startup();

	/**
	 * Called when a plugin is shut down.
	 */
	public void shutdown() throws TLException;

	/**
	 * This is an interface used for extracting optional features from plugins.
	 */
	public void getExtendedFeatures(PluginExtendedFeatures features);

	/**
	 * Returns an iterator of plugin class objects reachable from this plugin;
	 * these classes will be instantiated and started up if they are not already
	 * (as identified by the return value of getName(). The method must return a
	 * valid iterator! Use an empty iterator instead of null as a terminator.
	 */
	public Iterator<Class<?>> getDependencies();

	/**
	 * Modifies the datasource according to plugin specific semantics.
	 * com.drabenix.server.datasources.DataSourceDriverInstanceFactory, used in
	 * com.drabenix.server.datasources.DataSource.getInstance, iterates over all
	 * plugins, allowing each one to decorate that datasource.
	 */
	public DataSource decorate(DataSource datasource);
	
	/**
	 * This is used to indicate whether a plugin instance is ready or not
	 * @return true if the plugin is ready
	 */
	public boolean isReady();

}
