/*
 * Stand-in for the SonicMQ durable subscription data interface (no registry serves SonicMQ).
 */
package com.sonicsw.mq.common.runtime;

public interface IDurableSubscriptionData {
	String getTopicName();

	String getClientID();

	long getMessageCount();
}
