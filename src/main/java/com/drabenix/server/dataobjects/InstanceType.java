/*
 * Records one run with its start and end times, a StatusType and a list of Error entries that can
 * only grow, and moves the record to and from XML through Castor. Start, end and status are set
 * one at a time and may stay null. Errors can only be appended and then read back as an array.
 * Equality, copying and validation cover all four fields.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * One resizing run: its start, end, status and errors.
 */
public class InstanceType implements java.io.Serializable {

    /**
     * Stored and returned as the same Date object without a copy. A caller that changes the Date
     * returned by getStart therefore changes this record too.
     */
    private java.util.Date _start;
    private java.util.Date _end;
    /**
     * Null until setStatus is called.
     */
    private com.drabenix.server.dataobjects.types.StatusType _status;
    /**
     * Created in the constructor and never replaced; errors keep the order in which they were
     * added.
     */
    private ArrayList _errorList;


    public InstanceType() {
        super();
        _errorList = new ArrayList();
    }


    /**
     * Appends even a null or a duplicate entry; nothing here removes one.
     */
    public void addError(Error vError) throws java.lang.IndexOutOfBoundsException {
        _errorList.add(vError);
    }//-- void addError(Error) 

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
        if (obj instanceof InstanceType) {
            InstanceType temp = (InstanceType) obj;
            // Fields are compared in declaration order and the first mismatch returns false. Two
            // nulls count as equal, and the error lists must match element by element in the same
            // order.
            if (!java.util.Objects.equals(this._start, temp._start)) return false;
            if (!java.util.Objects.equals(this._end, temp._end)) return false;
            if (!java.util.Objects.equals(this._status, temp._status)) return false;
            if (!java.util.Objects.equals(this._errorList, temp._errorList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.util.Date getEnd() {
        return this._end;
    }//-- java.util.Date getEnd() 

    /**
     * Builds a new array sized to the current count; with no errors recorded it returns an empty
     * array, not null.
     */
    public Error[] getError() {
        int size = _errorList.size();
        Error[] mArray = new Error[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (Error) _errorList.get(index);
        }
        return mArray;
    }//-- Error[] getError() 

    public java.util.Date getStart() {
        return this._start;
    }//-- java.util.Date getStart() 

    public com.drabenix.server.dataobjects.types.StatusType getStatus() {
        return this._status;
    }//-- com.drabenix.server.dataobjects.types.StatusType getStatus() 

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
     * Not checked against the start time, so an end earlier than the start is accepted.
     */
    public void setEnd(java.util.Date end) {
        this._end = end;
    }//-- void setEnd(java.util.Date) 

    public void setStart(java.util.Date start) {
        this._start = start;
    }//-- void setStart(java.util.Date) 

    public void setStatus(com.drabenix.server.dataobjects.types.StatusType status) {
        this._status = status;
    }//-- void setStatus(com.drabenix.server.dataobjects.types.StatusType) 

    /**
     * Builds a fresh Castor Validator on each call; the checks it applies come from the descriptor
     * Castor holds for InstanceType.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
