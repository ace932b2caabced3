/*
 * Describes one transaction for administrative listing: its XA transaction id, start time,
 * duration, status text, session id and user. Duration is a primitive long with a companion flag,
 * so an unknown duration differs from 0. Every other field is an object, and null means absent.
 * Castor writes and checks the object through TransactionDescriptorDescriptor, and clone makes its
 * copies through DataObjectCopier.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * A transaction as listed to administrators.
 */
public class TransactionDescriptor implements java.io.Serializable {

    /**
     * The Xid is stored as given, and equals below compares it using the Xid's own equals.
     */
    private javax.transaction.xa.Xid _xid;
    /**
     * setStartTime and getStartTime pass the same Date instance, so changing that Date after the
     * call also changes this object.
     */
    private java.util.Date _startTime;
    private long _duration;
    /**
     * False until setDuration is called; nothing in this class clears it.
     */
    private boolean _has_duration;
    private java.lang.String _status;
    private java.lang.String _sessionId;
    private java.lang.String _user;


    public TransactionDescriptor() {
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
        if (obj instanceof TransactionDescriptor) {
            TransactionDescriptor temp = (TransactionDescriptor) obj;
            if (!java.util.Objects.equals(this._xid, temp._xid)) return false;
            if (!java.util.Objects.equals(this._startTime, temp._startTime)) return false;
            // Both the duration and its flag are compared, so a duration set to 0 differs from one
            // that was never set.
            if (this._duration != temp._duration) return false;
            if (this._has_duration != temp._has_duration) return false;
            if (!java.util.Objects.equals(this._status, temp._status)) return false;
            if (!java.util.Objects.equals(this._sessionId, temp._sessionId)) return false;
            if (!java.util.Objects.equals(this._user, temp._user)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    /**
     * Returns 0 when no duration was set; use hasDuration to tell that apart from a real 0.
     */
    public long getDuration() {
        return this._duration;
    }//-- long getDuration() 

    public java.lang.String getSessionId() {
        return this._sessionId;
    }//-- java.lang.String getSessionId() 

    public java.util.Date getStartTime() {
        return this._startTime;
    }//-- java.util.Date getStartTime() 

    public java.lang.String getStatus() {
        return this._status;
    }//-- java.lang.String getStatus() 

    public java.lang.String getUser() {
        return this._user;
    }//-- java.lang.String getUser() 

    public javax.transaction.xa.Xid getXid() {
        return this._xid;
    }//-- javax.transaction.xa.Xid getXid() 

    public boolean hasDuration() {
        return this._has_duration;
    }//-- boolean hasDuration() 

    /**
     * Reports false when validate throws ValidationException; any other exception still
     * propagates.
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

    /**
     * Any value, including 0 or a negative number, marks the duration as present; no range is
     * checked.
     */
    public void setDuration(long duration) {
        this._duration = duration;
        this._has_duration = true;
    }//-- void setDuration(long) 

    public void setSessionId(java.lang.String sessionId) {
        this._sessionId = sessionId;
    }//-- void setSessionId(java.lang.String) 

    public void setStartTime(java.util.Date startTime) {
        this._startTime = startTime;
    }//-- void setStartTime(java.util.Date) 

    public void setStatus(java.lang.String status) {
        this._status = status;
    }//-- void setStatus(java.lang.String) 

    public void setUser(java.lang.String user) {
        this._user = user;
    }//-- void setUser(java.lang.String) 

    public void setXid(javax.transaction.xa.Xid xid) {
        this._xid = xid;
    }//-- void setXid(javax.transaction.xa.Xid) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // Checks this object against its Castor descriptor and throws ValidationException when a
        // rule fails.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
