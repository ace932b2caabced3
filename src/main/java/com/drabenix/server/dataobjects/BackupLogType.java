/*
 * Carries the record of a single backup run: four enumerated kinds (run type, backup type, level,
 * status), start and end times, the host name, three text values (base, file, error) and a list of
 * URI strings. Scalar fields are plain get and set pairs with no checks of their own; the URI list
 * has add, array-get and whole-array replace methods, and the XML descriptor uses add to turn each
 * uri element into one entry. Marshalling, validation and copying follow the same pattern as the
 * other data objects, with validation driven by the class descriptor rather than by the setters.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * Log entry of one backup run.
 */
public class BackupLogType implements java.io.Serializable {

    /**
     * Every scalar field starts null and stays null until set; an attribute or element missing
     * from the XML never reaches its setter, so it also stays null.
     */
    private com.drabenix.server.dataobjects.types.BackupRunType _type;
    private com.drabenix.server.dataobjects.types.BackupType _backupType;
    private com.drabenix.server.dataobjects.types.BackupLevel _level;
    private com.drabenix.server.dataobjects.types.BackupStatus _status;
    /**
     * The Date is stored and returned by reference, not copied, so changing one obtained from
     * getStart or passed to setStart changes this entry; the same holds for _end.
     */
    private java.util.Date _start;
    private java.util.Date _end;
    private java.lang.String _hostname;
    private java.lang.String _base;
    private java.lang.String _file;
    private java.lang.String _error;
    /**
     * Raw list of String in insertion order; created once in the constructor and afterwards only
     * appended to or cleared, never replaced, so it is never null.
     */
    private ArrayList _uriList;


    public BackupLogType() {
        super();
        _uriList = new ArrayList();
    }


    public void addUri(java.lang.String vUri) throws java.lang.IndexOutOfBoundsException {
        // Appends without checks; duplicates and null are kept.
        _uriList.add(vUri);
    }//-- void addUri(java.lang.String) 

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
        if (obj instanceof BackupLogType) {
            BackupLogType temp = (BackupLogType) obj;
            // Each of the eleven fields must match; Objects.equals treats two nulls as equal, and
            // Dates compare by their millisecond value.
            if (!java.util.Objects.equals(this._type, temp._type)) return false;
            if (!java.util.Objects.equals(this._backupType, temp._backupType)) return false;
            if (!java.util.Objects.equals(this._level, temp._level)) return false;
            if (!java.util.Objects.equals(this._status, temp._status)) return false;
            if (!java.util.Objects.equals(this._start, temp._start)) return false;
            if (!java.util.Objects.equals(this._end, temp._end)) return false;
            if (!java.util.Objects.equals(this._hostname, temp._hostname)) return false;
            if (!java.util.Objects.equals(this._base, temp._base)) return false;
            if (!java.util.Objects.equals(this._file, temp._file)) return false;
            if (!java.util.Objects.equals(this._error, temp._error)) return false;
            // The URI lists must hold equal strings in the same order.
            if (!java.util.Objects.equals(this._uriList, temp._uriList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public com.drabenix.server.dataobjects.types.BackupType getBackupType() {
        return this._backupType;
    }//-- com.drabenix.server.dataobjects.types.BackupType getBackupType() 

    public java.lang.String getBase() {
        return this._base;
    }//-- java.lang.String getBase() 

    public java.util.Date getEnd() {
        // Returns the stored instance, not a copy.
        return this._end;
    }//-- java.util.Date getEnd() 

    public java.lang.String getError() {
        return this._error;
    }//-- java.lang.String getError() 

    public java.lang.String getFile() {
        return this._file;
    }//-- java.lang.String getFile() 

    public java.lang.String getHostname() {
        return this._hostname;
    }//-- java.lang.String getHostname() 

    public com.drabenix.server.dataobjects.types.BackupLevel getLevel() {
        return this._level;
    }//-- com.drabenix.server.dataobjects.types.BackupLevel getLevel() 

    public java.util.Date getStart() {
        return this._start;
    }//-- java.util.Date getStart() 

    public com.drabenix.server.dataobjects.types.BackupStatus getStatus() {
        return this._status;
    }//-- com.drabenix.server.dataobjects.types.BackupStatus getStatus() 

    public com.drabenix.server.dataobjects.types.BackupRunType getType() {
        return this._type;
    }//-- com.drabenix.server.dataobjects.types.BackupRunType getType() 

    public java.lang.String[] getUri() {
        int size = _uriList.size();
        // A fresh array on each call: an empty list yields a zero-length array, and edits to the
        // array never reach the list.
        java.lang.String[] mArray = new java.lang.String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (java.lang.String) _uriList.get(index);
        }
        return mArray;
    }//-- java.lang.String[] getUri() 

    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            // Only a ValidationException maps to false; other exceptions propagate.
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

    public void setBackupType(com.drabenix.server.dataobjects.types.BackupType backupType) {
        this._backupType = backupType;
    }//-- void setBackupType(com.drabenix.server.dataobjects.types.BackupType) 

    public void setBase(java.lang.String base) {
        this._base = base;
    }//-- void setBase(java.lang.String) 

    public void setEnd(java.util.Date end) {
        this._end = end;
    }//-- void setEnd(java.util.Date) 

    public void setError(java.lang.String error) {
        this._error = error;
    }//-- void setError(java.lang.String) 

    public void setFile(java.lang.String file) {
        this._file = file;
    }//-- void setFile(java.lang.String) 

    public void setHostname(java.lang.String hostname) {
        this._hostname = hostname;
    }//-- void setHostname(java.lang.String) 

    public void setLevel(com.drabenix.server.dataobjects.types.BackupLevel level) {
        this._level = level;
    }//-- void setLevel(com.drabenix.server.dataobjects.types.BackupLevel) 

    public void setStart(java.util.Date start) {
        this._start = start;
    }//-- void setStart(java.util.Date) 

    public void setStatus(com.drabenix.server.dataobjects.types.BackupStatus status) {
        this._status = status;
    }//-- void setStatus(com.drabenix.server.dataobjects.types.BackupStatus) 

    public void setType(com.drabenix.server.dataobjects.types.BackupRunType type) {
        this._type = type;
    }//-- void setType(com.drabenix.server.dataobjects.types.BackupRunType) 

    public void setUri(java.lang.String[] vArray) {
        //-- copy array
        _uriList.clear();
        // The list was emptied just above, so it ends equal to the array: setUri({"a","b"}) after
        // addUri("x") leaves [a, b]. A null array throws NullPointerException here, after the
        // clear, leaving the list empty.
        for (int i = 0; i < vArray.length; i++) {
            _uriList.add(vArray[i]);
        }
    }//-- void setUri(java.lang.String[]) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // A new Validator on each call, which checks this object against the field rules of its
        // Castor descriptor.
        validator.validate(this);
    }//-- void validate() 

}
