package com.drabenix.server.messaging;

import com.drabenix.error.TLException;
import com.drabenix.server.messaging.vendors.SubscriptionData;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.naming.NamingException;

/**
 * <P>This interface will allow the use of composition by several classes
 * and will allow any class that deals with the JMS vendors to be
 * very vendor independent. It will give back a default connector
 * and the subscription connection. The intention of this is to 
 * provide some decoupling.
 * </P>
 * 
 */
public interface JMSVendor {

	/**
	 * This will get the number of messages in the durable subscription.
	 * @param timeout how long to wait on the subscription count
	 * @return Returns size of this durable subscription.
	 * @throws TLException 
	 */
	public List<SubscriptionData> getMessageCountInDurableSubscription(int timeout) throws TLException;

	/**
	 * Method to return the JMS type
	 * @return the string representation of the JMS Vendor
	 */
	public String getVendorName();

	/**
	 * This will create the JMS connection
	 * @return the TopicConnection for this Vendor
	 * @throws NamingException 
	 * @throws JMSException 
	 */
	public TopicConnection createTopicConnection() throws JMSException, NamingException;
	
	
	/**
	 * Overload taking explicit connection data, the same kind of data passed to
	 * JMSVendorFactory.getVendor(VendorConnectionData).
	 */
	public boolean validateConnection (VendorConnectionData data);
	
	/**
	 * No-argument form. JMSVendorFactory.getVendor() builds vendors from the JNDI vendor ID alone,
	 * without connection data.
	 */
	public boolean validateConnection ();
}
