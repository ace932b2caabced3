/*
 * Holds fixed strings for reaching an OpenJMS server: a JNDI context factory class name, the
 * connection factory lookup name and the TCP URL prefix.
 */
package com.drabenix.server.messaging.common;

/**
 *  Constants used in regards to OpenJMS
 *  
 *
 */
public class OpenJmsConstants {
	
	public static final String JNDI_INITIAL_CONTEXT_FACTORY = "org.exolab.jms.jndi.InitialContextFactory";
	
	public static final String CONNECTION_FACTORY_KEY       =  "ConnectionFactory";
	
	public static final String TCP_PROTOCOL                 = "tcp://";
	
	
	
	

}
