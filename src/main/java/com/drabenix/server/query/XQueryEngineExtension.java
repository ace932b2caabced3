package com.drabenix.server.query;

import com.drabenix.util.Home;
import com.drabenix.xquery.XQueryEngine;

import javax.naming.NamingException;

/**
 * Looks up the XQueryEngine service.
 *
 */
public class XQueryEngineExtension {
	
	public static XQueryEngine getInstance() {
		try {
			return (XQueryEngine) Home.getInitialContext().lookup("service." + XQueryEngine.class.getName());
		} catch (NamingException e) {
			// With assertions disabled, a failed lookup throws with the lookup error as cause.
			assert false : "No XQueryEngine available!";
			throw new IllegalStateException("No XQueryEngine available!", e);
		}
	}
	
}
