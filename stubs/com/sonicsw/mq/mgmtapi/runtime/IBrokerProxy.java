/*
 * Stand-in for the SonicMQ broker management proxy interface (no registry serves SonicMQ).
 */
package com.sonicsw.mq.mgmtapi.runtime;

import java.util.List;

public interface IBrokerProxy {
	/**
	 * The durable subscriptions of the given user, as IDurableSubscriptionData.
	 */
	List getDurableSubscriptions(String user);
}
