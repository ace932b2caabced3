/*
 * Holds the settings and history of one backup definition: a name, description, path alias and
 * start time, plus ordered lists of URIs, schedule policies and backup log entries. Castor reads
 * and writes it as XML through BackupDescriptorDescriptor, whose handlers push list items in one
 * at a time with the add methods and read them back as arrays. Callers can also replace a whole
 * list with the array setters. validate and isValid check the object against that mapping, where
 * name is required.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;

/**
 * Descriptor of a backup: name, path alias, the URIs it covers, its schedules and its run log.
 */
public class BackupDescriptor implements java.io.Serializable {

    private java.lang.String _name;
    private java.lang.String _description;
    private java.lang.String _pathAlias;
    /**
     * Castor Time value; the XML handler sets it from element text through Time.parseTime.
     */
    private org.exolab.castor.types.Time _startTime;
    /**
     * Raw lists: _uriList holds String, _scheduleList holds PolicyScheduleType and _backupList
     * holds BackupLogType. Each list is created in the constructor and afterwards only cleared or
     * refilled, never replaced, so none is ever null.
     */
    private ArrayList _uriList;
    private ArrayList _scheduleList;
    private ArrayList _backupList;


    public BackupDescriptor() {
        super();
        _uriList = new ArrayList();
        _scheduleList = new ArrayList();
        _backupList = new ArrayList();
    }


    public void addBackup(BackupLogType vBackup) throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; null and duplicates are kept, and an append never throws the
        // declared IndexOutOfBoundsException.
        _backupList.add(vBackup);
    }//-- void addBackup(BackupLogType) 

    public void addSchedule(PolicyScheduleType vSchedule) throws java.lang.IndexOutOfBoundsException {
        _scheduleList.add(vSchedule);
    }//-- void addSchedule(PolicyScheduleType) 

    public void addUri(java.lang.String vUri) throws java.lang.IndexOutOfBoundsException {
        _uriList.add(vUri);
    }//-- void addUri(java.lang.String) 

    public void clearSchedule() {
        // Empties only the schedule list; URIs and backup log entries stay.
        _scheduleList.clear();
    }//-- void clearSchedule() 

    /**
     * Deep copy, made by marshalling this object into an unmarshaller.
     */
    public java.lang.Object clone() {
        // The copy's classes are resolved through the loader that loaded this class.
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
        if (obj instanceof BackupDescriptor) {
            BackupDescriptor temp = (BackupDescriptor) obj;
            // Objects.equals makes nulls on both sides count as equal; the list fields compare in
            // order, so the same schedules listed in a different order give false.
            if (!java.util.Objects.equals(this._name, temp._name)) return false;
            if (!java.util.Objects.equals(this._description, temp._description)) return false;
            if (!java.util.Objects.equals(this._pathAlias, temp._pathAlias)) return false;
            if (!java.util.Objects.equals(this._startTime, temp._startTime)) return false;
            if (!java.util.Objects.equals(this._uriList, temp._uriList)) return false;
            if (!java.util.Objects.equals(this._scheduleList, temp._scheduleList)) return false;
            if (!java.util.Objects.equals(this._backupList, temp._backupList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public BackupLogType[] getBackup() {
        // A new array is built on every call; its entries are the list's own objects, but
        // reordering or replacing array slots does not touch the list.
        int size = _backupList.size();
        BackupLogType[] mArray = new BackupLogType[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (BackupLogType) _backupList.get(index);
        }
        return mArray;
    }//-- BackupLogType[] getBackup() 

    public java.lang.String getDescription() {
        return this._description;
    }//-- java.lang.String getDescription() 

    public java.lang.String getName() {
        return this._name;
    }//-- java.lang.String getName() 

    public java.lang.String getPathAlias() {
        return this._pathAlias;
    }//-- java.lang.String getPathAlias() 

    public PolicyScheduleType[] getSchedule() {
        int size = _scheduleList.size();
        PolicyScheduleType[] mArray = new PolicyScheduleType[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (PolicyScheduleType) _scheduleList.get(index);
        }
        return mArray;
    }//-- PolicyScheduleType[] getSchedule() 

    public PolicyScheduleType getSchedule(int index) throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _scheduleList.size()) {
            // Out-of-range indexes are rejected up front: with 3 schedules, index 3 or -1 throws
            // here, while 0 to 2 return an entry.
            throw new IndexOutOfBoundsException();
        }

        return (PolicyScheduleType) _scheduleList.get(index);
    }//-- PolicyScheduleType getSchedule(int) 

    public int getScheduleCount() {
        // Equals the length of the array returned by getSchedule().
        return _scheduleList.size();
    }//-- int getScheduleCount() 

    public org.exolab.castor.types.Time getStartTime() {
        return this._startTime;
    }//-- org.exolab.castor.types.Time getStartTime() 

    public java.lang.String[] getUri() {
        int size = _uriList.size();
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
            // Any ValidationException turns into false and its detail is lost; call validate to
            // see which field failed.
            return false;
        }
        return true;
    }//-- boolean isValid() 

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Writes XML through Castor's static Marshaller, using the descriptor mapping for this
        // class.
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setBackup(BackupLogType[] vArray) {
        //-- copy array
        _backupList.clear();
        // The list is cleared before copying, so this replaces rather than merges. A null array
        // throws NullPointerException after the old entries are already gone, and null entries
        // inside the array are copied as they are.
        for (int i = 0; i < vArray.length; i++) {
            _backupList.add(vArray[i]);
        }
    }//-- void setBackup(BackupLogType[]) 

    public void setDescription(java.lang.String description) {
        this._description = description;
    }//-- void setDescription(java.lang.String) 

    public void setName(java.lang.String name) {
        this._name = name;
    }//-- void setName(java.lang.String) 

    public void setPathAlias(java.lang.String pathAlias) {
        this._pathAlias = pathAlias;
    }//-- void setPathAlias(java.lang.String) 

    public void setSchedule(PolicyScheduleType[] vArray) {
        //-- copy array
        _scheduleList.clear();
        // Same replace-by-copy as setBackup; later changes to the passed array do not reach the
        // list.
        for (int i = 0; i < vArray.length; i++) {
            _scheduleList.add(vArray[i]);
        }
    }//-- void setSchedule(PolicyScheduleType[]) 

    public void setStartTime(org.exolab.castor.types.Time startTime) {
        this._startTime = startTime;
    }//-- void setStartTime(org.exolab.castor.types.Time) 

    public void setUri(java.lang.String[] vArray) {
        //-- copy array
        _uriList.clear();
        // Same replace-by-copy; after setUri(new String[0]) the list is empty.
        for (int i = 0; i < vArray.length; i++) {
            _uriList.add(vArray[i]);
        }
    }//-- void setUri(java.lang.String[]) 

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // A fresh Validator is made on every call, checking the fields through the mapping, which
        // marks name as required.
        validator.validate(this);
    }//-- void validate() 

}
