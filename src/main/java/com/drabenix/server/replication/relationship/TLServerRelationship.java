/*
 * Read-only holder for one server's port, IP address, client id and a flag saying whether the
 * replication role should be set, so these travel as one argument.
 */
package com.drabenix.server.replication.relationship;

/**
 * This is a helper class that reduces the number of parameters passed into
 * PublisherSubscriberRelationship.addServers()
 * 
 */
public class TLServerRelationship {
    private int m_port;
    private String m_ipaddress;
    private String m_clientId;
    private boolean m_shouldSetReplicationRole;
    
    /**
     * Arguments are stored as given with no checks, so a null address or client id reaches the
     * getters unchanged.
     */
    public TLServerRelationship(boolean shouldSetReplicationRole, int port, 
                                String ipaddress, String clientId) {
        super();
        m_shouldSetReplicationRole = shouldSetReplicationRole;
        m_port = port;
        m_ipaddress = ipaddress;
        m_clientId = clientId;
    }
    
    public int getPort() {
        return m_port;
    }
    
    public String getIPaddress() {
        return m_ipaddress;
    }
    
    public String getClientId() {
        return m_clientId;
    }  
    
    public boolean shouldSetReplicationRole() {
        return m_shouldSetReplicationRole;
    }
}
