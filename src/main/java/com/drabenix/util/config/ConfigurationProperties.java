package com.drabenix.util.config;

import java.util.Properties;

/**
 * The properties of one configured instance (a Root.Configurable.Instance of the configuration),
 * together with its instance id ("TraceLog") and its composite id, the dotted name it is bound
 * under ("LogManager.Loggers.TraceLog").
 */
public class ConfigurationProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private final String m_compositeId;
	private final String m_instanceId;

	public ConfigurationProperties(String compositeId, String instanceId) {
		m_compositeId = compositeId;
		m_instanceId = instanceId;
	}

	public String getInstanceId() {
		return m_instanceId;
	}

	public String getCompositeId() {
		return m_compositeId;
	}
}
