/*
 * Holds the connection settings of a JMS replication source: the vendor, host and port, the user
 * name and password, and the queue manager, channel, domain, container and broker names, on top of
 * the fields inherited from DataSourceInstanceData. The string and vendor fields use null for
 * absent, while the int port has a flag that setPort raises. Instances are read from XML by the
 * static unmarshal method, which hands the reader to Castor; Castor then fills the fields through
 * the setters, as ReplicationConfigurationDescriptor lays out.
 */
package com.drabenix.server.dataobjects.replication;

import com.drabenix.server.dataobjects.DataSourceInstanceData;

import org.exolab.castor.xml.Unmarshaller;

/**
 * Connection settings of the replication data source: the JMS vendor and its broker.
 */
public class ReplicationConfiguration extends DataSourceInstanceData {

    /**
     * Vendor is the only field the descriptor requires; every other field stays null when its
     * element is absent.
     */
    private com.drabenix.server.dataobjects.replication.types.JmsVendors _vendor;
    private java.lang.String _host;
    /**
     * _port defaults to 0, and _has_port tells that default apart from a port that was set to 0.
     */
    private int _port;
    private boolean _has_port;
    private java.lang.String _userName;
    private java.lang.String _password;
    private java.lang.String _queueManager;
    private java.lang.String _channel;
    private java.lang.String _domain;
    private java.lang.String _container;
    private java.lang.String _broker;


    public ReplicationConfiguration() {
        super();
    }


    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof ReplicationConfiguration) {
            // Inherited fields are compared first through the superclass, so differing base data
            // makes the objects unequal before any field here is checked.
            if (!super.equals(obj)) return false;
            ReplicationConfiguration temp = (ReplicationConfiguration) obj;
            // Objects.equals treats two nulls as equal, so fields left unset on both sides match.
            if (!java.util.Objects.equals(this._vendor, temp._vendor)) return false;
            if (!java.util.Objects.equals(this._host, temp._host)) return false;
            // Both the port and its flag must match: a port set to 0 differs from one never set,
            // even though both read as 0.
            if (this._port != temp._port) return false;
            if (this._has_port != temp._has_port) return false;
            if (!java.util.Objects.equals(this._userName, temp._userName)) return false;
            if (!java.util.Objects.equals(this._password, temp._password)) return false;
            if (!java.util.Objects.equals(this._queueManager, temp._queueManager)) return false;
            if (!java.util.Objects.equals(this._channel, temp._channel)) return false;
            if (!java.util.Objects.equals(this._domain, temp._domain)) return false;
            if (!java.util.Objects.equals(this._container, temp._container)) return false;
            if (!java.util.Objects.equals(this._broker, temp._broker)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getBroker() {
        return this._broker;
    }//-- java.lang.String getBroker() 

    public java.lang.String getChannel() {
        return this._channel;
    }//-- java.lang.String getChannel() 

    public java.lang.String getContainer() {
        return this._container;
    }//-- java.lang.String getContainer() 

    public java.lang.String getDomain() {
        return this._domain;
    }//-- java.lang.String getDomain() 

    public java.lang.String getHost() {
        return this._host;
    }//-- java.lang.String getHost() 

    public java.lang.String getPassword() {
        return this._password;
    }//-- java.lang.String getPassword() 

    /**
     * Returns 0 when no port was set; call hasPort to tell that case apart.
     */
    public int getPort() {
        return this._port;
    }//-- int getPort() 

    public java.lang.String getQueueManager() {
        return this._queueManager;
    }//-- java.lang.String getQueueManager() 

    public java.lang.String getUserName() {
        return this._userName;
    }//-- java.lang.String getUserName() 

    public com.drabenix.server.dataobjects.replication.types.JmsVendors getVendor() {
        return this._vendor;
    }//-- com.drabenix.server.dataobjects.replication.types.JmsVendors getVendor() 

    public boolean hasPort() {
        return this._has_port;
    }//-- boolean hasPort() 

    /**
     * Accepts null, and the descriptor's getValue then hands null to Castor, so no broker element
     * is written.
     */
    public void setBroker(java.lang.String broker) {
        this._broker = broker;
    }//-- void setBroker(java.lang.String) 

    public void setChannel(java.lang.String channel) {
        this._channel = channel;
    }//-- void setChannel(java.lang.String) 

    public void setContainer(java.lang.String container) {
        this._container = container;
    }//-- void setContainer(java.lang.String) 

    public void setDomain(java.lang.String domain) {
        this._domain = domain;
    }//-- void setDomain(java.lang.String) 

    public void setHost(java.lang.String host) {
        this._host = host;
    }//-- void setHost(java.lang.String) 

    public void setPassword(java.lang.String password) {
        this._password = password;
    }//-- void setPassword(java.lang.String) 

    /**
     * Raising the flag makes the descriptor write the port element, and nothing in this class
     * lowers the flag again.
     */
    public void setPort(int port) {
        this._port = port;
        this._has_port = true;
    }//-- void setPort(int) 

    public void setQueueManager(java.lang.String queueManager) {
        this._queueManager = queueManager;
    }//-- void setQueueManager(java.lang.String) 

    public void setUserName(java.lang.String userName) {
        this._userName = userName;
    }//-- void setUserName(java.lang.String) 

    public void setVendor(com.drabenix.server.dataobjects.replication.types.JmsVendors vendor) {
        this._vendor = vendor;
    }//-- void setVendor(com.drabenix.server.dataobjects.replication.types.JmsVendors) 

    /**
     * Castor builds the object from the reader by way of this class's descriptor; MarshalException
     * reports XML that cannot be read or mapped, and ValidationException reports content that
     * breaks the descriptor's rules, such as a missing vendor element.
     */
    public static com.drabenix.server.dataobjects.replication.ReplicationConfiguration unmarshalReplicationConfiguration(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.drabenix.server.dataobjects.replication.ReplicationConfiguration) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.replication.ReplicationConfiguration.class, reader);
    }//-- com.drabenix.server.dataobjects.replication.ReplicationConfiguration unmarshalReplicationConfiguration(java.io.Reader) 

}
