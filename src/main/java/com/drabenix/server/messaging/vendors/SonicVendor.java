package com.drabenix.server.messaging.vendors;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToRetrieveConfigurationFromJndiException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.messaging.JMSConnectionSettings;
import com.drabenix.server.messaging.JMSVendor;
import com.drabenix.server.messaging.VendorConnectionData;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.relationship.PublisherSubscriberRelationship;
import com.drabenix.util.UnsyncStringBuffer;
import com.sonicsw.mf.jmx.client.JMSConnectorAddress;
import com.sonicsw.mf.jmx.client.JMSConnectorClient;
import com.sonicsw.mq.common.runtime.IDurableSubscriptionData;
import com.sonicsw.mq.common.runtime.impl.DurableSubscriptionData;
import com.sonicsw.mq.mgmtapi.runtime.IBrokerProxy;
import com.sonicsw.mq.mgmtapi.runtime.MQProxyFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingException;

import progress.message.jclient.TopicConnectionFactory;

/**
 * Functionality specific to the SonicMQ JMS vendor
 * SonicVendor.java
 */
public class SonicVendor extends JMSConnectionSettings implements JMSVendor {
	/** Domain parameter for durable subscription data specific */
	private static final String DEFAULT_DOMAIN = "Domain1";
	/** Container parameter for durable subscription data specific */
	private static final String DEFAULT_CONTAINER = "DomainManager";
	/** Broker parameter for durable subscription data specific */
	private static final String DEFAULT_BROKER_NAME = "MgmtBroker";

	/** Hierarchical parameter identifier specific to Sonic */
	private static final String ID = ":ID=";

	/** Domain parameter for durable subscription data specific */
	private String m_domain;
	/** Container parameter for durable subscription data specific */
	private String m_container;
	/** Broker parameter for durable subscription data specific */
	private String m_broker;
	/** Relationship id, matched against the topic name of the durable subscriptions */
	private final String m_relationshipId;

	/**
	 * Connection string in the form tcp://[host]:[port]
	 */
	private final String m_connectionString;
	private static final String CONNECTION_URLS_STRING = "ConnectionURLs";

	private static final String DEFAULT_USER_STRING = "DefaultUser";
	private static final String DEFAULT_PASSWORD_STRING = "DefaultPassword";

	private static final String TCP_STRING = "tcp://";

	/**
	 * Constructor that reads the connection settings from JNDI.
	 * @throws TLException 
	 */
	public SonicVendor() throws TLException {
		try {
			fetchNeededVariablesFromContext();
		} catch (NamingException ex) {
			throw new UnableToRetrieveConfigurationFromJndiException(ex);
		}

		UnsyncStringBuffer buffer = new UnsyncStringBuffer(TCP_STRING);
		buffer.append(m_host);
		buffer.append(':');
		buffer.append(m_port);
		this.m_connectionString = buffer.toString();
		// The relationship id is read once here; a later change to the relationship is not seen by
		// this instance.
		this.m_relationshipId = PublisherSubscriberRelationship.getInstance().getRelationshipId();
	}

	/**
	 * Constructor that takes the connection settings from the passed data.
	 * @param data
	 * @throws TLException 
	 */
	public SonicVendor(VendorConnectionData data) throws TLException {
		// This path skips JNDI, so domain, container and broker take the same defaults that
		// fetchNeededVariablesFromContext uses when a lookup fails.
		this.m_domain = DEFAULT_DOMAIN;
		this.m_container = DEFAULT_CONTAINER;
		this.m_broker = DEFAULT_BROKER_NAME;
		this.m_host = data.getHost();
		this.m_port = data.getPort();
		this.m_userName = data.getUserName();
		this.m_password = data.getPassword();

		UnsyncStringBuffer buffer = new UnsyncStringBuffer(TCP_STRING);
		buffer.append(m_host);
		buffer.append(':');
		buffer.append(m_port);
		this.m_connectionString = buffer.toString();
		this.m_relationshipId = PublisherSubscriberRelationship.getInstance().getRelationshipId();
	}

	/**
	 * Collects the client id and pending message count of the durable subscriptions
	 * on the relationship topic. Connection failures are logged and yield the entries gathered so far.
	 */

	public List getMessageCountInDurableSubscription(int type) throws TLException {
		JMSConnectorClient connector;
		List consForThisRepl = new ArrayList();

		// Each of the three values falls back to a default when its JNDI lookup fails, so it is
		// empty here only if JNDI holds an empty string.
		if (m_domain.length() > 0 && m_container.length() > 0 && m_broker.length() > 0) {
			connector = null;
			try {
				connector = getConnector(m_connectionString, this.m_userName, this.m_password);
				IBrokerProxy proxy = getBrokerProxy(connector, m_domain, m_container, m_broker);
				List durableSubscriptions = proxy.getDurableSubscriptions(this.m_userName);

				int numberOfDurableSubs = durableSubscriptions.size();

				// if type is zero then take every subscription on the relationship topic
				if (type == 0) {
					// Walking from the last index down means the result list is in reverse order
					// of the broker's list.
					for (int i = numberOfDurableSubs - 1; i >= 0; i--) {
						IDurableSubscriptionData durableData = (IDurableSubscriptionData) durableSubscriptions.get(i);

						if (durableData.getTopicName().equals(this.m_relationshipId)) {
							SubscriptionData forThisRepl = new SubscriptionData(durableData.getClientID(), durableData.getMessageCount());
							consForThisRepl.add(forThisRepl);
						}
					}
				} else {
					// Keeps only the subscription whose client id is this server's name followed
					// by the replication relationship id. This branch casts to the concrete
					// DurableSubscriptionData type, so any other implementation ends the loop
					// through the catch below.
					for (int i = numberOfDurableSubs - 1; i >= 0; i--) {
						DurableSubscriptionData durableData = (DurableSubscriptionData) durableSubscriptions.get(i);

						// only the subscription owned by this server
						if (durableData.getTopicName().equals(this.m_relationshipId) && durableData.getClientID().equals(TLXServer.getInstance().getTLXServerName() + ReplicationImpl.getInstance().getRelationship().getRelationshipId())) {
							SubscriptionData forThisRepl = new SubscriptionData(durableData.getClientID(), durableData.getMessageCount());
							consForThisRepl.add(forThisRepl);
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including a failed cast, is only logged; the entries added before
				// it are still returned.
				JMSLogger.getInstance().logInfo("Unable to connect to JMS to determine message count");
			} finally {
				// The connector is null when getConnector itself threw, so there is nothing to
				// disconnect.
				if (connector != null) {
					connector.disconnect();
				}
			}
		} else {
			JMSLogger.getInstance().logInfo("Unable to connect to JMS to determine message count. Please fill out settings for Domain, Container, Broker");
		}

		// Never null; an empty list means no match, missing settings or a failed connection.
		return consForThisRepl;
	}

   public String getVendorName() {
		return "SonicMQ";
	}

	@Override
	public TopicConnection createTopicConnection() throws JMSException {
		TopicConnectionFactory factory = new TopicConnectionFactory(this.m_host + ':' + this.m_port);
		factory.setFaultTolerant(Boolean.TRUE);
		factory.setFaultTolerantReconnectTimeout(new Integer(15));
		return (progress.message.jclient.TopicConnection) factory.createTopicConnection(this.m_userName, this.m_password);
	}

	private TopicConnection createTopicConnection(VendorConnectionData data) throws JMSException {
		TopicConnectionFactory factory = new TopicConnectionFactory(data.getHost() + ':' + data.getPort());
		factory.setFaultTolerant(Boolean.TRUE);
		factory.setFaultTolerantReconnectTimeout(new Integer(15));
		TopicConnection connection = (progress.message.jclient.TopicConnection) factory.createTopicConnection(data.getUserName(), data.getPassword());

		return connection;
	}
  
	@Override
	public boolean validateConnection() {
		// Sonic uses no queue manager or channel, so both are passed as null.
		return validateConnection(new VendorConnectionData(getVendorName(), this.m_host, this.m_port, this.m_userName, this.m_password, null, null));
	}
 
	public boolean validateConnection(VendorConnectionData data) {
		boolean validated = true;
		TopicConnection connection = null;
		try {

			// Opening and then closing a connection is the whole check; no session is created.
			connection = createTopicConnection(data);
		} catch (Exception e) {
			TraceLogMessage.error("verify-connection() : connection failed - " + e.getMessage(), e);
			validated = false;
		} finally {
			if (connection != null) {
				try {
					// A failure while closing is ignored and does not change the result.
					connection.close();
				} catch (JMSException e) {
					// We don't care if it is already closed, just ignore the error
				}
			}
		}
		return validated;

	}

	/**
	 * Create a JMSConnectorClient for the Sonic vendor.
	 * return JMSConnectorClient 
	 */
	private JMSConnectorClient getConnector(String connectionUrls, String user, String password) {
		Hashtable connectionData = new Hashtable();
		connectionData.put(CONNECTION_URLS_STRING, connectionUrls);
		connectionData.put(DEFAULT_USER_STRING, user);
		connectionData.put(DEFAULT_PASSWORD_STRING, password);

		JMSConnectorAddress connectorAddress = new JMSConnectorAddress(connectionData);
		JMSConnectorClient client = new JMSConnectorClient();
		// Waits at most 10000 for the connector to connect.
		client.connect(connectorAddress, 10000);

		return client;
	}

	/**
	 * getBrokerProxy - creates the broker proxy for the object name [domain].[container]:ID=[broker].
	 * @param JMSConnectorClient connector
	 * @param String domain
	 * @param String container
	 * @param String broker
	 * @return IBrokerProxy		The broker proxy class used to connect to the Sonic data.
	 * @throws MalformedObjectNameException
	 */
	private IBrokerProxy getBrokerProxy(JMSConnectorClient connector, String domain, String container, String broker) throws MalformedObjectNameException{
		// With the defaults this builds "Domain1.DomainManager:ID=MgmtBroker".
		String brokerName = domain + "." + container + ID + broker;
		ObjectName name = new ObjectName(brokerName);
		return MQProxyFactory.createBrokerProxy(connector, name);
	}

	@Override
	protected void fetchNeededVariablesFromContext() throws NamingException {
		// Must run first, since the lookups below use m_context, which the superclass sets up.
		super.fetchNeededVariablesFromContext();
		try {
			// Each lookup falls back to its own default independently, so a missing name never
			// aborts construction.
			m_domain = (String) m_context.lookup("jms/domain");
		}
		catch (NamingException ne) {
			m_domain = DEFAULT_DOMAIN;
		}
		
		try {
			m_container = (String) m_context.lookup("jms/container");
		}
		catch (NamingException ne) {
			m_container = DEFAULT_CONTAINER;
		}

		try {
			m_broker = (String) m_context.lookup("jms/broker");
		}
		catch (NamingException ne) {
			m_broker = DEFAULT_BROKER_NAME;
		}
	}
}
