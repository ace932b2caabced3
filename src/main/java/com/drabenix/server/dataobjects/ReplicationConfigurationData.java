/*
 * Holds the server's replication settings as a Castor-bound data object: a ReplicationStatus, a
 * RecoveryRole, an optional heartbeat interval and a nested RedologConfiguration. The int interval
 * is paired with a has-flag so absence can be told from zero. The static unmarshal method builds a
 * whole instance from an XML reader. validate runs Castor's Validator over the object, and the
 * descriptor requires status and role, so both must be set for validate to succeed.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Replication settings of the server: status, role, heartbeat interval and redo log.
 */
public class ReplicationConfigurationData implements java.io.Serializable {

    private com.drabenix.server.dataobjects.types.ReplicationStatus _status;
    private com.drabenix.server.dataobjects.types.RecoveryRole _role;
    /**
     * Meaningful only when _has_heartbeatStatusInterval is true; a fresh object holds 0 with the
     * flag false.
     */
    private int _heartbeatStatusInterval;
    private boolean _has_heartbeatStatusInterval;
    /**
     * Held by reference: the setter stores the caller's instance and the getter returns it, so
     * later changes to that instance show through here.
     */
    private RedologConfiguration _redologConfiguration;


    public ReplicationConfigurationData() {
        super();
    }


    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        return clone(this.getClass().getClassLoader());
    }//-- java.lang.Object clone() 

    /**
     * Same copy, with the classes of the new objects resolved through the given loader.
     */
    public java.lang.Object clone(java.lang.ClassLoader loader) {
        return DataObjectCopier.copy(this, loader);
    }//-- java.lang.Object clone(java.lang.ClassLoader) 

    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (obj instanceof ReplicationConfigurationData) {
            ReplicationConfigurationData temp = (ReplicationConfigurationData) obj;
            if (!java.util.Objects.equals(this._status, temp._status)) return false;
            if (!java.util.Objects.equals(this._role, temp._role)) return false;
            // Value and flag are both compared, so an unset interval and an explicit 0 make two
            // objects unequal. The nested RedologConfiguration is compared through its own
            // field-by-field equals.
            if (this._heartbeatStatusInterval != temp._heartbeatStatusInterval) return false;
            if (this._has_heartbeatStatusInterval != temp._has_heartbeatStatusInterval) return false;
            if (!java.util.Objects.equals(this._redologConfiguration, temp._redologConfiguration)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public int getHeartbeatStatusInterval() {
        return this._heartbeatStatusInterval;
    }//-- int getHeartbeatStatusInterval() 

    public RedologConfiguration getRedologConfiguration() {
        return this._redologConfiguration;
    }//-- RedologConfiguration getRedologConfiguration() 

    public com.drabenix.server.dataobjects.types.RecoveryRole getRole() {
        return this._role;
    }//-- com.drabenix.server.dataobjects.types.RecoveryRole getRole() 

    public com.drabenix.server.dataobjects.types.ReplicationStatus getStatus() {
        return this._status;
    }//-- com.drabenix.server.dataobjects.types.ReplicationStatus getStatus() 

    /**
     * The descriptor's handler checks this first and returns null when it is false, so an unset
     * interval is left out of the XML.
     */
    public boolean hasHeartbeatStatusInterval() {
        return this._has_heartbeatStatusInterval;
    }//-- boolean hasHeartbeatStatusInterval() 

    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * Any int, 0 or negative included, sets the flag, and nothing in this class lowers the flag
     * again.
     */
    public void setHeartbeatStatusInterval(int heartbeatStatusInterval) {
        this._heartbeatStatusInterval = heartbeatStatusInterval;
        this._has_heartbeatStatusInterval = true;
    }//-- void setHeartbeatStatusInterval(int) 

    public void setRedologConfiguration(RedologConfiguration redologConfiguration) {
        this._redologConfiguration = redologConfiguration;
    }//-- void setRedologConfiguration(RedologConfiguration) 

    public void setRole(com.drabenix.server.dataobjects.types.RecoveryRole role) {
        this._role = role;
    }//-- void setRole(com.drabenix.server.dataobjects.types.RecoveryRole) 

    public void setStatus(com.drabenix.server.dataobjects.types.ReplicationStatus status) {
        this._status = status;
    }//-- void setStatus(com.drabenix.server.dataobjects.types.ReplicationStatus) 

    /**
     * Castor builds the instance from the reader with the descriptor for this class. It throws
     * MarshalException or ValidationException on malformed or invalid input, for example a missing
     * status element.
     */
    public static com.drabenix.server.dataobjects.ReplicationConfigurationData unmarshalReplicationConfigurationData(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.drabenix.server.dataobjects.ReplicationConfigurationData) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.ReplicationConfigurationData.class, reader);
    }//-- com.drabenix.server.dataobjects.ReplicationConfigurationData unmarshalReplicationConfigurationData(java.io.Reader) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
