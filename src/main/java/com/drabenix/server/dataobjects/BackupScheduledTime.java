/*
 * Holds the next scheduled run of a backup as four values: a schedule id, a backup name, a backup
 * type string and the next run time. Castor maps it to XML attributes through
 * BackupScheduledTimeDescriptor, whose handlers use the getters and setters here. marshal writes
 * the object, validate checks it, and equals compares all four values.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import org.exolab.castor.xml.Marshaller;

/**
 * Next scheduled run of a backup.
 */
public class BackupScheduledTime implements java.io.Serializable {

    private java.lang.String _scheduledId;
    private java.lang.String _backupName;
    /**
     * A plain string here, unlike the enum backup type in BackupMetaDataDescriptor, so any text is
     * accepted.
     */
    private java.lang.String _backupType;
    /**
     * Stored by reference: the setter keeps the caller's Date and the getter returns that same
     * object, so changing it afterwards changes this object.
     */
    private java.util.Date _nextScheduledTime;


    /**
     * All four fields stay null until their setters are called.
     */
    public BackupScheduledTime() {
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
        if (obj instanceof BackupScheduledTime) {
            BackupScheduledTime temp = (BackupScheduledTime) obj;
            // Each field is compared with Objects.equals, so two nulls match, and the dates must
            // agree to the millisecond.
            if (!java.util.Objects.equals(this._scheduledId, temp._scheduledId)) return false;
            if (!java.util.Objects.equals(this._backupName, temp._backupName)) return false;
            if (!java.util.Objects.equals(this._backupType, temp._backupType)) return false;
            if (!java.util.Objects.equals(this._nextScheduledTime, temp._nextScheduledTime)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public java.lang.String getBackupName() {
        return this._backupName;
    }//-- java.lang.String getBackupName() 

    public java.lang.String getBackupType() {
        return this._backupType;
    }//-- java.lang.String getBackupType() 

    public java.util.Date getNextScheduledTime() {
        return this._nextScheduledTime;
    }//-- java.util.Date getNextScheduledTime() 

    public java.lang.String getScheduledId() {
        return this._scheduledId;
    }//-- java.lang.String getScheduledId() 

    /**
     * Returns false only on a ValidationException; other exceptions from validate propagate.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }//-- boolean isValid() 

    /**
     * Writes this object as a backup-scheduled-time element whose four values become attributes,
     * following the descriptor's mappings.
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }//-- void marshal(java.io.Writer) 

    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }//-- void marshal(org.xml.sax.ContentHandler) 

    public void setBackupName(java.lang.String backupName) {
        this._backupName = backupName;
    }//-- void setBackupName(java.lang.String) 

    public void setBackupType(java.lang.String backupType) {
        this._backupType = backupType;
    }//-- void setBackupType(java.lang.String) 

    public void setNextScheduledTime(java.util.Date nextScheduledTime) {
        this._nextScheduledTime = nextScheduledTime;
    }//-- void setNextScheduledTime(java.util.Date) 

    public void setScheduledId(java.lang.String scheduledId) {
        this._scheduledId = scheduledId;
    }//-- void setScheduledId(java.lang.String) 

    /**
     * Each call builds a new Castor Validator that checks this object against its descriptor.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
