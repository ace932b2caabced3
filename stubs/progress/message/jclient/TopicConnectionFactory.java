/*
 * Stand-in for the SonicMQ client's topic connection factory (no registry serves SonicMQ).
 * It hands on to the JMS provider configured in JNDI: the javax.jms.TopicConnectionFactory bound
 * at "jms/TopicConnectionFactory" in the server's JNDI context, beside its other JMS settings. With none bound,
 * creating a connection fails with a JMSException.
 */
package progress.message.jclient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import com.drabenix.util.Home;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class TopicConnectionFactory {
	/** JNDI name of the JMS provider's factory that this one hands on to */
	public static final String PROVIDER_JNDI_NAME = "jms/TopicConnectionFactory";

	private final String m_brokerURL;
	private Boolean m_faultTolerant = Boolean.FALSE;
	private Integer m_reconnectTimeout;

	public TopicConnectionFactory(String brokerURL) {
		m_brokerURL = brokerURL;
	}

	public void setFaultTolerant(Boolean faultTolerant) {
		m_faultTolerant = faultTolerant;
	}

	public void setFaultTolerantReconnectTimeout(Integer seconds) {
		m_reconnectTimeout = seconds;
	}

	public javax.jms.TopicConnection createTopicConnection(String user, String password) throws JMSException {
		javax.jms.TopicConnectionFactory provider;
		try {
			provider = (javax.jms.TopicConnectionFactory) Home.getInitialContext().lookup(PROVIDER_JNDI_NAME);
		} catch (NamingException e) {
			JMSException jmse = new JMSException("No JMS provider is configured at " + PROVIDER_JNDI_NAME + " for broker " + m_brokerURL);
			jmse.setLinkedException(e);
			throw jmse;
		}
		final javax.jms.TopicConnection target = provider.createTopicConnection(user, password);
		InvocationHandler handler = (proxy, method, args) -> {
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		return (javax.jms.TopicConnection) Proxy.newProxyInstance(TopicConnection.class.getClassLoader(), new Class[] { TopicConnection.class }, handler);
	}
}
