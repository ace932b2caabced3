/*
 * Holds one restore log entry as plain fields plus an ordered list of URI strings, and hands its
 * XML reading, writing, validation and copying to Castor. Marshalling and validation go through
 * the static Castor Marshaller and Validator, which read the field rules from the matching
 * descriptor class rather than from code here. The URI list is the only collection: the descriptor
 * fills it one element at a time through addUris and reads it back through getUris, so list order
 * is document order.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * Log entry of one restore.
 */
public class RestoreLogType implements java.io.Serializable {

    private java.lang.String _type;
    private java.lang.String _status;
    private java.util.Date _start;
    private java.util.Date _end;
    private SourceType _source;
    /**
     * Raw list that holds only Strings, since addUris and setUris are its only writers, and
     * getUris relies on that for its casts. It is created in the constructor, so it is never null.
     */
    private ArrayList _urisList;
    private java.lang.String _error;


    public RestoreLogType() {
        super();
        _urisList = new ArrayList();
    }


    public void addUris(java.lang.String vUris) throws java.lang.IndexOutOfBoundsException {
        // Appends without checks, so duplicates and null are kept and come back from getUris in
        // insertion order.
        _urisList.add(vUris);
    }//-- void addUris(java.lang.String) 

    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // Resolves the copy's classes through the loader that loaded this class.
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
        if (obj instanceof RestoreLogType) {
            RestoreLogType temp = (RestoreLogType) obj;
            if (!java.util.Objects.equals(this._type, temp._type)) return false;
            if (!java.util.Objects.equals(this._status, temp._status)) return false;
            // Date equality compares the millisecond instant, so two entries with the same start
            // time are equal whatever Date objects hold it.
            if (!java.util.Objects.equals(this._start, temp._start)) return false;
            if (!java.util.Objects.equals(this._end, temp._end)) return false;
            if (!java.util.Objects.equals(this._source, temp._source)) return false;
            // ArrayList equality compares size and then each element in order, so the same URIs in
            // a different order make two entries unequal.
            if (!java.util.Objects.equals(this._urisList, temp._urisList)) return false;
            if (!java.util.Objects.equals(this._error, temp._error)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.util.Date getEnd() {
        return this._end;
    }//-- java.util.Date getEnd() 

    public java.lang.String getError() {
        return this._error;
    }//-- java.lang.String getError() 

    public SourceType getSource() {
        return this._source;
    }//-- SourceType getSource() 

    public java.util.Date getStart() {
        return this._start;
    }//-- java.util.Date getStart() 

    public java.lang.String getStatus() {
        return this._status;
    }//-- java.lang.String getStatus() 

    public java.lang.String getType() {
        return this._type;
    }//-- java.lang.String getType() 

    public java.lang.String[] getUris() {
        int size = _urisList.size();
        // Builds a fresh array on each call, so writing into it does not change the list; an empty
        // list gives a zero-length array, not null.
        java.lang.String[] mArray = new java.lang.String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (java.lang.String) _urisList.get(index);
        }
        return mArray;
    }//-- java.lang.String[] getUris() 

    public boolean isValid() {
        // Only a ValidationException becomes false; any other exception thrown during validation
        // still propagates.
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

    public void setEnd(java.util.Date end) {
        this._end = end;
    }//-- void setEnd(java.util.Date) 

    public void setError(java.lang.String error) {
        this._error = error;
    }//-- void setError(java.lang.String) 

    public void setSource(SourceType source) {
        this._source = source;
    }//-- void setSource(SourceType) 

    public void setStart(java.util.Date start) {
        this._start = start;
    }//-- void setStart(java.util.Date) 

    public void setStatus(java.lang.String status) {
        this._status = status;
    }//-- void setStatus(java.lang.String) 

    public void setType(java.lang.String type) {
        this._type = type;
    }//-- void setType(java.lang.String) 

    public void setUris(java.lang.String[] vArray) {
        //-- copy array
        _urisList.clear();
        // vArray is read after the clear, so a null argument leaves the list empty and then throws
        // NullPointerException; elements are copied one by one, so later changes to the array do
        // not reach the list.
        for (int i = 0; i < vArray.length; i++) {
            _urisList.add(vArray[i]);
        }
    }//-- void setUris(java.lang.String[]) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // The Castor Validator checks this object against the field rules in its descriptor and
        // throws ValidationException when one is broken.
        validator.validate(this);
    }//-- void validate() 

}
