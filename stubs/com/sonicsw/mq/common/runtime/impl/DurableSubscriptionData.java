/*
 * Stand-in for the SonicMQ durable subscription data class (no registry serves SonicMQ).
 */
package com.sonicsw.mq.common.runtime.impl;

import com.sonicsw.mq.common.runtime.IDurableSubscriptionData;

public class DurableSubscriptionData implements IDurableSubscriptionData {
	private final String m_topicName;
	private final String m_clientID;
	private final long m_messageCount;

	public DurableSubscriptionData(String topicName, String clientID, long messageCount) {
		m_topicName = topicName;
		m_clientID = clientID;
		m_messageCount = messageCount;
	}

	public String getTopicName() {
		return m_topicName;
	}

	public String getClientID() {
		return m_clientID;
	}

	public long getMessageCount() {
		return m_messageCount;
	}
}
