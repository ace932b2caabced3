/*
 * Stand-in for the SonicMQ management connector client (no registry serves SonicMQ).
 * A SonicMQ management domain is another vendor's server and is not rebuilt here, so connect()
 * always fails with an unchecked exception; the caller logs it and reports no subscriptions.
 */
package com.sonicsw.mf.jmx.client;

public class JMSConnectorClient {
	private JMSConnectorAddress m_address;

	public JMSConnectorClient() {
	}

	/**
	 * Fails: no SonicMQ management broker can be reached from this stand-in.
	 */
	public void connect(JMSConnectorAddress address, long timeout) {
		m_address = address;
		throw new IllegalStateException("No SonicMQ management broker is available at " + address.getProperty("ConnectionURLs"));
	}

	public void disconnect() {
		m_address = null;
	}
}
