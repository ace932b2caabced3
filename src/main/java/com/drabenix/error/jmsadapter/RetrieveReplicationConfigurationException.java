package com.drabenix.error.jmsadapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the replication configuration could not be retrieved.
 */
public class RetrieveReplicationConfigurationException extends ReplicationConfigurationDataRetrievalException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The replication configuration could not be retrieved.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 532647213L;

	/**
	 * Constructs a RetrieveReplicationConfigurationException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public RetrieveReplicationConfigurationException(java.lang.Throwable throwable) {
		super("jmsadapter-replication-00022", null, throwable);
	}

	/**
	 * Retrieves the un-formated message from the locale map for the lang
	 * specified.
	 * 
	 * @return Unformated locale specific message for error.
	 */
	@Override
	public String getUnformatedMessage(String language) {
		return m_localeMap.get(language);
	}

	/**
	 * This exceptions message can be translated to another language.
	 * 
	 * @return boolean flag only
	 */
	public boolean isInternationalizable() {
		return true;
	}

	/**
	 * This exception is shown to users unless user facing has been disabled.
	 * 
	 * @return boolean flag only
	 */
	@Override
	public boolean isUserFacing() {
		return !super.userFacingHasBeenDisabled();
	}

	/**
	 * Get the arguments used in formatting this error message.
	 */
	@Override
	public java.lang.Object[] getArguments() {
		return m_arguments;
	}
}
