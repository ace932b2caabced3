/*
 * Holds one replication server entry: a client id, an IP address string and an optional port. An
 * int cannot be unset, so a separate flag records whether setPort was ever called.
 * TlserverDescriptor reads that flag so that marshalling can leave the port element out.
 * Marshalling and validation go through Castor, which uses TlserverDescriptor for this class.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A server of a replication relationship.
 */
public class Tlserver implements java.io.Serializable {

    private java.lang.String _clientId;
    private java.lang.String _ipaddress;
    private int _port;
    /**
     * Starts false and turns true only in setPort; nothing in this class turns it back off.
     */
    private boolean _has_port;


    public Tlserver() {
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
        if (obj instanceof Tlserver) {
            Tlserver temp = (Tlserver) obj;
            if (!java.util.Objects.equals(this._clientId, temp._clientId)) return false;
            if (!java.util.Objects.equals(this._ipaddress, temp._ipaddress)) return false;
            // Both the port and its flag are compared. An object whose port was set to 0 therefore
            // differs from one that never had a port, even though getPort returns 0 for both.
            if (this._port != temp._port) return false;
            if (this._has_port != temp._has_port) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getClientId() {
        return this._clientId;
    }//-- java.lang.String getClientId() 

    public java.lang.String getIpaddress() {
        return this._ipaddress;
    }//-- java.lang.String getIpaddress() 

    /**
     * Returns 0 when no port was set; use hasPort to tell that apart from a real port 0.
     */
    public int getPort() {
        return this._port;
    }//-- int getPort() 

    public boolean hasPort() {
        return this._has_port;
    }//-- boolean hasPort() 

    /**
     * Turns a ValidationException from validate into false; any other exception still propagates.
     */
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

    public void setClientId(java.lang.String clientId) {
        this._clientId = clientId;
    }//-- void setClientId(java.lang.String) 

    public void setIpaddress(java.lang.String ipaddress) {
        this._ipaddress = ipaddress;
    }//-- void setIpaddress(java.lang.String) 

    /**
     * Setting any value, including 0, marks the port as present.
     */
    public void setPort(int port) {
        this._port = port;
        this._has_port = true;
    }//-- void setPort(int) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator is made on each call; it checks this object against its Castor
        // descriptor and throws ValidationException when a rule fails.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
