package com.drabenix.server.messaging.vendors;

/**
 * Holds a client id and its message count; no setters, so values stay fixed.
 */
public class SubscriptionData {

	/**
	 * @param clientId
	 * @param messageCount
	 */
	public SubscriptionData(String clientId, long messageCount) {
		this.m_clientId = clientId;
		this.m_messageCount = messageCount;
	}

	private String m_clientId;
	private long m_messageCount;

	/**
	 * @return Returns the clientId.
	 */
	public String getClientId() {
		return m_clientId;
	}

	/**
	 * @return Returns the messageCount.
	 */
	public long getMessageCount() {
		return m_messageCount;
	}
}
