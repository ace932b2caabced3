/*
 * Copies a pool's name and maximum connection count out of a ConnectionPoolConfig at construction
 * and exposes both, also to subclasses through protected fields.
 */
package com.drabenix.server.datasources;

import com.drabenix.server.dataobjects.ConnectionPoolConfig;

public class ConnectionPoolService {


	protected String m_name;
	protected int m_maxConnections;

	public ConnectionPoolService(ConnectionPoolConfig config) {
		this.m_name = config.getName();
		int maxConns = config.getMaxConnections();
		// Any limit below 1 falls back to 5, so a config value of 0 or -2 yields 5, while 1 stays
		// 1.
		if (maxConns < 1)
			maxConns = 5; //Default set
		this.m_maxConnections = maxConns;
	}

	public String getName() {
	    return m_name;
	}

	public int getMaxConnections() {
	    return m_maxConnections;
	}

}
