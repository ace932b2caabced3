package com.drabenix.server.messaging.vendors;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToRetrieveConfigurationFromJndiException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.messaging.JMSConnectionSettings;
import com.drabenix.server.messaging.JMSVendor;
import com.drabenix.server.messaging.VendorConnectionData;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/** 
 * Functionality specific to the MQSeries JMS vendor
 * WebSphereVendor.java
 */
public class WebSphereVendor extends JMSConnectionSettings implements JMSVendor {

	/**
	 * Hierarchical parameter identifier specific to MQSeries
	 */
	private String m_queueManager;
	
	/**
	 * Hierarchical parameter identifier specific to MQSeries
	 */
	private String m_channel;

	/**
	 * Constructor that fetches the previously configured data from JNDI.
	 * @throws TLException
	 */
	public WebSphereVendor() throws TLException {
		super();
		try {
			fetchNeededVariablesFromContext();
		} catch (NamingException ex) {
			throw new UnableToRetrieveConfigurationFromJndiException(ex);
		}
	}

	/**
	 * Constructor that takes the connection settings from the passed data
	 * instead of JNDI.
	 * @param data
	 */
	public WebSphereVendor(VendorConnectionData data) {
		super();
		this.m_host = data.getHost();
		this.m_port = data.getPort();
		this.m_userName = data.getUserName();
		this.m_password = data.getPassword();

		// The queue manager and channel are taken from data.
		this.m_queueManager = data.getQueueManager();
		this.m_channel = data.getChannel();
	}

	@Override
	public List getMessageCountInDurableSubscription(int type) throws TLException{
		// This vendor reports no durable subscription counts; the result is always empty.
		return new ArrayList();
	}

	@Override
	public String getVendorName() {
		return "Websphere";
	}
  
	@Override
	protected void fetchNeededVariablesFromContext() throws NamingException {
		super.fetchNeededVariablesFromContext();
		// The queue manager is required: a failed lookup propagates, and the no-argument
		// constructor wraps it.
		m_queueManager = (String) m_context.lookup("jms/queueManager");
		
		try {
			this.m_channel = (String) m_context.lookup("jms/channel");
		} catch (NameNotFoundException e) {
			// do nothing as the channel is an optional property
		}

	}

	@Override
	public TopicConnection createTopicConnection() throws JMSException, NamingException {
		com.ibm.mq.jms.MQTopicConnectionFactory factory = new com.ibm.mq.jms.MQTopicConnectionFactory();
		factory.setHostName(this.m_host);
		factory.setPort(this.m_port);
		// An empty channel is treated like an unset one and leaves the factory default in place.
		if (this.m_channel != null && this.m_channel.length() > 0) {
		    factory.setChannel(this.m_channel);
		}
		factory.setQueueManager(this.m_queueManager);
		// 1 = client (TCP/IP) transport
		factory.setTransportType(1);
		TopicConnection connection = factory.createTopicConnection(this.m_userName, this.m_password);

		return connection;
	}

	private TopicConnection createTopicConnection(VendorConnectionData data) throws JMSException {

		com.ibm.mq.jms.MQTopicConnectionFactory factory = new com.ibm.mq.jms.MQTopicConnectionFactory();
		factory.setHostName(data.getHost());
		factory.setPort(data.getPort());
		if (data.getChannel() != null && data.getChannel().length() > 0) {
		    factory.setChannel(data.getChannel());
		}
		factory.setQueueManager(data.getQueueManager());
		// 1 = client (TCP/IP) transport
		factory.setTransportType(1);
		TopicConnection connection = factory.createTopicConnection(data.getUserName(), data.getPassword());

		return connection;
	}

	@Override
	public boolean validateConnection() {
		// Passes the channel too, so the check uses the same settings as createTopicConnection().
		return validateConnection(new VendorConnectionData(getVendorName(), this.m_host, this.m_port, this.m_userName, this.m_password, this.m_queueManager, this.m_channel));
	}

	public boolean validateConnection(VendorConnectionData data) {
		boolean validated = true;
		TopicConnection connection = null;
		try {

			connection = createTopicConnection(data);
		} catch (Exception e) {
			// Any exception, not only JMSException, marks the settings as invalid.
			TraceLogMessage.error("verify-connection() : connection failed - " + e.getMessage(), e);
			validated = false;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException e) {
					// We don't care if it is already closed, just ignore the error
				}
			}
		}
		return validated;

	}
}
