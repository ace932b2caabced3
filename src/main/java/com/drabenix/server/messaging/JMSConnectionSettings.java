/*
 * Holds the JMS broker connection settings that subclasses read from a JNDI context. The
 * constructor takes the context from Home once. fetchNeededVariablesFromContext then fills host,
 * port, vendor ID, user name and password, so it must run before those fields are read; subclasses
 * may override it to fetch fewer entries. determineVendor maps a vendor name to one of the
 * JMSConstants vendor IDs.
 */
package com.drabenix.server.messaging;

import static com.drabenix.server.messaging.common.JMSConstants.ID_OPENJMS;
import static com.drabenix.server.messaging.common.JMSConstants.ID_SONIC;
import static com.drabenix.server.messaging.common.JMSConstants.ID_WEBSPHERE;
import static com.drabenix.server.messaging.common.JMSConstants.JNDI_JMS_PSWD;
import static com.drabenix.server.messaging.common.JMSConstants.JNDI_JMS_USERNAME;
import static com.drabenix.server.messaging.common.JMSConstants.JNDI_REP_JMS_HOST;
import static com.drabenix.server.messaging.common.JMSConstants.JNDI_REP_JMS_PORT;
import static com.drabenix.server.messaging.common.JMSConstants.JNDI_REP_JMS_VENDOR;

import com.drabenix.server.dataobjects.replication.types.JmsVendors;
import com.drabenix.util.Home;

import javax.naming.Context;
import javax.naming.NamingException;

 public abstract class  JMSConnectionSettings {
	
	protected String      m_userName;
	protected String      m_password;
	protected String      m_host;
    protected int         m_port;
    protected int         m_vendorID;    
    protected Context     m_context;
    
    protected JMSConnectionSettings() {
    	m_context     = Home.getInitialContext();
    }
    
    /**
     * This will simply fetch the JMS settings from the context
     * @throws NamingException
     */
    protected void fetchNeededVariablesFromContext() throws NamingException {
    		
    	m_host    = String.valueOf(m_context.lookup(JNDI_REP_JMS_HOST));
    	// The port and vendor entries are cast to Integer and unboxed, so a missing entry throws
    	// NullPointerException and a non-Integer value throws ClassCastException.
    	m_port    = (Integer) m_context.lookup(JNDI_REP_JMS_PORT);
    	m_vendorID =  (Integer) m_context.lookup(JNDI_REP_JMS_VENDOR);
    	m_userName =  String.valueOf(m_context.lookup(JNDI_JMS_USERNAME));
    	m_password =  String.valueOf(m_context.lookup(JNDI_JMS_PSWD));
    }
    
    /**
     * Maps a vendor name to its vendor ID, defaulting to Sonic
     * @param vendorName
     * @return the vendor ID
     */
 	protected int determineVendor (String vendorName){
 		// Any name other than the exact WebSphere MQ or OpenJMS names falls back to Sonic, and a
 		// null name throws at the first equals call.
 		int result = ID_SONIC;
    	if(vendorName.equals(JmsVendors.WEBSPHEREMQ.toString())){
    		result =  ID_WEBSPHERE;
    	}
    	else if(vendorName.equals(JmsVendors.OPENJMS.toString())){
    		result = ID_OPENJMS;
    	}
    	return result;
	}
 	
 	
}
