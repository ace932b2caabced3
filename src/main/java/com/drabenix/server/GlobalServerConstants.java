package com.drabenix.server;

import com.drabenix.util.Home;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.event.EventContext;

/**
 * Global server constants - these are constants that
 * affect the runtime behavior of the server.
 * 
 */
public class GlobalServerConstants {

	/**
	 * Value that is to be used in case the entry is not set
	 * in the server configuration.
	 */
	public static int VALUE_NOT_FOUND = 0;

	private static final String PROPERTIES_BIND_NAME = "ServerConfiguration.Globals.MaxNodeDepth";
	private static final String MAX_DEPTH_VALUE_LOOKUP = "maxDepthForNodeGeneration";

	/**
	 * Maximum node depth used when a collection is created, read from the server configuration.
	 */
	public static int  MAX_NODE_DEPTH_FOR_COLLECTION_CREATION = VALUE_NOT_FOUND ;

	static {
		try {
			// Runs once at class load. A naming failure leaves VALUE_NOT_FOUND, so readers must
			// treat 0 as not configured.
			EventContext context = Home.getInitialContext();
		    Properties properties;
		    /**
	         * Retrieve the server options.
	         */
	        properties = (Properties)context.lookup(PROPERTIES_BIND_NAME);
		    
		    // Integer.parseInt throws NumberFormatException for null as well, so a missing key
		    // also keeps VALUE_NOT_FOUND.
		    MAX_NODE_DEPTH_FOR_COLLECTION_CREATION = Integer.parseInt(properties.getProperty(MAX_DEPTH_VALUE_LOOKUP));
		} catch (NamingException ne) {
		} catch (NumberFormatException nfe) {
			// Missing or malformed entry: keep VALUE_NOT_FOUND.
		}
	}
	
	/**
	 * Make the constructor private.
	 */
	private GlobalServerConstants() {
	}
	
}
