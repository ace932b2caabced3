/*
 * Stand-in for the SonicMQ management proxy factory (no registry serves SonicMQ).
 * A proxy needs a connected management client, which the stand-in client never gives.
 */
package com.sonicsw.mq.mgmtapi.runtime;

import com.sonicsw.mf.jmx.client.JMSConnectorClient;

import javax.management.ObjectName;

public class MQProxyFactory {
	private MQProxyFactory() {
	}

	public static IBrokerProxy createBrokerProxy(JMSConnectorClient connector, ObjectName name) {
		throw new IllegalStateException("No SonicMQ broker proxy is available for " + name);
	}
}
