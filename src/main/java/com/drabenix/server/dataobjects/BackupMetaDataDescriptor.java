/*
 * Holds the metadata saved with a backup: a type, a level and an ordered list of contents entries.
 * Castor reads and writes it through BackupMetaDataDescriptorDescriptor, whose field handlers call
 * the getters, setters and addBackupContents defined here. unmarshalBackupMetaDataDescriptor
 * builds an instance from XML, marshal writes one back, and validate checks it against the
 * descriptor's rules.
 */
package com.drabenix.server.dataobjects;

import com.drabenix.server.castor.DataObjectCopier;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Metadata saved with a backup: its type and level and the databases and collections it holds.
 */
public class BackupMetaDataDescriptor implements java.io.Serializable {

    private com.drabenix.server.dataobjects.types.BackupType _backupType;
    private com.drabenix.server.dataobjects.types.BackupLevel _backupLevel;
    /**
     * Keeps BackupContents entries in insertion order; it is created in the constructor and never
     * reassigned, so it is never null.
     */
    private ArrayList _backupContentsList;


    public BackupMetaDataDescriptor() {
        super();
        // Starting with an empty list lets getBackupContents return a zero-length array when
        // nothing was added.
        _backupContentsList = new ArrayList();
    }


    /**
     * Appends without any check, so duplicates and null entries are kept. During unmarshalling the
     * descriptor's handler calls this once per backup-contents element, in document order.
     */
    public void addBackupContents(BackupContents vBackupContents) throws java.lang.IndexOutOfBoundsException {
        _backupContentsList.add(vBackupContents);
    }//-- void addBackupContents(BackupContents) 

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
        if (obj instanceof BackupMetaDataDescriptor) {
            BackupMetaDataDescriptor temp = (BackupMetaDataDescriptor) obj;
            if (!java.util.Objects.equals(this._backupType, temp._backupType)) return false;
            if (!java.util.Objects.equals(this._backupLevel, temp._backupLevel)) return false;
            // List equality compares size and each element in order, so the same entries added in
            // a different order make two objects unequal.
            if (!java.util.Objects.equals(this._backupContentsList, temp._backupContentsList)) return false;
            return true;
        }
        return false;
    }//-- boolean equals(java.lang.Object) 

    public BackupContents[] getBackupContents() {
        // Copies the list into a new array, so callers can change the array without touching the
        // list, though each slot refers to the same object the list holds. Example: after two
        // adds, size is 2 and the entries sit at index 0 and 1.
        int size = _backupContentsList.size();
        BackupContents[] mArray = new BackupContents[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (BackupContents) _backupContentsList.get(index);
        }
        return mArray;
    }//-- BackupContents[] getBackupContents() 

    public com.drabenix.server.dataobjects.types.BackupLevel getBackupLevel() {
        return this._backupLevel;
    }//-- com.drabenix.server.dataobjects.types.BackupLevel getBackupLevel() 

    public com.drabenix.server.dataobjects.types.BackupType getBackupType() {
        return this._backupType;
    }//-- com.drabenix.server.dataobjects.types.BackupType getBackupType() 

    /**
     * Returns false only for a ValidationException; any other exception thrown by validate still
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

    public void setBackupLevel(com.drabenix.server.dataobjects.types.BackupLevel backupLevel) {
        this._backupLevel = backupLevel;
    }//-- void setBackupLevel(com.drabenix.server.dataobjects.types.BackupLevel) 

    public void setBackupType(com.drabenix.server.dataobjects.types.BackupType backupType) {
        this._backupType = backupType;
    }//-- void setBackupType(com.drabenix.server.dataobjects.types.BackupType) 

    /**
     * Castor creates the object with the no-argument constructor and fills it through the
     * descriptor's handlers, so backup-contents entries arrive in document order via
     * addBackupContents.
     */
    public static com.drabenix.server.dataobjects.BackupMetaDataDescriptor unmarshalBackupMetaDataDescriptor(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.drabenix.server.dataobjects.BackupMetaDataDescriptor) Unmarshaller.unmarshal(com.drabenix.server.dataobjects.BackupMetaDataDescriptor.class, reader);
    }//-- com.drabenix.server.dataobjects.BackupMetaDataDescriptor unmarshalBackupMetaDataDescriptor(java.io.Reader) 

    /**
     * Each call makes a new Castor Validator, which checks this object against the rules in its
     * class descriptor.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }//-- void validate() 

}
