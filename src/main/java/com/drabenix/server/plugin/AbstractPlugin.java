package com.drabenix.server.plugin;

import com.drabenix.server.Server;
import com.drabenix.server.datasources.DataSource;
import com.drabenix.util.NullIterator;

import java.util.Iterator;

/**
 * Minimal implementation of the Plugin interface; it only imposes the
 * requirement that the plugin name is its hash value. As long as duplicate
 * plugins are not desired and registered this only has to be implemented
 * correctly once.
 */
public abstract class AbstractPlugin implements Plugin {

	/**
	 * Overrides Object.hashCode
	 */
	public int hashCode() {
		// The hash is derived from the name alone to stay consistent with equals. Two instances
		// with the same name therefore count as one plugin in a hash set.
		return getName().hashCode();
	}

	/**
	 * Overrides Object.equals
	 */
	public boolean equals(Object object) {
		// Have to use instanceof here! Otherwise a + b != b + a
		return object instanceof Plugin
				&& getName().equals(((Plugin) object).getName());
	}

	/**
	 * Returns an empty iterator by default.
	 */
	public Iterator getDependencies() {
		return NullIterator.getInstance();
	}

	/**
	 * DataSource is returned unmodified by default.
	 */
	public DataSource decorate(DataSource datasource) {
		return datasource;
	}

	public void getExtendedFeatures(PluginExtendedFeatures features) {
	}
	
	/**
	 * Returns true if server is ready
	 */
	
	public boolean waitForServer() {
		// Polls up to 10 times, one second apart, so this waits at most about 10 seconds. It
		// returns false if the server is still not ready by then.
		boolean serverReady = false;
		int count = 10;
		
		do {
			serverReady = Server.getInstance().isServerReady();
			System.out.println("*** "+ getName() + " isServerReady : " + serverReady + " wait " + count);
			if (serverReady == false) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count--;
			}
		} while ((serverReady == false) && (count>0));
		
		return serverReady;
	}
	
	public boolean isReady() {
		// Ideally, this method should should implemented for each plugin indicating
		// whether a plugin's environment is ready or not. By default, it will return true,
		// therefore treated as a ready instance.
		return true;
	}
}
