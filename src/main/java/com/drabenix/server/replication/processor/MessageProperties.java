/*
 * Typed getters for JMS message properties. Each one logs the property name through the JMS
 * logger, then turns a JMSException into a JmsMessagePropertyGetException carrying the Java type
 * name and the property name.
 */
package com.drabenix.server.replication.processor;

import com.drabenix.error.server.JmsMessagePropertyGetException;
import com.drabenix.server.messaging.log.JMSLogger;

import javax.jms.JMSException;
import javax.jms.Message;

public abstract class MessageProperties
{
/**
 * Constructor for a MessageProperties.
 */
public MessageProperties()
{
	super();
}

/**
 * Method getBooleanProperty.
 * @param message
 * @param name
 * @return boolean
 * @throws JmsMessagePropertyGetException
 */
protected boolean getBooleanProperty(Message message, String name) throws JmsMessagePropertyGetException
{
	// The initial value is overwritten on success and never returned on failure, since the catch
	// always throws.
	boolean value = true;
	try 
	{
		value = message.getBooleanProperty(name);
	} 
	catch (JMSException e) 
	{
		JMSLogger.getInstance().logError("Failed on message.getBooleanProperty. Name = " + name );
		JmsMessagePropertyGetException ex = new JmsMessagePropertyGetException(e);
		// Boolean.TYPE.getName() yields "boolean", so the arguments read as primitive type then
		// property name. The int and long getters do the same with "int" and "long".
		ex.setArguments(Boolean.TYPE.getName(), name);
		throw ex;
	}
	return value;
}

/**
 * Method getIntProperty.
 * @param message
 * @param name
 * @return int
 * @throws JmsMessagePropertyGetException
 */
protected int getIntProperty(Message message, String name) throws JmsMessagePropertyGetException
{
	int value = -1;
	try 
	{
		// Only JMSException is translated; any runtime exception from the property conversion
		// passes through unchanged.
		value = message.getIntProperty(name);
	}
	catch (JMSException e) 
	{
		JMSLogger.getInstance().logError("Failed on message.getIntProperty. Name = " + name );
		JmsMessagePropertyGetException ex = new JmsMessagePropertyGetException(e);
		ex.setArguments(Integer.TYPE.getName(), name);
		throw ex;
	}
	return value;
}

protected long getLongProperty(Message message, String name) throws JmsMessagePropertyGetException
{
	long value = 0;
	try 
	{
		value = message.getLongProperty(name);
	}
	catch (JMSException e) 
	{
		JMSLogger.getInstance().logError("Failed on message.getLongProperty. Name = " + name );
		JmsMessagePropertyGetException ex = new JmsMessagePropertyGetException(e);
		ex.setArguments(Long.TYPE.getName(), name);
		throw ex;
	}
	return value;
}

}
