/*
 * Keeps one process-wide manager that builds a JMSHandlerFactory and binds it in the JNDI context
 * under "jms-handler-factory", with a flag recording whether that binding exists.
 * getJMSHandlerFactory initializes on demand and then looks the factory up. When initialization is
 * refused in stand-by tolerate mode, it instead returns a fresh, unbound factory. Disabling stops
 * the factory's connection, unbinds the name and clears the flag.
 */
package com.drabenix.server.messaging.transport;

import com.drabenix.error.server.JmsConnectionStopException;
import com.drabenix.error.server.JmsReplicationNotAvailableException;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.util.Home;

import javax.naming.Context;
import javax.naming.NamingException;

public class ReplicationEngineManager {

	private final static ReplicationEngineManager INSTANCE = new ReplicationEngineManager();
	/**
	 * True only after a factory without a connection error has been bound. Disabling and a failed
	 * lookup both clear it.
	 */
	private boolean m_initOk;

	private ReplicationEngineManager() {
		m_initOk = false;
	}

	public static ReplicationEngineManager getInstance() {
		return INSTANCE;
	}

	public boolean disableAndUnregisterReplicationEngine() throws NamingException {
		int result = 0;
		try {
			// Fetching the factory may itself try to initialize and throw. That is caught here, so
			// the unbind below still runs.
			this.getJMSHandlerFactory().stopConnection();
		} catch (JmsReplicationNotAvailableException e) {
			JMSLogger.getInstance().logInfo("Unable to connect to JMS Broker. Connection failed to close: " + e.getMessage());
		} catch (JmsConnectionStopException e) {
			JMSLogger.getInstance().logInfo("Unable to connect to JMS Broker. Connection failed to close: " + e.getMessage());
		}

		getInitialContext().unbind("jms-handler-factory");
		m_initOk = false;
		// Stop failures are only logged, so this returns true whenever the unbind succeeds.
		return (result == 0);
	}

	public synchronized boolean initializeAndRegisterReplicaEngine() throws JmsReplicationNotAvailableException {
		Context initialContext = getInitialContext();

		try {
			// In stand-by mode with a bound client type other than 2, no factory is built and
			// false is returned instead of throwing.
			if (ReplicationImpl.getInstance().isInStandByMode() && inTolerateSetupMode()) {
				RedoLogger.getInstance().logWarn("Attempting to init engine where client type is not matched");
				m_initOk = false;
				return m_initOk;
			}
			if (!m_initOk) {
				try {
					JMSHandlerFactory factory = new JMSHandlerFactory();
					// For a subscriber, the factory's connection setup swallows JMS failures and
					// only sets the error flag. Such a factory is constructed without error but is
					// left unbound.
					if (!factory.isConnectionError()) {
						initialContext.bind("jms-handler-factory", factory);
						m_initOk = true;
					} else {
						m_initOk = false;
					}
				} catch (Throwable e) {
					throw new JmsReplicationNotAvailableException(e);
				}
			}
		} catch (Throwable e) {
			// Also wraps failures from the stand-by checks. An exception thrown by the inner catch
			// is caught here and wrapped a second time.
			throw new JmsReplicationNotAvailableException(e);
		}
		return m_initOk;
	}

	public final JMSHandlerFactory getJMSHandlerFactory() throws JmsReplicationNotAvailableException {
		if (!m_initOk)
			initializeAndRegisterReplicaEngine();

		if (m_initOk) {
			try {
				return (JMSHandlerFactory) getInitialContext().lookup("jms-handler-factory");
			} catch (NamingException e) {
				// Clearing the flag makes the next call attempt initialization again.
				m_initOk = false;

				throw new JmsReplicationNotAvailableException(e);
			}
		} else if (inTolerateSetupMode()) {
			// Each call here builds a new factory with its own connection, and none of them is
			// bound for reuse.
			return new JMSHandlerFactory();
		} else {
			throw new JmsReplicationNotAvailableException();
		}
	}

	private Context getInitialContext() {
		return Home.getInitialContext();
	}

	private boolean inTolerateSetupMode() throws JmsReplicationNotAvailableException {
		try {
			// Outside stand-by mode nothing is tolerated.
			if (ReplicationImpl.getInstance().isInStandByMode() == false)
				return false;

			// in stand-by mode, tolerate any bound client type other than 2
			return 2 != ((Integer) getInitialContext().lookup("jms/JMSClientType")).intValue();
		} catch (NamingException e) {
			// A naming failure, such as no client type being bound, reaches callers as replication
			// being unavailable.
			throw new JmsReplicationNotAvailableException(e);
		}
	}
}
