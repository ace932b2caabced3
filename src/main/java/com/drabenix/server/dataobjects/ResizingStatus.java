/*
 * Records the resizing state of one collection: a URI, a status that starts as inactive, an
 * optional allow-initial flag and an ordered list of InstanceType records.
 * ResizingStatusDescriptor reads and writes each field through the getters and setters here,
 * adding instances one at a time while unmarshalling. The allow-initial flag is paired with a
 * has-flag so that an unset value can be told apart from false. Equality, marshalling and
 * validation all take both flags into account.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * Resizing state of a collection: whether resizing is active, and a record per run.
 */
public class ResizingStatus implements java.io.Serializable {

    private java.lang.String _collectionUri;
    /**
     * Starts as the StatusType value for "inactive", so a new object, or one read from XML without
     * a status attribute, keeps it.
     */
    private com.drabenix.server.dataobjects.types.StatusType _status = com.drabenix.server.dataobjects.types.StatusType.valueOf("inactive");
    private boolean _allowInitial;
    /**
     * Set true by setAllowInitial and never reset in this class; the descriptor checks it to
     * decide whether to write allow-initial at all.
     */
    private boolean _has_allowInitial;
    /**
     * Instances in insertion order; duplicates and null are not checked.
     */
    private ArrayList _instanceList;


    public ResizingStatus() {
        super();
        _instanceList = new ArrayList();
    }


    public void addInstance(InstanceType vInstance) throws java.lang.IndexOutOfBoundsException {
        _instanceList.add(vInstance);
    }//-- void addInstance(InstanceType) 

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
        if (obj instanceof ResizingStatus) {
            ResizingStatus temp = (ResizingStatus) obj;
            if (!java.util.Objects.equals(this._collectionUri, temp._collectionUri)) return false;
            if (!java.util.Objects.equals(this._status, temp._status)) return false;
            // Both the value and its has-flag are compared, so an object with allowInitial
            // explicitly set to false differs from one where it was never set.
            if (this._allowInitial != temp._allowInitial) return false;
            if (this._has_allowInitial != temp._has_allowInitial) return false;
            if (!java.util.Objects.equals(this._instanceList, temp._instanceList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public boolean getAllowInitial() {
        return this._allowInitial;
    }//-- boolean getAllowInitial() 

    public java.lang.String getCollectionUri() {
        return this._collectionUri;
    }//-- java.lang.String getCollectionUri() 

    public InstanceType[] getInstance() {
        int size = _instanceList.size();
        // A new array is built on each call; the InstanceType objects in it are the ones held in
        // the list.
        InstanceType[] mArray = new InstanceType[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (InstanceType) _instanceList.get(index);
        }
        return mArray;
    }//-- InstanceType[] getInstance() 

    public InstanceType getInstance(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _instanceList.size()) {
            throw new IndexOutOfBoundsException();
        }

        return (InstanceType) _instanceList.get(index);
    }//-- InstanceType getInstance(int) 

    public int getInstanceCount() {
        return _instanceList.size();
    }//-- int getInstanceCount() 

    public com.drabenix.server.dataobjects.types.StatusType getStatus() {
        return this._status;
    }//-- com.drabenix.server.dataobjects.types.StatusType getStatus() 

    public boolean hasAllowInitial() {
        return this._has_allowInitial;
    }//-- boolean hasAllowInitial() 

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

    public void setAllowInitial(boolean allowInitial) {
        this._allowInitial = allowInitial;
        // Marks the value as present, so the descriptor writes allow-initial from now on, even
        // when it is false.
        this._has_allowInitial = true;
    }//-- void setAllowInitial(boolean) 

    public void setCollectionUri(java.lang.String collectionUri) {
        this._collectionUri = collectionUri;
    }//-- void setCollectionUri(java.lang.String) 

    public void setStatus(com.drabenix.server.dataobjects.types.StatusType status) {
        // Accepts null, which replaces the inactive default.
        this._status = status;
    }//-- void setStatus(com.drabenix.server.dataobjects.types.StatusType) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Castor's Validator checks the object against its descriptor's rules; isValid turns the
        // ValidationException into false.
        validator.validate(this);
    }//-- void validate() 

}
