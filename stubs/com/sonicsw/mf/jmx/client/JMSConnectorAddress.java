/*
 * Stand-in for the SonicMQ management connector address (no registry serves SonicMQ).
 * Holds the connection settings the caller puts in: ConnectionURLs, DefaultUser, DefaultPassword.
 */
package com.sonicsw.mf.jmx.client;

import java.util.Hashtable;

public class JMSConnectorAddress {
	private final Hashtable m_properties;

	public JMSConnectorAddress(Hashtable properties) {
		m_properties = new Hashtable(properties);
	}

	/**
	 * Returns one connection setting, or null.
	 */
	public Object getProperty(String name) {
		return m_properties.get(name);
	}
}
